package com.dalromex.easicall.features.balance;

import com.jalvatra.sip.ISiplinkManager;
import com.jalvatra.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The balance from the server's siplink account state ("SIPLINK_COMMAND : Account state :
 * 12.34"), asked for with "Get account". On registration a balance the REGISTER answer's info
 * carries ("balance=12.34") is used at once, without asking.
 */
public class VPSBalance extends AbstractBalanceHandler implements ISiplinkManager.SiplinkManagerListener {

	private static final Pattern REG_INFO_BALANCE = Pattern.compile("(?i)balance\\s*[=:]?\\s*(-?\\d+(?:[.,]\\d+)?)");

	private final ISiplinkManager mSiplinkManager;

	public VPSBalance(ISiplinkManager siplinkManager) {
		mSiplinkManager = siplinkManager;
		mSiplinkManager.registerListener(this);
	}

	@Override
	public void check(OnAction action, String... regInfo) {
		if (OnAction.ON_REGISTRATION.equals(action) && regInfo != null) {
			for (String info : regInfo) {
				Matcher m = info == null ? null : REG_INFO_BALANCE.matcher(info);
				if (m != null && m.find()) {
					onBalanceText(m.group(1));
					return;
				}
			}
		}
		try {
			mSiplinkManager.getAccountState();
		} catch (ISiplinkManager.SiplinkException e) {
			Log.w("VPSBalance: cannot ask for the account state", e);
			onBalanceText(null);
		}
	}

	@Override
	public void onAccountState(ISiplinkManager siplinkManager, String accountState) {
		Log.d("VPSBalance account state: " + accountState);
		onBalanceText(accountState);
	}

	@Override
	public void onRate(ISiplinkManager siplinkManager, ISiplinkManager.RateInfo rateInfo) {
	}

	@Override
	public void onCallCost(ISiplinkManager siplinkManager, String callCost) {
	}
}
