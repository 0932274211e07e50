/*
 * Holds one order with its place and table, customer contacts, products, payment, take-away and
 * delivery details, as a getter and setter bean for Jackson. The class annotation makes Jackson
 * skip sendStartDate both when writing and when reading JSON, so that value lives only in the
 * object. The two constructors leave the object in different states, as noted on each.
 */
package it.veltalix.charlieqr.model.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.List;

@JsonIgnoreProperties("sendStartDate")
public class Order {

    private int placeId, tavNum, tavBis;
    private double latitude, longitude;
    private String mail, fbId, tel;
    private List<Product> products;
    /**
     * Boxed so an order can have no id, which is the starting state from the no-argument
     * constructor.
     */
    private Integer id;
    private String time;
    private Integer distance;

    /**
     * Deprecated, yet still stored and exposed through getPayId and setPayId.
     */
    @Deprecated
    private String payId;
    private Double payAmount;
    /**
     * Take-away date and time are plain strings, and no format is checked here.
     */
    private String takeAwayDate, takeAwayTime;
    /**
     * Boolean rather than boolean, so it may be null, and code unboxing getDelivery needs a
     * non-null value.
     */
    private Boolean delivery;
    /**
     * The delivery address is one string here, not a DeliveryAddress object.
     */
    private String deliveryAddress, deliveryName;
    private Double deliveryCost;
    private Date sendStartDate;
    private String note;
    private Integer timeType;
    private String appVer;

    public Order(){
        // placeId and tavNum start at -1 and tavBis at 0, payAmount and deliveryCost at 0.0,
        // delivery at false and mail as an empty string. Every other object field starts null.
        placeId = -1;
        tavNum = -1;
        tavBis = 0;
        latitude = 0.0d;
        longitude = 0.0d;
        mail = "";
        fbId = null;
        tel = null;
        products = null;
        id = null;
        time = null;
        distance = null;
        payId = null;
        payAmount = 0.0d;
        takeAwayDate = null;
        takeAwayTime = null;
        delivery = false;
        deliveryAddress = null;
        deliveryName = null;
        deliveryCost = 0.0d;
        sendStartDate = null;
        note = null;
        timeType = null;
        appVer = null;
    }

    public Order( Integer id ){
        // Only id is set and the rest keep Java's defaults. So placeId and tavNum are 0, not -1;
        // mail is null, not empty; and delivery, payAmount and deliveryCost are null, not false
        // and 0.0.
        this.id = id;
    }

    public String getAppVer() {

        return appVer;
    }

    public Boolean getDelivery() {

        return delivery;
    }

    public String getDeliveryAddress() {

        return deliveryAddress;
    }

    public Double getDeliveryCost() {

        return deliveryCost;
    }

    public String getDeliveryName() {
        return deliveryName;
    }

    public Integer getDistance() {
        return distance;
    }

    public String getFbId() {
        return fbId;
    }

    public Integer getId() {

        return id;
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

    public String getNote() {
        return note;
    }

    public Double getPayAmount() {
        return payAmount;
    }

    public String getPayId() {
        return payId;
    }

    public int getPlaceId() {
        return placeId;
    }

    public List<Product> getProducts() {
        return products;
    }

    public Date getSendStartDate() {
        return sendStartDate;
    }

    public String getTakeAwayDate() {
        return takeAwayDate;
    }

    public String getTakeAwayTime() {
        return takeAwayTime;
    }

    public int getTavBis() {
        return tavBis;
    }

    public int getTavNum() {
        return tavNum;
    }

    public String getTel() {
        return tel;
    }

    public String getTime() {
        return time;
    }

    public Integer getTimeType() {

        return timeType;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public void setDelivery(Boolean delivery) {
        this.delivery = delivery;
    }

    public void setDeliveryAddress(String deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public void setDeliveryCost(Double deliveryCost) {
        this.deliveryCost = deliveryCost;
    }

    public void setDeliveryName(String deliveryName) {
        this.deliveryName = deliveryName;
    }

    public void setDistance(Integer distance) {
        this.distance = distance;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public void setId(Integer id) {
        this.id = id;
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

    public void setNote(String note) {
        this.note = note;
    }

    public void setPayAmount(Double payAmount) {
        this.payAmount = payAmount;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    public void setProducts(List<Product> products) {
        // The caller's list is stored as is, so later changes to it show in this order.
        this.products = products;
    }

    public void setSendStartDate(Date sendStartDate) {
        this.sendStartDate = sendStartDate;
    }

    public void setTakeAwayDate(String takeAwayDate) {
        this.takeAwayDate = takeAwayDate;
    }

    public void setTakeAwayTime(String takeAwayTime) {
        this.takeAwayTime = takeAwayTime;
    }

    public void setTavBis(int tavBis) {
        this.tavBis = tavBis;
    }

    public void setTavNum(int tavNum) {
        this.tavNum = tavNum;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTimeType(Integer timeType) {

        this.timeType = timeType;
    }
}
