/*
 * Plain data holder for a menu option of a place. placeId and id start at -1. Every other field is
 * a boxed Integer or Double left null until set, so callers must check for null before unboxing.
 */
package it.veltalix.charlieqr.model.pojo;

public class Option {

    private int placeId = -1;
    private int id = -1;
    private Integer imageVer = null, sheetVer = null;
    /**
     * The two prices are separate nullable values, and nothing here ties one to the other.
     */
    private Double priceWith = null, priceWithout = null;
    /**
     * add and sortOrder are stored as given; no range or meaning is checked here.
     */
    private Integer add = null, sortOrder = null;

    public Integer getAdd() {

        return add;
    }

    public int getId() {
        return id;
    }

    public Integer getImageVer() {
        return imageVer;
    }

    public int getPlaceId() {
        return placeId;
    }

    public Double getPriceWith() {
        return priceWith;
    }

    public Double getPriceWithout() {
        return priceWithout;
    }

    public Integer getSheetVer() {
        return sheetVer;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setAdd(Integer add) {
        this.add = add;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageVer(Integer imageVer) {
        this.imageVer = imageVer;
    }

    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    public void setPriceWith(Double priceWith) {
        this.priceWith = priceWith;
    }

    public void setPriceWithout(Double priceWithout) {
        this.priceWithout = priceWithout;
    }

    public void setSheetVer(Integer sheetVer) {
        this.sheetVer = sheetVer;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }
}
