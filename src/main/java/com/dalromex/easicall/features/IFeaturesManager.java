/*
 * Lists the feature handlers the app can ask for. getPaymentsProvider is the only one that takes a
 * Context, because FeaturesManager builds that provider lazily from it, while the others exist
 * from construction.
 */
package com.dalromex.easicall.features;

import android.content.Context;

import com.dalromex.easicall.activation.IActivationHandler;
import com.dalromex.easicall.features.balance.IBalanceHandler;
import com.dalromex.easicall.features.callback.ICallbackHandler;
import com.dalromex.easicall.features.checkrate.ICheckRateHandler;
import com.dalromex.easicall.features.reporting.IReportSenderProvider;
import com.dalromex.easicall.features.tunnel.ITunnelHandler;
import com.dalromex.easicall.payment.PaymentsProvider;

public interface IFeaturesManager {
	IBalanceHandler getBalanceHandler();
	ICheckRateHandler getCheckRateHandler();
	ICallbackHandler getCallbackHandler();
	/**
	 * In FeaturesManager, only the Context from the first call is used.
	 */
	PaymentsProvider getPaymentsProvider(Context context);
	IActivationHandler getActivationHandler();
	ITunnelHandler getTunnelHandler();
	IReportSenderProvider getReportSenderProvider();
}
