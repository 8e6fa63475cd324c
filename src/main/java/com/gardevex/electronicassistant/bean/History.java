package com.gardevex.electronicassistant.bean;

/**
 * A search keyword of table history and the time it was searched.
 */
public class History {
	private String Keyword;
	private long VisitTime;

	public String getKeyword() {
		return Keyword;
	}
	public void setKeyword(String keyword) {
		Keyword = keyword;
	}
	public long getVisitTime() {
		return VisitTime;
	}
	public void setVisitTime(long visitTime) {
		VisitTime = visitTime;
	}
}
