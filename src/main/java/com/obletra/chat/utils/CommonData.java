/*
 * Shared constants: string keys, a runtime-set server address, and input-validation regexes
 * precompiled into reusable Patterns.
 */
package com.obletra.chat.utils;

import java.util.regex.Pattern;

public class CommonData {
	public final static String PACKAGE_NAME = "com.obletra.chat";
	/**
	 * Resolves to "com.obletra.chat_preferences", the name Android uses for this package's default
	 * shared preferences file.
	 */
	public final static String MEME_PREFS = PACKAGE_NAME + "_preferences";

	/**
	 * IP and PORT are not final and start empty, so readers see "" until code assigns them.
	 */
	public static String IP = "";
	public static String PORT = "";
	
	public final static String SOUND = "sound";
	public final static String VIBRATE = "vibrate";
	
	public final static String AVATAR = "avatar";
	
	public final static String USERNAME = "username";
	public final static String PASSWORD = "password";
	public final static String EMAIL = "email";
	public final static String TELEPHONE = "telephone";
	public final static String REALNAME = "realname";
	public final static String Ver = "ver";
	
	public final static String CONTACTSUP = "contactsup";
	public final static String CONTACTSUPCOT = "contactsupcot";
	public final static String USER_ID = "userid";
	
	/**
	 * Accepts 2 to 20 characters, each an ASCII letter, digit, dot, underscore or CJK ideograph
	 * from U+4E00 to U+9FA5; "ab" passes, "a" fails.
	 */
	public final static String USERNAME_REGEX = "^([a-zA-Z0-9]|[._]|[\\u4e00-\\u9fa5]){2,20}$";
	public final static String PASSWORD_REGEX = "^[a-zA-Z0-9]{6,20}$";
	public final static String EMAIL_REGEX = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
	/**
	 * Matches the same set as USERNAME_REGEX; the single-backslash escapes become literal
	 * characters at compile time rather than being read by the regex engine.
	 */
	public final static String REALNAME_REGEX = "^([a-zA-Z0-9]|[._]|[\u4e00-\u9fa5]){2,20}$";
	/**
	 * Needs exactly 11 digits: an allowed three-digit prefix plus eight more, so "13812345678"
	 * matches and "14012345678" fails.
	 */
	public final static String TELEPHONE_REGEX = "^(13[0-9]|15[036789]|18[6789])\\d{8}$";
	
	public static Pattern  USERNAME_PATTERN = Pattern.compile(USERNAME_REGEX);
	public static Pattern  PASSWORD_PATTERN = Pattern.compile(PASSWORD_REGEX);
	public static Pattern  EMAIL_PATTERN    = Pattern.compile(EMAIL_REGEX);
	public static Pattern  REALNAME_PATTERN = Pattern.compile(REALNAME_REGEX);
	public static Pattern  TELEPHONE_PATTERN= Pattern.compile(TELEPHONE_REGEX);
	
	public static final String ST = "st";
	public static final String UC = "uc";
	
	public static final int MEME_BOY = 9999998; 
	public static final int MEME_GIRL = 9999999;
}
