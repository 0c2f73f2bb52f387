/*
 * Read-only record of one barcode history entry: type code and type name, display text, extra
 * detail, thumbnail path, date and five reserved slots. All values are set once through the
 * eleven-argument constructor. The setters are private, so other classes can only read the values
 * through the getters.
 */
package com.albetra.entity;

public class FMHistoryBarcodeEntity {
	private int type;//条码type
	private String typeDetail;//条码类型
	private String displayContent;//显示内容
	private String otherDetail;//其他
	private String filePath;//缩略图
	private String date;//日期
	private int reserved1;//保留1
	private String reserved2;//保留2
	private String reserved3;//保留3
	private String reserved4;//保留4
	private String reserved5;//保留5
	
	/**
	 * Argument order matters: reserved1 is an int while reserved2 to reserved5 are Strings, so
	 * only a misplaced reserved1 fails to compile. Swapping two String arguments, for example
	 * typeDetail and displayContent, compiles without error and stores the values in the wrong
	 * fields.
	 */
	public FMHistoryBarcodeEntity(int type,String typeDetail,String displayContent,String otherDetail,String filePath,
			String date,int reserved1,String reserved2,String reserved3,String reserved4,String reserved5){
		setType(type);
		setTypeDetail(typeDetail);
		setDisplayContent(displayContent);
		setOtherDetail(otherDetail);
		setFilePath(filePath);
		setDate(date);
		setReserved1(reserved1);
		setReserved2(reserved2);
		setReserved3(reserved3);
		setReserved4(reserved4);
		setReserved5(reserved5);
	}

	public int getType() {
		return type;
	}

	/**
	 * Private, so the value fixed by the constructor cannot be changed from outside; the same
	 * holds for every setter in this class.
	 */
	private void setType(int type) {
		this.type = type;
	}

	public String getTypeDetail() {
		return typeDetail;
	}

	private void setTypeDetail(String typeDetail) {
		this.typeDetail = typeDetail;
	}

	public String getDisplayContent() {
		return displayContent;
	}

	private void setDisplayContent(String displayContent) {
		this.displayContent = displayContent;
	}

	public String getOtherDetail() {
		return otherDetail;
	}

	private void setOtherDetail(String otherDetail) {
		this.otherDetail = otherDetail;
	}

	public String getFilePath() {
		return filePath;
	}

	private void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getDate() {
		return date;
	}

	private void setDate(String date) {
		this.date = date;
	}

	public int getReserved1() {
		return reserved1;
	}

	private void setReserved1(int reserved1) {
		this.reserved1 = reserved1;
	}

	public String getReserved2() {
		return reserved2;
	}

	private void setReserved2(String reserved2) {
		this.reserved2 = reserved2;
	}

	public String getReserved3() {
		return reserved3;
	}

	private void setReserved3(String reserved3) {
		this.reserved3 = reserved3;
	}

	public String getReserved4() {
		return reserved4;
	}

	private void setReserved4(String reserved4) {
		this.reserved4 = reserved4;
	}

	public String getReserved5() {
		return reserved5;
	}

	private void setReserved5(String reserved5) {
		this.reserved5 = reserved5;
	}
	
	
}
