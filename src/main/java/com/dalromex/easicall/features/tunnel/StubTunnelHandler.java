package com.dalromex.easicall.features.tunnel;

/**
 * No tunnel: this build's choice.
 */
public class StubTunnelHandler implements ITunnelHandler {
}
