/*
 * Twitter OAuth settings: the preference file name and the app's consumer key and secret.
 */
package jp.co.jalmelin.sushi;

public class TwitterSettings {
	public static final String PREFERENCE_NAME = "twitter_oauth";
	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
}
