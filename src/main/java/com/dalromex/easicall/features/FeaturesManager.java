/*
 * Builds one set of feature handlers (balance, rate check, callback, activation, tunnel and report
 * sending) and hands them out through IFeaturesManager. getInstance creates the single instance
 * under a class lock. The private constructor picks each handler with a switch on a constant, so
 * every run makes the same choice. The payments provider is the exception: it needs a Context and
 * is built on the first getPaymentsProvider call. The constructor's order matters because the
 * report sender can reuse the activation handler.
 */
package com.dalromex.easicall.features;

import android.content.Context;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.activation.CodeActivationHandler;
import com.dalromex.easicall.activation.CodeWithUserDataActivationHandler;
import com.dalromex.easicall.activation.IActivationHandler;
import com.dalromex.easicall.activation.OperatorCodeActivationHandler;
import com.dalromex.easicall.activation.OperatorCodeWithUserDataActivationHandler;
import com.dalromex.easicall.activation.SilentCodeActivationHandler;
import com.dalromex.easicall.activation.StubActivationHandler;
import com.dalromex.easicall.features.balance.HttpBalance;
import com.dalromex.easicall.features.balance.IBalanceHandler;
import com.dalromex.easicall.features.balance.PortaBalance;
import com.dalromex.easicall.features.balance.ResellerHttpBalance;
import com.dalromex.easicall.features.balance.VPSBalance;
import com.dalromex.easicall.features.callback.ICallbackHandler;
import com.dalromex.easicall.features.callback.VPSCallback;
import com.dalromex.easicall.features.checkrate.HttpCheckRate;
import com.dalromex.easicall.features.checkrate.ICheckRateHandler;
import com.dalromex.easicall.features.checkrate.ResellerHttpCheckRate;
import com.dalromex.easicall.features.checkrate.VPSCheckRate;
import com.dalromex.easicall.features.checkrate.VippieHttpCheckRate;
import com.dalromex.easicall.features.reporting.IReportSenderProvider;
import com.dalromex.easicall.features.reporting.StubReportSenderProvider;
import com.dalromex.easicall.features.tunnel.ITunnelHandler;
import com.dalromex.easicall.features.tunnel.StubTunnelHandler;
import com.dalromex.easicall.features.tunnel.TunnelHandler;
import com.dalromex.easicall.payment.PaymentsProvider;
import com.dalromex.easicall.payment.google.GooglePaymentsProvider;

public class FeaturesManager implements IFeaturesManager{

	/**
	 * Holds the one instance, and only the synchronized block in getInstance reads or writes it.
	 */
	private static IFeaturesManager sInstance = null;


	public static IFeaturesManager getInstance() {
		synchronized (FeaturesManager.class) {
			if (null == sInstance) {
				sInstance = new FeaturesManager();
			}

			return sInstance;
		}
	}

	private IBalanceHandler 		mBalanceHandler;
	private ICheckRateHandler 		mCheckRateHandler;
	private ICallbackHandler 		mCallbackHandler;
	private PaymentsProvider 		mPaymentsProvider;
	private IActivationHandler 		mActivationHandler;
	private ITunnelHandler			mTunnelHandler;
	private IReportSenderProvider 	mReportSenderProvider;

	private FeaturesManager() {
		mBalanceHandler       = createBalanceHandler();
		mCheckRateHandler     = createCheckRateHandler();
		mCallbackHandler      = createCallbackHandler();
		// Must run before createReportSenderProvider, whose case 4 reads mActivationHandler
		// through getActivationHandler; if the order were reversed, that path would get null.
		mActivationHandler 	  = createActivationHandler();
		mTunnelHandler        = createTunnelHandler();
		mReportSenderProvider = createReportSenderProvider();
	}


	@Override
	public IBalanceHandler getBalanceHandler() {
		return mBalanceHandler;
	}

	@Override
	public ICheckRateHandler getCheckRateHandler() {
		return mCheckRateHandler;
	}

	@Override
	public ICallbackHandler getCallbackHandler() {
		// Can return null, because the switch in createCallbackHandler matches no case.
		return mCallbackHandler;
	}
	
