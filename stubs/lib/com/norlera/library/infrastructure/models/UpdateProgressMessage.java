// Stand-in for the ST20 library's UpdateProgressMessage (not available): written from its callers.
package com.norlera.library.infrastructure.models;

/**
 * One step of a firmware update: "Erasing sector", "Writing" or "Verifying", with its percentage.
 */
public class UpdateProgressMessage {

	private final String mDescription;
	private final int mProgressPercentage;

	public UpdateProgressMessage(String description, int progressPercentage) {
		mDescription = description;
		mProgressPercentage = progressPercentage;
	}

	public String getDescription() {
		return mDescription;
	}

	public int getProgressPercentage() {
		return mProgressPercentage;
	}
}
