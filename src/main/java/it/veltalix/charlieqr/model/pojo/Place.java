/*
 * Holds one venue's record: its identity and version, registry and address data, coordinates,
 * contact channels, image and QR references, and the settings for take-away, pickup, delivery and
 * table ordering. It is a plain mutable bean. Getters return fields as stored, and setters assign
 * without checks, so callers must enforce any range or consistency rule. Every field has an
 * initial value, so a new instance reads as empty strings, zeros, false flags and a few null
 * optionals until it is filled in.
 */
package it.veltalix.charlieqr.model.pojo;

public class Place {
	/**
	 * Starts at -1 rather than 0, as version does, until setId assigns a value.
	 */
	private int id = -1;
	/**
	 * Text fields default to the empty string rather than null, so reading them before they are
	 * set needs no null check; they become null only if a setter is passed null.
	 */
	private String name = "";
	private String ragSoc = "";
	private String piva = "";
	private String comune = "";
	private String provincia = "";
	private String addr = "";
	private String cap = "";
	/**
	 * Both coordinates default to 0.0 and, as primitives, cannot be null, so an unset position
	 * reads the same as one set to 0.0, 0.0.
	 */
	private double latitude = 0.0;
	private double longitude = 0.0;
	private String tel = "";
	private String mail = "";
	private String web = "";
	private String logo_ref = "";
	private String qr_locale_ref = "";
	private int version = -1;
	private int status = 0;
	/**
	 * Kept as a string defaulting to "0", not as a number, so readers compare it as text.
	 */
	private String el = "0";
	private String clt = "mail"; /* cart list type */
	/**
	 * callProdId, wifiSSID, deliveryCostConfig and rangeTTAPP are the fields that start as null,
	 * so they need null checks before use.
	 */
	private Integer callProdId = null;
	private String wifiSSID = null;

	/**
	 * Flags use the Boolean wrapper, so the setters accept null; unboxing a null flag in a
	 * condition such as if (getDelivery()) throws NullPointerException, although every default is
	 * false.
	 */
	private Boolean takeAway = false;
	private Boolean takeAwayDate = false;
	private Boolean pickUp = false;
	private Boolean delivery = false;

	private Boolean tavServiceDisabled = false;

	/**
	 * Integer wrapper defaulting to 0, which the setter can replace with null.
	 */
	private Integer msgReplayTime = 0;

	/**
	 * minTakeAway is a nullable Double, while maxKmTADelivery is a primitive double, so only the
	 * minimum can be null; both start at 0.0.
	 */
	private Double minTakeAway = 0.0;
	private double maxKmTADelivery = 0.0;
	/**
	 * Both delay fields are plain ints defaulting to 0; this class fixes no unit for them.
	 */
	private int delayTimeTakeAway = 0;
	private int delayTimeTADelivery = 0;

	/**
	 * Starts at 1, not 0, so a venue created without calling setPayType already carries pay type
	 * 1.
	 */
	private int payType = 1;

	/**
	 * Stored as opaque strings with no parsing here, so any format is interpreted only by whoever
	 * reads them.
	 */
	private String deliveryCostConfig = null;
	private Boolean timeSlotEnabled = false;
	private String rangeTTAPP = null;
	/**
	 * Defaults to 3; the setter accepts any int, zero and negatives included.
	 */
	private int maxVariazioni = 3;
	private Boolean takeAwayWithTableEnabled = false;


	public String getAddr() {
		return addr;
	}

	public Integer getCallProdId() {
		return callProdId;
	}

	public String getCap() {
		return cap;
	}

	public String getClt() {
		return clt;
	}

	public String getComune() {
		return comune;
	}

	public int getDelayTimeTADelivery() {
		return delayTimeTADelivery;
	}

	public int getDelayTimeTakeAway() {
		return delayTimeTakeAway;
	}

	public Boolean getDelivery() {
		return delivery;
	}

	public String getDeliveryCostConfig() {
		return deliveryCostConfig;
	}

	public String getEl() {
		return el;
	}

	public int getId() {
		return id;
	}

	public double getLatitude() {
		return latitude;
	}

