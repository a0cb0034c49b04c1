package com.dalromex.easicall.http;

/**
 * One request to a web service: where it goes, what it sends, and how its reply is read.
 */
public interface IHttpAction {

	void setUrl(String url);

	void setRequestBody(String[] body);

	/**
	 * Sends the request. The server and authorization are used by actions that have no URL of
	 * their own.
	 */
	HttpActionResponse perform(String server, String authorization);
}
