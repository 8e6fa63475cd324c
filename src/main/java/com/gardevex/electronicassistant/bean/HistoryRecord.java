package com.gardevex.electronicassistant.bean;

/**
 * A viewed part of table historyrecord and the time it was viewed.
 */
public class HistoryRecord {
	private int DocId;
	private String DocIdFormat;
	private String PartNoName;
	private long VisitTime;

	public int getDocId() {
		return DocId;
	}
	public void setDocId(int docId) {
		DocId = docId;
	}
	public String getDocIdFormat() {
		return DocIdFormat;
	}
	public void setDocIdFormat(String docIdFormat) {
		DocIdFormat = docIdFormat;
	}
	public String getPartNoName() {
		return PartNoName;
	}
	public void setPartNoName(String partNoName) {
		PartNoName = partNoName;
	}
	public long getVisitTime() {
		return VisitTime;
	}
	public void setVisitTime(long visitTime) {
		VisitTime = visitTime;
	}
}
