/*
 * Plain data holder for one category of a place, with a getter and setter for each field and no
 * checks on the values. id, placeId, imageVer and sheetVer start at -1, takeAwayServiceId at 0,
 * and both show flags at 1.
 */
package it.veltalix.charlieqr.model.pojo;

public class Category {
    private int placeId = -1;
    private int id = -1;
    private int imageVer = -1;
    private int sheetVer = -1;
    /**
     * Integer, not int, so sortOrder can be null, which is also its starting value.
     */
    private Integer sortOrder = null;
    private int takeAwayServiceId = 0;
    /**
     * The show flags are ints rather than booleans, and their setters accept any int.
     */
    private int showInTakeAway = 1;
    private int showInForHere = 1;

    public int getId() {
        return id;
    }

    public int getImageVer() {
        return imageVer;
    }

    public int getPlaceId() {
        return placeId;
    }

    public int getSheetVer() {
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

    public int getTakeAwayServiceId() {
        return takeAwayServiceId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageVer(int imageVer) {
        this.imageVer = imageVer;
    }

    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    public void setSheetVer(int sheetVer) {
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

    public void setTakeAwayServiceId(int takeAwayServiceId) {
        this.takeAwayServiceId = takeAwayServiceId;
    }
}
