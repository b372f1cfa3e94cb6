/*
 * Stand-in for the device list of the video server the app talks to (not the real thing): the small model
 * that standin.VideoServer answers from. One domain "road" holding two encoders and one storage server,
 * one user, one logic group, and the recordings, snapshots and GPS positions computed from the time.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class DeviceModel {
	static final String DOMAIN = "road";
	static final String SYSTEM_NAME = "Stand-in";

	/** One resource of a PU: Type (IV, PTZ, IA, OA, ODL, GPS, SG, SC) and Idx. */
	static final class Res {
		final String type;
		final int idx;
		final String name;
		final String description;

		Res(String type, int idx, String name, String description) {
			this.type = type;
			this.idx = idx;
			this.name = name;
			this.description = description;
		}
	}

	/** A PU (ModelType ENC or CSU) with its resources. */
	static final class Pu {
		final String puid;
		final String modelType;
		final String name;
		final String description;
		final double lng;
		final double lat;
		final List<Res> resources = new ArrayList<Res>();

		Pu(String puid, String modelType, String name, String description, double lng, double lat) {
			this.puid = puid;
			this.modelType = modelType;
			this.name = name;
			this.description = description;
			this.lng = lng;
			this.lat = lat;
		}

		Res find(String type, String idx) {
			for (Res r : resources) {
				if (r.type.equals(type) && String.valueOf(r.idx).equals(idx)) {
					return r;
				}
			}
			return null;
		}
	}

	/** A node of the logic group: Index, Name, ParentNode_Index (0 = the group itself), channels {puid, idx}. */
	static final class GroupNode {
		final int index;
		final String name;
		final int parent;
		final List<String[]> channels = new ArrayList<String[]>();

		GroupNode(int index, String name, int parent) {
			this.index = index;
			this.name = name;
			this.parent = parent;
		}
	}

	/** A recording (65556) or snapshot (65572) of one channel, begin/end in s. */
	static final class Record {
		final String puid;
		final int channel;
		final long begin;
		final long end;
		final int reason;

		Record(String puid, int channel, long begin, long end, int reason) {
			this.puid = puid;
			this.channel = channel;
			this.begin = begin;
			this.end = end;
			this.reason = reason;
		}
	}

	static final int GROUP_INDEX = 1;
	static final String GROUP_NAME = "Stand-in group";
	/** A recording starts every RECORD_PERIOD s (shifted by 60 s per channel) and lasts RECORD_SECONDS. */
	static final int RECORD_PERIOD = 1800;
	static final int RECORD_SECONDS = 30;
	/** A snapshot is taken SNAPSHOT_SHIFT s after each recording slot starts. */
	static final int SNAPSHOT_SHIFT = 900;
	static final String[] REASONS = { "Schedule", "Manual", "Alarm", "Motion", "VideoLost" };
	/** Recordings and snapshots are kept for the last RETENTION s. */
	static final long RETENTION = 30L * 24 * 3600;

	final Map<String, String> users = new LinkedHashMap<String, String>();
	final List<Pu> pus = new ArrayList<Pu>();
	final List<GroupNode> groupNodes = new ArrayList<GroupNode>();
	/** ODL output status (0 High, 1 Low, 2 Pulse) by "puid/idx". */
	final Map<String, Integer> odlStatus = new ConcurrentHashMap<String, Integer>();

	DeviceModel(String user, String password) {
		users.put(user, password);
		pus.add(encoder("PU0001", "Front gate", "Stand-in encoder 1", 116.3975, 39.9087));
		pus.add(encoder("PU0002", "Parking lot", "Stand-in encoder 2", 121.4737, 31.2304));
		Pu csu = new Pu("CSU0001", "CSU", "Storage server", "Stand-in storage server", 116.40, 39.91);
		csu.resources.add(new Res("SC", 0, "Central storage", "Recordings of all encoders"));
		pus.add(csu);

		GroupNode gate = new GroupNode(1, "Gate", 0);
		gate.channels.add(new String[] { "PU0001", "0" });
		GroupNode yard = new GroupNode(2, "Yard", 0);
		yard.channels.add(new String[] { "PU0002", "0" });
		yard.channels.add(new String[] { "PU0002", "1" });
		GroupNode north = new GroupNode(3, "Gate north", 1);
		north.channels.add(new String[] { "PU0001", "1" });
		groupNodes.add(gate);
		groupNodes.add(yard);
		groupNodes.add(north);
		// the second encoder has a second storage unit, so the app asks which one to list
		pus.get(1).resources.add(new Res("SG", 1, "USB disk", "USB disk of Parking lot"));
	}

	private static Pu encoder(String puid, String name, String description, double lng, double lat) {
		Pu pu = new Pu(puid, "ENC", name, description, lng, lat);
		for (int i = 0; i < 2; i++) {
			pu.resources.add(new Res("IV", i, "Camera " + (i + 1), name + " camera " + (i + 1)));
			pu.resources.add(new Res("PTZ", i, "PTZ " + (i + 1), "Pan/tilt/zoom of camera " + (i + 1)));
			pu.resources.add(new Res("IA", i, "Microphone " + (i + 1), "Audio input of camera " + (i + 1)));
			pu.resources.add(new Res("OA", i, "Speaker " + (i + 1), "Audio output of camera " + (i + 1)));
		}
		pu.resources.add(new Res("ODL", 0, "Light", "Output 1"));
		pu.resources.add(new Res("GPS", 0, "GPS", "Position of " + name));
		pu.resources.add(new Res("SG", 0, "Front-end storage", "SD card of " + name));
		pu.resources.add(new Res("SC", 0, "Storage", "Storage of " + name));
		return pu;
	}

	Pu find(String puid) {
		for (Pu pu : pus) {
			if (pu.puid.equals(puid)) {
				return pu;
			}
		}
		return null;
	}

	/** PUs of a domain road; the root ("") holds only the road itself. */
	List<Pu> pusOf(String domainRoad) {
		return DOMAIN.equals(domainRoad) ? pus : new ArrayList<Pu>();
	}

	int odlStatus(String puid, int idx) {
		Integer v = odlStatus.get(puid + "/" + idx);
		return v == null ? 0 : v.intValue();
	}

	/**
	 * The recordings of a channel that started in [from, to] and have ended by now (s), within RETENTION. A slot starts at
	 * every multiple of RECORD_PERIOD plus 60 s per channel; its reason cycles through REASONS.
	 */
	List<Record> recordings(String puid, int channel, long from, long to) {
		return slots(puid, channel, from, to, 60L * channel, RECORD_SECONDS);
	}

	/** The snapshots of a channel taken in [from, to], SNAPSHOT_SHIFT s into each slot. */
	List<Record> snapshots(String puid, int channel, long from, long to) {
		return slots(puid, channel, from, to, 60L * channel + SNAPSHOT_SHIFT, 0);
	}

	private static List<Record> slots(String puid, int channel, long from, long to, long shift, int length) {
		List<Record> list = new ArrayList<Record>();
		long now = System.currentTimeMillis() / 1000;
		long last = Math.min(to, now - length);
		long first = Math.max(from, now - RETENTION);
		long slot = Math.floorDiv(first - shift, RECORD_PERIOD);
		for (long begin = slot * RECORD_PERIOD + shift; begin <= last; begin += RECORD_PERIOD) {
			if (begin >= first) {
				list.add(new Record(puid, channel, begin, begin + length, (int) ((begin / RECORD_PERIOD) % REASONS.length)));
			}
		}
		return list;
	}

	/**
	 * The position of a PU's GPS at time t (s): it goes round a circle of 450 m about the PU's place once
	 * every 120 s. Returns {lng, lat, altitude m, speed km/h, direction degrees}.
	 */
	static float[] gpsPosition(Pu pu, double t) {
		double radius = 450.0;
		double period = 120.0;
		double angle = 2 * Math.PI * ((t % period) / period) + (pu.puid.hashCode() & 7);
		double metersPerDegLat = 111320.0;
		double metersPerDegLng = metersPerDegLat * Math.cos(Math.toRadians(pu.lat));
		double lng = pu.lng + radius * Math.cos(angle) / metersPerDegLng;
		double lat = pu.lat + radius * Math.sin(angle) / metersPerDegLat;
		double speed = 2 * Math.PI * radius / period * 3.6;
		// counter-clockwise: the velocity points (east, north) = (-sin, cos)
		double direction = Math.toDegrees(Math.atan2(-Math.sin(angle), Math.cos(angle)));
		if (direction < 0) {
			direction += 360;
		}
		// Altitude is always 50 m and speed is always about 84.8 km/h (2π × 450 m / 120 s × 3.6),
		// unlike a real receiver's readings.
		return new float[] { (float) lng, (float) lat, 50f, (float) speed, (float) direction };
	}
}
