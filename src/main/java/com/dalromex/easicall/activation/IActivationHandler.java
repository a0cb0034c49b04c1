package com.dalromex.easicall.activation;

/**
 * The licence of the app on this device. Which handler a build uses is set in FeaturesManager.
 */
public interface IActivationHandler {

	enum Action {
		/** The user entered codes on the activation page: params are the codes. */
		ACTIVATION_PAGE,
		ON_APP_START,
		ON_SIP_REGISTRATION
	}

	/**
	 * Told the outcome of an activation that ran in the background.
	 */
	interface IActivationListener {
		void onActivationResult(boolean activated);
	}

	boolean isActivated();

	/**
	 * Runs the activation the action calls for; false when it failed.
	 */
	boolean activate(Action action, String... params);

	void setListener(IActivationListener listener);

	void removeListener();

	void sendReportProblems(Object arg);
}
