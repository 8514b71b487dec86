package com.twitter.android;

/**
 * The OAuth settings of the Twitter sign-in, set by RequestTokenView before the flow starts.
 */
public class Constants {

	public static final String CALLBACK_SCHEME = "x-oauthflow-twitter";

	private static String callbackHost;
	private static String consumerKey;
	private static String consumerSecret;

	public static void setCallbackHost(String host) {
		callbackHost = host;
	}

	/**
	 * The URL Twitter sends the browser back to, which RequestTokenView.onNewIntent handles.
	 */
	public static String getCallbackUrl() {
		return CALLBACK_SCHEME + "://" + callbackHost;
	}

	public static void setConsumerKey(String key) {
		consumerKey = key;
	}

	public static String getConsumerKey() {
		return consumerKey;
	}

	public static void setConsumerSecret(String secret) {
		consumerSecret = secret;
	}

	public static String getConsumerSecret() {
		return consumerSecret;
	}
}
