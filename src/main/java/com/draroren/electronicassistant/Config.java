package com.draroren.electronicassistant;

/**
 * Holds one shared base web address constant, HOST2, for the app.
 */
public class Config {
	public static final String HOST2 = "http://www.files.example/";
}
