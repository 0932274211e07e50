/*
 * Holds one product of a place: its id, image and sheet version numbers, price, quantity, sort
 * order, option list, and two int visibility switches for take-away and for-here listings. The
 * wrapper-typed fields start at null until they are set, so readers should check them before
 * unboxing.
 */
package it.veltalix.charlieqr.model.pojo;

import java.util.List;

public class Product {
	private int placeId = -1;
	private int id = -1;
	private Integer imageVer = null;
	private Integer sheetVer = null;
	private Double price = null;
	/**
	 * setOptions stores the caller's list itself, so later changes made through either reference
	 * are shared; the list starts as null, not empty.
	 */
	private List<Option> options = null;
	private Integer qta = null;
	private Integer sortOrder = null;
	/**
	 * Ints defaulting to 1 rather than booleans, so the setters accept any integer.
	 */
	private int showInTakeAway = 1;
	private int showInForHere = 1;


	public int getId() {
		return id;
	}

	public Integer getImageVer() {
		return imageVer;
	}

	public List<Option> getOptions() {
		return options;
	}

	public int getPlaceId() {
		return placeId;
	}

	public Double getPrice() {
		return price;
	}

	public Integer getQta() {
		return qta;
	}

	public Integer getSheetVer() {
		return sheetVer;
	}

	public int getShowInForHere() {
		return showInForHere;
	}

	public int getShowInTakeAway() {
		return showInTakeAway;
	}

	public Integer getSortOrder() {
		return sortOrder;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setImageVer(Integer imageVer) {
		this.imageVer = imageVer;
	}

	public void setOptions(List<Option> options) {
		this.options = options;
	}

	public void setPlaceId(int placeId) {
		this.placeId = placeId;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public void setQta(Integer qta) {
		this.qta = qta;
	}

	public void setSheetVer(Integer sheetVer) {
		this.sheetVer = sheetVer;
	}

	public void setShowInForHere(int showInForHere) {
		this.showInForHere = showInForHere;
	}

	public void setShowInTakeAway(int showInTakeAway) {
		this.showInTakeAway = showInTakeAway;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}
}
