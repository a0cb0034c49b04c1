package com.dalromex.easicall.features.tunnel;

/**
 * The SIP tunnel (settings settings_key_sip_tunnel_*, tunnel_ids); nothing asks it for anything yet.
 */
public interface ITunnelHandler {
}
