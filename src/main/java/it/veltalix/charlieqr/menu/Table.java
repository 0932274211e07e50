/*
 * Declares what a place object exposes: position and distance, contacts, seat and table-range
 * checks, takeaway and table-service flags, Wi-Fi SSID, payment type and status. Because it
 * extends Comparable, lists of these objects can be sorted by the implementation's own ordering.
 */
package it.veltalix.charlieqr.menu;

/**
 * Interface for a place: its position, contacts, services and ordering rules.
 *
 */
public interface Table extends Comparable<Table>
{
	/**
	 * The number passed to each constant is not stored; only fromCode links stored codes to
	 * constants.
	 */
	public enum TableStatus {
		Closed(0),
		Active(1),
		Canceled(2),
		NotAvailable(3),
		Suspended(4);
		
		TableStatus(int value) {
		}
		
		/**
		 * Maps stored codes 1 to 4 to Active, Canceled, NotAvailable and Suspended. Code 0 and any
		 * unknown code, such as -1 or 7, give Closed.
		 */
		public static TableStatus fromCode(int code) {
			switch(code) {
				case 1: return Active;
				case 2: return Canceled;
				case 3: return NotAvailable;
				case 4: return Suspended;
				default: return Closed;
			}
		}
	}
 
	int getDistance();
	String getSuffix();
	String getName();
	void setMail(String phone);
	String getAddress();
	void setSection(String section);
 
	int getSize();
	void setMinTakeawayOrder(double width);
	double getLatitude();
	void setRow(int row);
	int getVersion();
	void setLevel(int level);
	int getMaxVariations();
	void setMaxVariations(int column);
	int getY();
 
	void setPayType(int seats); 
	boolean isSeatFree(int seats);
	int getMsgReplayHours();
	void setEnabled(boolean value);
	void setDistance(int seats);
 
	void setCallProductId(Integer ownerId);
	Integer getCallProductId();
	void setName(String name);
	void setAddress(String description);
	void setTagline(String tagline);
	void setSubtitle(String subtitle);
	void setActive(boolean active);
	void setComment(String text);
	void setWebUrl(String icon);
	void setHint(String hint);
	void setTableServiceDisabled(boolean value);
	boolean isInTableRange(int seats);
	double getLongitude();
	TableStatus getStatus();
 	double getMinTakeawayOrder();
 	void setTableRange(String kind);
 	String getLoginType();
 	
 	void setWifiSsid(String code);
 	String getWifiSsid();
 	
 	String getWebUrl();
 	String getMail();
 	
	void setLocation(String location);
 
	boolean isTakeAwayWithTableEnabled();
	boolean isTakeAwayEnabled();
	boolean isReserved();
	boolean isSplit();
 	boolean isTableServiceDisabled();
 	
	void setTakeAwayWithTableEnabled(boolean value);
	boolean isMerged();
	String[] getTags();
 
	int getPayType();
 
	boolean hasWifiSsid();
	void setTakeAwayEnabled(boolean value);
	
	int getId();
	void setFlagged(boolean value);
	void setHighlighted(boolean value);
	boolean isSelected();
}
