package jp.co.jalmelin.sushi;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
