/*
 * Holds a customer's account and contact details. For address, addressNum, city, prov, name,
 * surname and tel, the setter turns null into an empty string. The getter trims the value and
 * returns null when nothing is left, so callers get either null or trimmed text. mail, doorbell
 * and note go in and out unchanged.
 */
package it.veltalix.charlieqr.model.pojo;

/**
 * Cliente
 */
public class Customer {

    private int loginStatus = 0;
    private int id = -1;
    /**
     * name and surname start empty and the address fields start null, and their getters give null
     * for both. mail also starts empty, but getMail returns it as is.
     */
    private String mail = "", address = null, addressNum = null;
    private String city = null, prov = null, name = "", surname = "";
    private String tel = null, doorbell = null, note = null;

    public String getAddress() {

        // For example, "  ab " comes back as "ab", while "   ", "" and null all come back as null.
        return address == null || address.trim().length() == 0 ?  null : address.trim();
    }

    public String getAddressNum() {

        return addressNum == null || addressNum.trim().length() == 0 ?  null : addressNum.trim();
    }

    public String getCity() {

        return city == null || city.trim().length() == 0 ?  null : city.trim();
    }

    public String getDoorbell() {
        return doorbell;
    }

    public int getId() {
        return id;
    }

    public int getLoginStatus() {
        return loginStatus;
    }

    public String getMail() {
        return mail;
    }

    public String getName() {

        return name == null || name.trim().length() == 0 ?  null : name.trim();
    }

    public String getNote() {
        return note;
    }

    public String getProv() {
        return prov == null || prov.trim().length() == 0 ?  null : prov.trim();
    }

    public String getSurname() {
        return surname == null || surname.trim().length() == 0 ?  null : surname.trim();
    }

    public String getTel() {
        return tel == null || tel.trim().length() == 0 ?  null : tel.trim();
    }

    public void setAddress(String address) {
        // Storing "" for null keeps the field non-null once set, yet the getter still reports it
        // as null.
        this.address = address == null ? "" : address;
    }

    public void setAddressNum(String addressNum) {
        this.addressNum = addressNum == null ? "" : addressNum;
    }

    public void setCity(String city) {
        this.city = city == null ? "" : city;
    }

    public void setDoorbell(String doorbell) {
        this.doorbell = doorbell;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLoginStatus(int loginStatus) {
        this.loginStatus = loginStatus;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setProv(String prov) {
        this.prov = prov == null ? "" : prov;
    }

    public void setSurname(String surname) {
        this.surname = surname == null ? "" : surname;
    }

    public void setTel(String tel) {
        this.tel = tel == null ? "" : tel;
    }
}
