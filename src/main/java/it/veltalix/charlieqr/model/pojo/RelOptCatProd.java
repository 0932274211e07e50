/*
 * Links an option to a product and a category within a place, with two byte flags that set how the
 * option is offered. The ids start at -1 and both flags start at 0.
 */
package it.veltalix.charlieqr.model.pojo;

public class RelOptCatProd {
	private int placeId = -1;
	private int optId = -1;
	private int prodId = -1;
	private int catId = -1;
	private byte mandatory = 0; 		/* 0=obbligatoria, 1=libera */
	private byte mandDefault = 0; 		/* 0=nessuna preselezione, 1=preseleziona la prima (o la voce marcata come default in caso di check) */


	public int getCatId() {
		return catId;
	}

	public byte getMandDefault() {
		return mandDefault;
	}

	public byte getMandatory() {
		return mandatory;
	}

	public int getOptId() {
		return optId;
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

	/**
	 * Setters take byte, so int values need a cast, as in setMandDefault((byte) 1); out-of-range
	 * ints wrap, so (byte) 256 becomes 0.
	 */
	public void setMandDefault(byte mandDefault) {
		this.mandDefault = mandDefault;
	}

	public void setMandatory(byte mandatory) {
		this.mandatory = mandatory;
	}

	public void setOptId(int optId) {
		this.optId = optId;
	}

	public void setPlaceId(int placeId) {
		this.placeId = placeId;
	}

	public void setProdId(int prodId) {
		this.prodId = prodId;
	}

}
