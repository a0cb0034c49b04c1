package com.dalromex.easicall.http;

/**
 * A thread whose run() reports its result to the setter.
 */
public class ThreadWithResult extends Thread {

	protected IResultSetter setter;

	public void setResultSetter(IResultSetter resultSetter) {
		setter = resultSetter;
	}
}
