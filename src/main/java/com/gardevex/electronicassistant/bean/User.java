package com.gardevex.electronicassistant.bean;

/**
 * The row of table user: when the recommended apps list was last stored.
 */
public class User {
	private String AppTime;

	public String getAppTime() {
		return AppTime;
	}
	public void setAppTime(String appTime) {
		AppTime = appTime;
	}
}
