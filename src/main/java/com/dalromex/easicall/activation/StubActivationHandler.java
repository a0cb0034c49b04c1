/*
 * Activation placeholder that treats the app as always activated: activate always succeeds, and
 * listener and problem-report calls are ignored.
 */
package com.dalromex.easicall.activation;

/**
 * Stub for activation process.
 * 
 */
public class StubActivationHandler implements IActivationHandler {

	@Override
	public boolean isActivated() {
		return true;
	}

	@Override
	public boolean activate(Action action, String... params) {
		return true;
	}

	@Override
	public void setListener(IActivationListener listener) {
		// Do nothing
	}

	@Override
	public void removeListener() {
		// Do nothing
	}

	@Override
	public void sendReportProblems(Object arg) {

	}

}
