/*
 * Pushes every codec from getCodecs to the stack in turn; open and close do nothing.
 */
package com.jalvatra.sip;

public abstract class AbstractSipCodecsManager implements ISipCodecsManager {

	public void open(ISipManager sipManager) {
	}

	public void close() {
	}

	@Override
	public void initCodecs() {
		for (Codec codec : getCodecs()) {
			setUpdateCodec(codec);
		}
	}
}
