/*
 * Top-level target keyed by its title that holds Device children and syncs its own description
 * through CrClient on demand. sync caches success in state, so later calls and isContainer skip
 * the request until reset. send queries every time and throws on extended sessions. Coordinates
 * are stored as strings and parsed with defaults outside the valid range.
 */
package app.device;

import java.io.Serializable;
import java.util.ArrayList;

public class SelfTarget extends Target implements Serializable {
	public String remark = "";
	private byte state;

	protected SelfTarget() {
		super();
		type = "SELF";
	}

	/**
	 * For example, inner "abc" gives "SELF(abc)", which getKey builds from title.
	 */
	public static String formatKey(String inner) {
		return String.format("%s(%s)", "SELF", inner);
	}

	public static Target create() {
		return new SelfTarget();
	}

	public String getKey() {
		return formatKey(title);
	}

	public void reset() {

		state = NONE;
		children.clear();
	}

	/**
	 * Copies the identity, location and model fields; title, remark, state and children of dst
	 * stay as they were.
	 */
	protected static void copyFields(SelfTarget src, SelfTarget dst) {
		dst.imported = src.imported;
		dst.longitude = src.longitude;
		dst.latitude = src.latitude;
		dst.type = src.type;
		dst.number = src.number;
		dst.name = src.name;
		dst.fullName = src.fullName;
		dst.enabled = src.enabled;
		dst.visible = src.visible;
		dst.modelName = src.modelName;
		dst.modelType = src.modelType;
		dst.manufacturerId = src.manufacturerId;
		dst.hardwareVersion = src.hardwareVersion;
		dst.softwareVersion = src.softwareVersion;
	}

	public void setState(byte s) {
		this.state = s;
	}

	public void copyFrom(SelfTarget self) {
		copyFields(self, this);
	}


	/**
	 * Matches only when the owner parsed from path equals this title; each child checked is cast
	 * to Device, so a child of another type throws.
	 */
	public Target findByPath(String path) {
		if (title.equals(Device.parseOwner(path))) {
			for (Object child : getChildren()) {
				Device dev = (Device) child;
				if (dev.getKey().equals(path))
					return dev;
			}
		}
		return null;
	}

	/**
	 * Asking whether it is a container may send a sync request when the target is visible and not
	 * yet complete.
	 */
	public boolean isContainer() {
		if (state != COMPLETE && isVisible()) {
			sendSelf();
		}

		return super.isContainer();
	}

	public String getPuid() {
		return title;
	}

	/**
	 * True only when the target is visible, enabled and has a GPS-type child.
	 */
	public boolean isGps() {
		return this.isVisible() 
			&& this.isEnabled() 
			&& hasChildWithType("GPS")
		;
	}

	public boolean hasPosition(){
		// 181 and 91 are the defaults from getLongitude and getLatitude, used when a coordinate is
		// missing or not a number.
		return this.getLatitude() != 91.0F && this.getLongitude() != 181.0F;
	}
	
	public boolean isEncoder(){
		return "WENC".equals(this.modelType)
			|| "ENC".equals(this.modelType);
	}

	public boolean isWirelessEncoder() {
		return "WENC".equals(this.modelType);
	}

	/** A PU of this platform; imported holds the Immitted flag, "1" for a PU imported from another platform. */
	public boolean isLocal() {
		return !"1".equals(this.imported);
	}
	/**
	 * 查找内部子节点是否有关联gps.
	 */
	public GpsDevice findGpsTarget() {
		// Returns the first child that passes the GPS type test, cast to GpsDevice, or null.
		for (Target target : (ArrayList<Target>) children) {//查找内部子节点是否有关联gps.
			if (target.type == "GPS") {
				return (GpsDevice) target;
			}
		}
		return null;
	}
	public int send(CrClient session) {
		if (session == null) {
			session = CrClient.getInstance();
		}
		// Throws on an extended session instead of sending.
		if (session.isExtended()) {
			throw new RuntimeException("平台不支持此命令！");
		} else {
			return session.queryResourceDesc(this);
		}
	}
	
	/**
	 * A failed update leaves state unchanged, so the next call tries again.
	 */
	public int sync(CrClient session) {
		if (state == COMPLETE)
			return 0;

		if (session == null) {
			session = CrClient.getInstance();
		}

		int r = session.updateResource(this);
		if (r == 0) {
			state = COMPLETE;
		}

		return r;
	}

	/**
	 * sendSelf goes through the cached sync, while sendSelfNow goes through send, which always
	 * queries.
	 */
	public int sendSelf() {
		return this.sync(null);
	}
	public int sendSelfNow() {
		return this.send(null);
	}
	
	public float getLongitude() {
	    // For example, "116.5" gives 116.5, while null or unparsable text keeps 181.
	    float result = 181;
	    if(this.longitude != null) {
	        try {
	            result = Float.parseFloat(this.longitude);
	        }catch (NumberFormatException ex) {}
	    }
	    return result;
    }
	
	public float getLatitude() {
        float result = 91;
        if(this.latitude != null) {
            try {
                result = Float.parseFloat(this.latitude);
            }catch (NumberFormatException ex) {}
        }
        return result;
    }
}
