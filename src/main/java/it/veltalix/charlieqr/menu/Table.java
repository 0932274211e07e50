package it.veltalix.charlieqr.menu;

/**
 * Interface for a table.
 *
 */
public interface Table extends Comparable<Table>
{
	public enum TableStatus {
		Closed(0),
		Active(1),
		Canceled(2),
		NotAvailable(3),
		Suspended(4);
		
		/**
		 * The value is not stored. Codes map to constants only through fromCode, where each code
		 * equals the constant's ordinal().
		 */
		TableStatus(int value) {
		}
		
		/**
		 * Any unlisted code, including 0 and negative values, gives Closed.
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
 
	int getTableNumber();
	String getSuffix();
	String getName();
	void setPhone(String phone);
	String getNote();
	void setSection(String section);
 
	int getSize();
	void setWidth(double width);
	double getWidth();
	void setRow(int row);
	int getRow();
	void setLevel(int level);
	int getLayer();
	void setColumn(int column);
	int getY();
 
	void setMinSeats(int seats); 
	boolean isSeatFree(int seats);
	int getSeats();
	void setEnabled(boolean value);
	void setCapacity(int seats);
 
	void setOwnerId(Integer ownerId);
	Integer getParentId();
	void setName(String name);
	void setDescription(String description);
	void setTagline(String tagline);
	void setSubtitle(String subtitle);
	void setActive(boolean active);
	void setComment(String text);
	void setIcon(String icon);
	void setHint(String hint);
	void setSpecial(boolean value);
	boolean isCompatible(int seats);
	double getAmount();
	TableStatus getStatus();
 	double getRating();
 	void setKind(String kind);
 	String getKind();
 	
 	void setCode(String code);
 	String getCode();
 	
 	String getType();
 	String getSectionName();
 	
	void setLocation(String location);
 
	boolean isOccupied();
	boolean isLocked();
	boolean isReserved();
	boolean isSplit();
 	boolean isPrinted();
 	
	void setTakeaway(boolean value);
	boolean isMerged();
	String[] getTags();
 
	int getSortOrder();
 
	boolean isVisible();
	void setVisible(boolean value);
	
	int getPriority();
	void setFlagged(boolean value);
	void setHighlighted(boolean value);
	boolean isSelected();
}
