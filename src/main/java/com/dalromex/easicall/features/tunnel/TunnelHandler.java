package com.dalromex.easicall.features.tunnel;

/**
 * The tunnel handler of the builds that tunnel SIP; nothing calls it yet.
 */
public class TunnelHandler implements ITunnelHandler {
}