	public String getLogo_ref() {
		return logo_ref;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getMail() {
		return mail;
	}

	public double getMaxKmTADelivery() {
		return maxKmTADelivery;
	}

	public int getMaxVariazioni() {
		return maxVariazioni;
	}

	public Double getMinTakeAway() {
		return minTakeAway;
	}

	public Integer getMsgReplayTime() {
		return msgReplayTime;
	}

	public String getName() {
		return name;
	}

	public int getPayType() {
		return payType;
	}

	public Boolean getPickUp() {
		return pickUp;
	}

	public String getPiva() {
		return piva;
	}

	public String getProvincia() {
		return provincia;
	}

	/**
	 * The accessor capitalises Locale while the field does not, so mappers that derive property
	 * names from getQr_Locale_ref and setQr_Locale_ref see that spelling.
	 */
	public String getQr_Locale_ref() {
		return qr_locale_ref;
	}

	public String getRagSoc() {
		return ragSoc;
	}

	public String getRangeTTAPP() {
		return rangeTTAPP;
	}

	public int getStatus() {
		return status;
	}

	public Boolean getTakeAway() {
		return takeAway;
	}

	public Boolean getTakeAwayDate() {
		return takeAwayDate;
	}

	public Boolean getTakeAwayWithTableEnabled() {
		return takeAwayWithTableEnabled;
	}

	public Boolean getTavServiceDisabled() {
		return tavServiceDisabled;
	}


	public String getTel() {
		return tel;
	}

	public Boolean getTimeSlotEnabled() {
		return timeSlotEnabled;
	}

	public int getVersion() {
		return version;
	}

	public String getWeb() {
		return web;
	}


	public String getWifiSSID() {
		return wifiSSID;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public void setCallProdId(Integer callProdId) {
		this.callProdId = callProdId;
	}

	public void setCap(String cap) {
		this.cap = cap;
	}

	public void setClt(String clt) {
		this.clt = clt;
	}

	public void setComune(String comune) {
		this.comune = comune;
	}

	public void setDelayTimeTADelivery(int delayTimeTADelivery) {
		this.delayTimeTADelivery = delayTimeTADelivery;
	}

	public void setDelayTimeTakeAway(int delayTimeTakeAway) {
		this.delayTimeTakeAway = delayTimeTakeAway;
	}

	public void setDelivery(Boolean delivery) {
		this.delivery = delivery;
	}

	public void setDeliveryCostConfig(String deliveryCostConfig) {
		this.deliveryCostConfig = deliveryCostConfig;
	}

	public void setEl(String el) {
		this.el = el;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLogo_ref(String logo_ref) {
		this.logo_ref = logo_ref;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}
	public void setMaxKmTADelivery(double maxKmTADelivery) {
		this.maxKmTADelivery = maxKmTADelivery;
	}

	public void setMaxVariazioni(int maxVariazioni) {
		this.maxVariazioni = maxVariazioni;
	}

	public void setMinTakeAway(Double minTakeAway) {
		this.minTakeAway = minTakeAway;
	}
	public void setMsgReplayTime(Integer msgReplayTime) {
		this.msgReplayTime = msgReplayTime;
	}

	public void setName(String name) {
		this.name = name;
	}
	public void setPayType(int payType) {
		this.payType = payType;
	}


	public void setPickUp(Boolean pickUp) {
		this.pickUp = pickUp;
	}

	public void setPiva(String piva) {
		this.piva = piva;
	}

	public void setProvincia(String provincia) {
		this.provincia = provincia;
	}

	public void setQr_Locale_ref(String qr_locale_ref) {
		this.qr_locale_ref = qr_locale_ref;
	}

	public void setRagSoc(String ragSoc) {
		this.ragSoc = ragSoc;
	}

	public void setRangeTTAPP(String rangeTTAPP) {
		this.rangeTTAPP = rangeTTAPP;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTakeAway(Boolean takeAway) {
		this.takeAway = takeAway;
	}

	public void setTakeAwayDate(Boolean takeAwayDate) {
		this.takeAwayDate = takeAwayDate;
	}

	public void setTakeAwayWithTableEnabled(Boolean takeAwayWithTableEnabled) {
		this.takeAwayWithTableEnabled = takeAwayWithTableEnabled;
	}

	public void setTavServiceDisabled(Boolean tavServiceDisabled) {
		this.tavServiceDisabled = tavServiceDisabled;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public void setTimeSlotEnabled(Boolean timeSlotEnabled) {
		this.timeSlotEnabled = timeSlotEnabled;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setWeb(String web) {
		this.web = web;
	}

	public void setWifiSSID(String wifiSSID) {
		this.wifiSSID = wifiSSID;
	}

}
