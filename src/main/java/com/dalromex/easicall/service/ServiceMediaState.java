package com.dalromex.easicall.service;

/*
 * Mirrors the PJSUA stream states:
	typedef enum pjsua_stream_state
	{
	    PJSUA_STREAM_NONE,		// < Stream is inactive, this happens 
								    before SDP negotiation is started
	    PJSUA_STREAM_ACTIVE,	// < Stream is active
	    PJSUA_STREAM_LOCAL_HOLD,	    < Stream is put on hold by local 
									     party
	    PJSUA_STREAM_REMOTE_HOLD,	    < Stream is put on hold by remote 
									     party
	    PJSUA_STREAM_ERROR		    < Stream reports error
	};
 */

public class ServiceMediaState {
	/**
	 * Each value must equal the position of the matching pjsua_stream_state entry above, so native
	 * values map directly.
	 */
	public static final int NONE 				= 0;
	public static final int	ACTIVE 				= 1;
	public static final int	LOCAL_HOLD 			= 2;
	public static final int	REMOTE_HOLD			= 3;
	public static final int	ERROR 				= 4;
}
