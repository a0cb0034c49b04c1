package com.dalromex.easicall.features.callback;

/**
 * A call-back service (the server calls the user back). No build selects one and nothing asks it
 * for anything yet.
 */
public interface ICallbackHandler {
}
