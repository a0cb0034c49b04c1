package com.dalromex.easicall.features.callback;

/**
 * The call-back handler of the VPS variant (CALLBACK_VPS); nothing calls it yet.
 */
public class VPSCallback implements ICallbackHandler {
}
