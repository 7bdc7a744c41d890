/*
 * Turns a beacon into one set of fields, whether it arrives as a stored Item through the Item
 * constructor or as a Bluetooth LE advertisement through the scan constructors. The scan
 * constructors locate the iBeacon block with find and read UUID, major, minor and measured power
 * at fixed offsets after it. toItem writes every field back under the keys the Item constructor
 * reads, so the two round-trip. Both forms render the UUID as lower-case dashed hex, so
 * getIdentifier gives the same string for a heard beacon and its stored record.
 */
package com.mirivex.indoor;

import android.bluetooth.BluetoothDevice;

import com.mirivex.links.sdk.Item;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Wraps an Item of type IBEACON, or a beacon heard over the air. Both forms give the same
 * identifier, made of UUID, major and minor.
 */
public class IBeacon {
	/**
	 * Property keys shared by the Item constructor and toItem; TYPE is written under KEY_TYPE by
	 * toItem but never read back here.
	 */
	public static final String TYPE = "IBEACON";
	public static final String KEY_TYPE = "type";
	public static final String KEY_BUILDING = "building";
	public static final String KEY_FLOOR = "floor";
	public static final String KEY_FLOORNUMBER = "floornumber";
	public static final String KEY_UUID = "proximityUUID";
	public static final String KEY_MAJOR = "major";
	public static final String KEY_MINOR = "minor";
	public static final String KEY_X = "x";
	public static final String KEY_Y = "y";
	public static final String KEY_STATUS = "status";
	public static final String KEY_POWER = "power";

	// Apple's company id (0x004C, little endian) followed by the iBeacon type and length
	private static final byte[] PREFIX = {0x4C, 0x00, 0x02, 0x15};
	// prefix, UUID, major, minor and measured power
	private static final int LENGTH = 4 + 16 + 2 + 2 + 1;

	/**
	 * Only the Item constructor sets id. A beacon built from a scan keeps id null, and keeps
	 * building and floor null too unless the five-argument constructor is used; its x, y and
	 * status stay 0.
	 */
	private String id;
	private String building;
	private String floor;
	private int floornumber;
	private String uuid;
	private int major;
	private int minor;
	private double x;
	private double y;
	private int status;
	private int power;

	public IBeacon(Item item) {
		Map<String, String> props = item.getProperties();
		id = item.getId();
		building = props.get(KEY_BUILDING);
		floor = props.get(KEY_FLOOR);
		// Numbers are parsed, so a missing or malformed one makes the Item unusable as a beacon.
		floornumber = Integer.parseInt(props.get(KEY_FLOORNUMBER));
		// Lower-casing matches the %02x hex produced by the scan constructor, so getIdentifier
		// agrees between the two forms.
		uuid = props.get(KEY_UUID).toLowerCase(Locale.ENGLISH);
		major = Integer.parseInt(props.get(KEY_MAJOR));
		minor = Integer.parseInt(props.get(KEY_MINOR));
		x = Double.parseDouble(props.get(KEY_X));
		y = Double.parseDouble(props.get(KEY_Y));
		status = Integer.parseInt(props.get(KEY_STATUS));
		power = Integer.parseInt(props.get(KEY_POWER));
	}

	public IBeacon(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// i is the first UUID byte, just past the 4 prefix bytes. In TestSupport's advertisement
		// the prefix begins at index 5, so i is 9.
		int i = find(scanRecord) + PREFIX.length;
		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < 16; j++) {
			// A dash before bytes 4, 6, 8 and 10 splits the 32 hex digits into groups of 8, 4, 4,
			// 4 and 12.
			if (j == 4 || j == 6 || j == 8 || j == 10)
				sb.append('-');
			sb.append(String.format(Locale.ENGLISH, "%02x", scanRecord[i + j]));
		}
		uuid = sb.toString();
		// Major and minor are big-endian 16-bit values. Masking with 0xFF keeps Java's signed
		// bytes from sign-extending, so bytes 0x00 0x01 give 1, and 0xFF 0xFF give 65535 rather
		// than -1.
		major = ((scanRecord[i + 16] & 0xFF) << 8) | (scanRecord[i + 17] & 0xFF);
		minor = ((scanRecord[i + 18] & 0xFF) << 8) | (scanRecord[i + 19] & 0xFF);
		// The measured power is a signed byte: the rssi at 1 m
		power = scanRecord[i + 20];
	}

	/**
	 * Runs the same parse as the scan constructor, then tags the beacon with the building id,
	 * floor id and floor number so toItem can store it. Its position is still 0, 0 until
	 * setPosition is called.
	 */
	public IBeacon(BluetoothDevice device, int rssi, byte[] scanRecord, Building building, Floor floor) {
		this(device, rssi, scanRecord);
		this.building = building.getId();
		this.floor = floor.getId();
		this.floornumber = floor.getFloor();
	}

	/*
	 * Position of the iBeacon manufacturer data in the record, -1 when there is none
	 */
	private static int find(byte[] scanRecord) {
		if (scanRecord == null)
			return -1;
		// The bound accepts a match only when all LENGTH bytes (prefix, UUID, major, minor and
		// power) fit in the record, so reads up to offset 20 past the prefix stay inside the
		// array. The first match wins.
		for (int i = 0; i + LENGTH <= scanRecord.length; i++) {
			if (scanRecord[i] == PREFIX[0] && scanRecord[i + 1] == PREFIX[1] && scanRecord[i + 2] == PREFIX[2] && scanRecord[i + 3] == PREFIX[3])
				return i;
		}
		return -1;
	}

	public static boolean detect(byte[] scanRecord) {
		// True only for a non-null record that holds a complete iBeacon block.
		return find(scanRecord) >= 0;
	}

	/**
	 * Inverse of the Item constructor. The acl map is empty and mutable.
	 */
	public Item toItem() {
		// Numbers are stored in their toString form, which the Item constructor parses back;
		// building or floor may go in as null.
		Item item = new Item();
		Map<String, String> props = new HashMap<String, String>();
		item.setId(id);
		props.put(KEY_TYPE, TYPE);
		props.put(KEY_BUILDING, building);
		props.put(KEY_FLOOR, floor);
		props.put(KEY_FLOORNUMBER, Integer.toString(floornumber));
		props.put(KEY_UUID, uuid);
		props.put(KEY_MAJOR, Integer.toString(major));
		props.put(KEY_MINOR, Integer.toString(minor));
		props.put(KEY_X, Double.toString(x));
		props.put(KEY_Y, Double.toString(y));
		props.put(KEY_STATUS, Integer.toString(status));
		props.put(KEY_POWER, Integer.toString(power));
		item.setProperties(props);
		return item;
	}

	public String getIdentifier() {
		// Joins the three parts with underscores, so major 1 and minor 9 make the string end in
		// _1_9.
		return uuid + "_" + major + "_" + minor;
	}

	/**
	 * Estimated distance in metres (log-distance path loss, exponent 2): the measured power is the
	 * rssi at 1 m, and every 20 dB below it is ten times as far.
	 */
	public double getAccuracy(int rssi) {
		// With power -59, an rssi of -59 gives 10^0 = 1 m and an rssi of -79 gives 10^1 = 10 m. A
		// signal louder than the measured power gives less than 1 m.
		return Math.pow(10, (power - rssi) / 20.0);
	}

	public String getId() {
		return id;
	}

	public String getBuilding() {
		return building;
	}

	public int getFloornumber() {
		return floornumber;
	}

	/**
	 * Lower case, with dashes: the form the data stores.
	 */
	public String getUuid() {
		return uuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public int getStatus() {
		return status;
	}

	public void setPosition(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
