/*
 * Turns the siplink manager's rate callbacks into the shared RateInfo and hands them on through
 * onResult, which moves them to the main thread. check only sends the request and ignores user and
 * pass; the answer arrives later through onRate.
 */
package com.dalromex.easicall.features.checkrate;

import com.jalvatra.sip.ISiplinkManager;
import com.jalvatra.util.Log;

/**
 * Checks a rate through the siplink command channel ("Check rate"). The server's answer
 * ("SIPLINK_COMMAND : Rate : <number>;<destination>;<rate>;<SMS rate>;<minutes>") is split on
 * ';'; missing fields stay empty.
 */
public class VPSCheckRate extends AbstractCheckRateHandler implements ISiplinkManager.SiplinkManagerListener {

	private final ISiplinkManager mSiplinkManager;

	public VPSCheckRate(ISiplinkManager siplinkManager) {
		mSiplinkManager = siplinkManager;
		// From here on, every onRate the manager delivers reaches this handler, whichever caller
		// asked for it.
		mSiplinkManager.registerListener(this);
	}

	@Override
	public void check(String user, String pass, String prefix) throws Exception {
		mSiplinkManager.checkRate(prefix);
	}

	@Override
	public void onRate(ISiplinkManager siplinkManager, ISiplinkManager.RateInfo rateInfo) {
		String text = rateInfo == null ? null : rateInfo.toString();
		if (text == null) {
			Log.w("VPSCheckRate: empty rate");
			onResult(null);
			return;
		}
		// Limit -1 keeps trailing empty fields, so "123;Spain;;;" gives five fields with empty
		// rates instead of two. f[0] always exists, since split returns at least one element.
		String[] f = text.split(";", -1);
		RateInfo info = new RateInfo();
		info.mPrefix = f[0].trim();
		info.mDestination = f.length > 1 ? f[1].trim() : "";
		info.mRate = f.length > 2 ? f[2].trim() : "";
		info.mSmsRate = f.length > 3 ? f[3].trim() : "";
		info.mDuration = f.length > 4 ? f[4].trim() : "";
		onResult(info);
	}

	/**
	 * Rate checks use neither account state nor call cost.
	 */
	@Override
	public void onAccountState(ISiplinkManager siplinkManager, String accountState) {
	}

	@Override
	public void onCallCost(ISiplinkManager siplinkManager, String callCost) {
	}
}