	@Override
	public PaymentsProvider getPaymentsProvider(Context context) {
		// Built lazily because it needs a Context, so the Context from the first call is the one
		// used, and later calls ignore their argument.
		if (null == mPaymentsProvider) {
			mPaymentsProvider = createProvider(context);
		}
		return mPaymentsProvider;
	}

	@Override
	public IActivationHandler getActivationHandler() {
		return mActivationHandler;
	}

	@Override
	public ITunnelHandler getTunnelHandler() {
		return mTunnelHandler;
	}
	
	@Override
	public IReportSenderProvider getReportSenderProvider() {
		return mReportSenderProvider;
	}


	// the handler types below are fixed at build time
	private IBalanceHandler createBalanceHandler() {
		IBalanceHandler balanceHandler = null;
		// The value 1 yields VPSBalance over the SIP manager's siplink manager, and the other
		// cases are reached only if the constant changes.
		switch (1) {
		case 1:
			balanceHandler = new VPSBalance(
					VippieApplication.getSipManager().getSiplinkManager());
			break;

		case 2:
			balanceHandler = new ResellerHttpBalance();
			break;

		case 3:
			balanceHandler = new HttpBalance();
			break;

		case 4:
			balanceHandler = new PortaBalance();
			break;
		}
		return balanceHandler;
	}

	private ICheckRateHandler createCheckRateHandler() {
		ICheckRateHandler checkRatehandler = null;
		// The value 4 selects VippieHttpCheckRate.
		switch (4) {
		case 1:
			checkRatehandler = new VPSCheckRate(
					VippieApplication.getSipManager().getSiplinkManager());
			break;

		case 2:
			checkRatehandler = new ResellerHttpCheckRate();
			break;

		case 3:
			checkRatehandler = new HttpCheckRate();
			break;

		case 4:
			checkRatehandler = new VippieHttpCheckRate();
			break;
		}

		return checkRatehandler;
	}

	private ICallbackHandler createCallbackHandler() {
		ICallbackHandler callbackHandler = null;
		// No case matches 0, so the result stays null.
		switch (0) {
		case 1:
			callbackHandler = new VPSCallback();
			break;
		}
		return callbackHandler;
	}

	/**
	 * Returns a new provider on each call, and getPaymentsProvider caches the first one.
	 */
	private static PaymentsProvider createProvider(Context context) {
		return new GooglePaymentsProvider(context);
	}
	
	private IActivationHandler createActivationHandler() {
		IActivationHandler activationHandler = null;
		// The value 0 falls to default and gives StubActivationHandler, while 1 to 6 pick the
		// other handlers.
		switch (0) {
			case 1:		
				activationHandler = new CodeActivationHandler();	
				break;
				
			case 2:
				activationHandler = new SilentCodeActivationHandler();
				break;
					
			case 3:
				activationHandler = new SilentCodeActivationHandler(true);
				break;
			
			case 4:
				activationHandler = new OperatorCodeActivationHandler();
				break;
	
			case 5:
				activationHandler = new CodeWithUserDataActivationHandler();
				break;
			
			case 6:
				activationHandler = new OperatorCodeWithUserDataActivationHandler();		
				break;
			default:
				activationHandler = new StubActivationHandler();
				break;
		}
		return activationHandler;
	}
	
	private ITunnelHandler createTunnelHandler() {
		ITunnelHandler tunnelSender = null;
		
		// The value 0 falls to default and yields StubTunnelHandler.
		switch (0) {
		case 4:
			tunnelSender = new TunnelHandler();
			break;
		default:
			tunnelSender = new StubTunnelHandler();
			break;
		}
		
		return tunnelSender;
	}
	
	private IReportSenderProvider createReportSenderProvider() {
		IReportSenderProvider result = null;
		
		switch (0) {
		case 4:
			// The cast succeeds only when the activation switch picked
			// OperatorCodeActivationHandler (value 4); with any other activation choice it throws
			// ClassCastException here.
			result = (OperatorCodeActivationHandler)getActivationHandler();
			break;
		default:
			// The value 0 falls to default and yields StubReportSenderProvider.
			result = new StubReportSenderProvider();
			break;
		}
		
		return result;
	}
}
