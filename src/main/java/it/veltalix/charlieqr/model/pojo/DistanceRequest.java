/*
 * Body of a distance request, written to JSON by RequestBuilder.buildDistanceRequest through its
 * getters. Its fields start with values instead of null: placeId -1, empty strings and 0
 * coordinates. A field the caller never sets is therefore still sent, with that starting value.
 */
package it.veltalix.charlieqr.model.pojo;

/**
 * Address of a delivery whose distance from the place is asked. prov may carry the CAP.
 */
public class DistanceRequest {
    /**
     * Stays -1 until setPlaceId is called, and no other check is made here.
     */
    private int placeId = -1;
    private String mail = "", address = "", city = "", prov = "";
    /**
     * Both stay 0 unless the caller sets them, and are sent that way.
     */
    private double latitude = 0, longitude = 0;

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getMail() {
        return mail;
    }

    public int getPlaceId() {
        return placeId;
    }

    public String getProv() {
        return prov;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    public void setProv(String prov) {
        this.prov = prov;
    }
}
