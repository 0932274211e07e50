/*
 * Pairs a place id with a date kept as a raw string, null until set, with no parsing or
 * validation.
 */
package it.veltalix.charlieqr.model.pojo;

public class TakeAwayDate {
	private int placeId = -1;
	private String date = null;

	public String getDate() {
		return date;
	}


	public int getPlaceId() {
		return placeId;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setPlaceId(int placeId) {
		this.placeId = placeId;
	}
}
