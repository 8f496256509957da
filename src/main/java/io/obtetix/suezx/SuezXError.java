package io.obtetix.suezx;

/**
 * Errors passed to listeners. The interstitial code uses INVALID_ID, NO_FILL, SERVER_ERROR and the
 * two INTERSTITIAL_* values.
 */
public enum SuezXError
{
	/** Required permissions were not granted. */
	PERMISSION_DENIED("Required permissions not granted."),
	/** The publisher ID(or inventory ID) was incorrect. */
	INVALID_ID("Check your publisher ID or inventory ID."),
	/** An unexpected internal error occurred. */
	INTERNAL_ERROR("Internal error."),
	/** The server returned an error or could not be reached. */
	SERVER_ERROR("Server error."),
	/** A connection could not be established. */
	NETWORK_ERROR("Network error."),
	/** The server have no ads to serve. */
	NO_FILL("No ad to serve."),
	/** Interstitial Ad failed to be loaded. */
	INTERSTITIAL_LOAD_ERROR("Interstitial ad failed to be loaded."),
	/** Interstitial Ad failed to be shown. */
	INTERSTITIAL_SHOW_ERROR("Interstitial ad failed to be shown."),

	///////////////////////////////////////////////////////////////////////////////////////////////

	/** Failed to draw downloaded ad */
	AD_DOWNLOAD_ERROR_FAILTODRAW("AD_DOWNLOAD_ERROR_FAILTODRAW"),
	/** Ad download error - Invalid device */
	AD_DOWNLOAD_ERROR_INVALID_DEVICE("AD_DOWNLOAD_ERROR_INVALID_DEVICE"),
	/** Ad download error - None */
	AD_DOWNLOAD_ERROR_NONE("AD_DOWNLOAD_ERROR_NONE"),
	/** Ad download error - SDK exception */
	AD_DOWNLOAD_ERROR_SDKEXCEPTION("AD_DOWNLOAD_ERROR_SDKEXCEPTION"),

	///////////////////////////////////////////////////////////////////////////////////////////////

	/** An unspecified error occurred. */
	UNSPECIFIED("Unspecified error.");

	private final String message;

	SuezXError(String message)
	{
		this.message = message;
	}

	/**
	 * Returns the message, not the constant name: NO_FILL prints "No ad to serve.". For the
	 * AD_DOWNLOAD_ERROR_* values, the message equals the name.
	 */
	@Override
	public String toString()
	{
		return message;
	}
}
