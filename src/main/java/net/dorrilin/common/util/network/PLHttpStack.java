package net.dorrilin.common.util.network;

import com.android.volley.toolbox.HurlStack;

/**
 * HTTP stack of the app's Volley queue: plain HttpURLConnection through HurlStack.
 */
public class PLHttpStack extends HurlStack
{
	/**
	 * Adds nothing to HurlStack's defaults.
	 */
	public PLHttpStack()
	{
		super();
	}
}
