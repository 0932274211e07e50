/*
 * Carries the four parts of a delivery address as plain strings. Each starts empty, and unlike in
 * Customer the setters and getters pass values through untouched, so null and untrimmed text are
 * kept.
 */
package it.veltalix.charlieqr.model.pojo;

public class DeliveryAddress {

    private String address = "", addressNum = "", city = "", prov = "";

    public String getAddress() {
        return address;
    }

    public String getAddressNum() {
        return addressNum;
    }

    public String getCity() {
        return city;
    }

    public String getProv() {
        return prov;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAddressNum(String addressNum) {
        this.addressNum = addressNum;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setProv(String prov) {
        this.prov = prov;
    }
}
