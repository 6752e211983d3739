package com.cymeza.tdreborn;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
