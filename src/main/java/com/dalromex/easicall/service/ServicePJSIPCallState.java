package com.dalromex.easicall.service;

/*
 * Mirrors the PJSIP invite session states (enum pjsip_inv_state):
 *
 *  PJSIP_INV_STATE_NULL         - invite session is created but all
 *                                 resources are not allocated yet.
 *  PJSIP_INV_STATE_CALLING      - invite session object created and all
 *                                 resources are allocated.
 *  PJSIP_INV_STATE_INCOMING     - invite session created for incoming
 *                                 INVITE request.
 *  PJSIP_INV_STATE_EARLY        - invite session has sent or received
 *                                 provisional response.
 *  PJSIP_INV_STATE_CONNECTING   - invite session has sent/received positive
 *                                 INVITE response, waiting for ACK.
 *  PJSIP_INV_STATE_CONFIRMED    - session established, ACK has been
 *                                 sent/received.
 *  PJSIP_INV_STATE_DISCONNECTED - session has been terminated.
 */

public class ServicePJSIPCallState {
    /**
     * Each value must equal the position of the matching pjsip_inv_state entry above. IDLE stands
     * for PJSIP_INV_STATE_NULL.
     */
    public static final int IDLE 			= 0;
    public static final int CALLING 		= 1;
    public static final int INCOMING 		= 2;
    public static final int EARLY 			= 3;	
    public static final int CONNECTING 		= 4;
    public static final int CONFIRMED 		= 5;
    /**
     * The last state in the list. Reordering these values breaks the mapping from native states.
     */
    public static final int DISCONNECTED 	= 6;
}
