package com.dalromex.easicall.http;

/**
 * Receives the result of a ThreadWithResult.
 */
public interface IResultSetter {

	void setResult(Boolean result);
}
