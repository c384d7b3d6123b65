// Stand-in for the ST20 library's CommandMessage (not available): written from its callers.
package com.norlera.library.infrastructure.models;

/**
 * The ST20's reply to a "$" command, kept raw, e.g. "$REQVER:ST20_123".
 */
public class CommandMessage implements IStMessage {

	private final String mRaw;

	public CommandMessage(String raw) {
		mRaw = raw;
	}

	public String getRaw() {
		return mRaw;
	}

	@Override
	public String toString() {
		return mRaw;
	}
}
