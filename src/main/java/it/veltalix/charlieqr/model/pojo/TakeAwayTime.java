/*
 * Describes one time entry of a place, keyed by placeId and idx, and holds its time as an unparsed
 * string. Nine int fields follow in three parallel groups, num, max and ext, for srv1 to srv3. All
 * of them start at -1 and are stored without checks.
 */
package it.veltalix.charlieqr.model.pojo;

public class TakeAwayTime {
	private int placeId = -1;
	private int idx = -1;
	private String time = null;

	/**
	 * Starting these fields at -1 rather than 0 keeps an untouched field distinct from a zero
	 * value. Nothing here keeps num within max or ext, so any such limit must be enforced by
	 * callers.
	 */
	private int srv1num = -1;
	private int srv2num = -1;
	private int srv3num = -1;

	private int srv1max = -1;
	private int srv2max = -1;
	private int srv3max = -1;

	private int srv1ext = -1;
	private int srv2ext = -1;
	private int srv3ext = -1;

	public int getIdx() {
		return idx;
	}

	public int getPlaceId() {
		return placeId;
	}

	public int getSrv1ext() {
		return srv1ext;
	}

	public int getSrv1max() {
		return srv1max;
	}

	public int getSrv1num() {
		return srv1num;
	}

	public int getSrv2ext() {
		return srv2ext;
	}

	public int getSrv2max() {
		return srv2max;
	}

	public int getSrv2num() {
		return srv2num;
	}

	public int getSrv3ext() {
		return srv3ext;
	}

	public int getSrv3max() {
		return srv3max;
	}

	public int getSrv3num() {
		return srv3num;
	}

	public String getTime() {
		return time;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}
	public void setPlaceId(int placeId) {
		this.placeId = placeId;
	}

	public void setSrv1ext(int srv1ext) {
		this.srv1ext = srv1ext;
	}

	public void setSrv1max(int srv1max) {
		this.srv1max = srv1max;
	}

	public void setSrv1num(int srv1num) {
		this.srv1num = srv1num;
	}

	public void setSrv2ext(int srv2ext) {
		this.srv2ext = srv2ext;
	}

	public void setSrv2max(int srv2max) {
		this.srv2max = srv2max;
	}

	public void setSrv2num(int srv2num) {
		this.srv2num = srv2num;
	}

	public void setSrv3ext(int srv3ext) {
		this.srv3ext = srv3ext;
	}

	public void setSrv3max(int srv3max) {
		this.srv3max = srv3max;
	}

	public void setSrv3num(int srv3num) {
		this.srv3num = srv3num;
	}

	public void setTime(String time) {
		this.time = time;
	}

}
