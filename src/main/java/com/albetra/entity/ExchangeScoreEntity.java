/*
 * Extends ExchangeEntity with goods details (picture, name, original price and detail address), an
 * int score, a stock count and a third parameter slot. Together with the base class, it carries
 * three parameter slots of the same string, check and optional shape.
 */
package com.albetra.entity;

public class ExchangeScoreEntity extends ExchangeEntity {

	private String exchangeGoodsPic;

	private String origPrice;

	private int score;

	private String exchangeGoods;

	private String detailUrl;

	private String para3;

	private int para3check;

	private int para3optional;
	
	/**
	 * stock starts at -1 rather than 0, so getStock returns -1 until setStock is called, and a
	 * stock of 0 reads differently from an unset one.
	 */
	private int stock = -1;

	public String getPara3() {
		return para3;
	}

	public void setPara3(String para3) {
		this.para3 = para3;
	}

	public int getPara3check() {
		return para3check;
	}

	public void setPara3check(int para3check) {
		this.para3check = para3check;
	}

	public int getPara3optional() {
		return para3optional;
	}

	public void setPara3optional(int para3optional) {
		this.para3optional = para3optional;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}

	public String getExchangeGoods() {
		return exchangeGoods;
	}

	public void setExchangeGoods(String exchangeGoods) {
		this.exchangeGoods = exchangeGoods;
	}

	public String getExchangeGoodsPic() {
		return exchangeGoodsPic;
	}

	public void setExchangeGoodsPic(String exchangeGoodsPic) {
		this.exchangeGoodsPic = exchangeGoodsPic;
	}

	public String getOrigPrice() {
		return origPrice;
	}

	public void setOrigPrice(String origPrice) {
		this.origPrice = origPrice;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getStock() {
		return stock;
	}

	public void setStock(int stock) {
		this.stock = stock;
	}

    /**
     * Builds a debug string from this class's own fields only; inherited ExchangeEntity fields
     * such as exchangeid, point and para1 do not appear in it. Example: a new instance prints
     * stock=-1 and score=0, with every string shown as null.
     */
    @Override
    public String toString() {
        return "ExchangeScoreEntity{" +
                "detailUrl='" + detailUrl + '\'' +
                ", stock=" + stock +
                ", exchangeGoods='" + exchangeGoods + '\'' +
                ", exchangeGoodsPic='" + exchangeGoodsPic + '\'' +
                ", origPrice='" + origPrice + '\'' +
                ", score=" + score +
                ", para3='" + para3 + '\'' +
                ", para3check=" + para3check +
                ", para3optional=" + para3optional +
                '}';
    }
}
