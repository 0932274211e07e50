/*
 * Links a product to a category within a place through three int ids, all -1 when built without
 * arguments.
 */
package it.veltalix.charlieqr.model.pojo;

public class RelCatProd {
	private int placeId;
	private int prodId;
	private int catId;

	public RelCatProd() {
		super();
		this.placeId = -1;
		this.prodId = -1;
		this.catId = -1;
	}

	/**
	 * Argument order is place, product, category; all three are ints, so swapping two of them
	 * still compiles.
	 */
	public RelCatProd(int placeId, int prodId, int catId) {
		super();
		this.placeId = placeId;
		this.prodId = prodId;
		this.catId = catId;
	}

	public int getCatId() {
		return catId;
	}

	public int getPlaceId() {
		return placeId;
	}

	public int getProdId() {
		return prodId;
	}

	public void setCatId(int catId) {
		this.catId = catId;
	}

	public void setPlaceId(int placeId) {
		this.placeId = placeId;
	}

	public void setProdId(int prodId) {
		this.prodId = prodId;
	}

}
