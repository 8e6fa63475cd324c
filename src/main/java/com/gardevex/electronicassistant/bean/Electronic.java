package com.gardevex.electronicassistant.bean;

/**
 * One part: a row of table electronic, a search result or the part shown on the detail screen.
 */
public class Electronic {
	private int DocId;
	private String DocIdFormat;
	private String PartNoName;
	private String Description;
	private String CNDescription;
	private String Manufacturer;
	private String PdfUrl;
	private String Spec;
	private String PartNoImg;
	private int Count;
	private int Down;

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
	public String getDescription() {
		return Description;
	}
	public void setDescription(String description) {
		Description = description;
	}
	public String getCNDescription() {
		return CNDescription;
	}
	public void setCNDescription(String cNDescription) {
		CNDescription = cNDescription;
	}
	public String getManufacturer() {
		return Manufacturer;
	}
	public void setManufacturer(String manufacturer) {
		Manufacturer = manufacturer;
	}
	public String getPdfUrl() {
		return PdfUrl;
	}
	public void setPdfUrl(String pdfUrl) {
		PdfUrl = pdfUrl;
	}
	public String getSpec() {
		return Spec;
	}
	public void setSpec(String spec) {
		Spec = spec;
	}
	public String getPartNoImg() {
		return PartNoImg;
	}
	public void setPartNoImg(String partNoImg) {
		PartNoImg = partNoImg;
	}
	public int getCount() {
		return Count;
	}
	public void setCount(int count) {
		Count = count;
	}
	public int getDown() {
		return Down;
	}
	public void setDown(int down) {
		Down = down;
	}
}
