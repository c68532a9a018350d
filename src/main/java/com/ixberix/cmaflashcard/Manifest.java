package com.ixberix.cmaflashcard;

public final class Manifest { 
	public static final class permission {
		/**
		 * Must equal the permission name declared in AndroidManifest.xml.
		 */
		public static final String JPUSH_MESSAGE="com.ixberix.cmaflashcard.permission.JPUSH_MESSAGE";
	}
}
