/*
 * Immutable holder for an ad's markup; its constructor is package-private, so code in this
 * package, such as SuezXUtils.parseJson, creates it.
 */
package io.obtetix.suezx;

/**
 * An ad server's JSON response, {"html": "..."}, as read by SuezXUtils.parseJson.
 */
public final class SuezXAdResponse
{
	private final String html;

	SuezXAdResponse(String html)
	{
		this.html = html;
	}

	/**
	 * @return the ad's markup
	 */
	public String getHtml()
	{
		return html;
	}
}
