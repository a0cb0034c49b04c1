/*
 * Declares the callbacks through which a registration flow reports each step, the final outcome
 * with the resulting credentials, and every distinct error case. All methods are abstract, so an
 * implementer must handle each one.
 */
package com.dalromex.easicall.registration;

/**
 * Callbacks of RegistrationHandler. Most arrive on a worker thread.
 */
public interface IRegistrationStateProvider {
	public void onRegistrationStepOneResponse();
	public void onRedistrationStepTwoResponse();
	/**
	 * Both account outcomes carry the login, password, country code and raw number that the
	 * account ends up with.
	 */
	public void onAccountAlreadyExists(String login, String password, String countryCode, String rawNumber);
	public void onAccountActivated(String login, String password, String countryCode, String rawNumber);
	public void onBadlyDeactivatedAccount();
	public void onApiErrorSmsSentError();
	public void onWrongNumberSmsSentError();
	public void onBlacklistedNumberSmsSentError();
	public void onConnectionError();
	public void seServerInternalError();
	public void onUnknownError();
	public void onTooManySmsRequests();
	public void onWrongAuthorizationCode();
	public void onTooManyAuthorizationAttempts();
	public void onSmsState(Boolean sent);
	public void onSmsPending();
	public void onCallbackUsed();
	public void onFeedbackSent(boolean sent);
	public void onCallbackStarted();
	public void onWrongUserPass();
	public void onAccountActivationError();
	public void onAlreadyExistNumberError();
	public void onAlreadyAssignedNumberError();
}
