/*
 * Provides the tests' fixtures: demo data copies reached through file: URLs, demo iBeacon
 * advertisements fed straight into the registered LE scan callbacks, and GPS fixes pushed through
 * Robolectric's LocationManager. await is the single wait. It idles the main looper, checks its
 * condition and sleeps 10 ms between tries, and it fails the test after 30 s.
 */
package com.mirivex.indoor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowBluetoothDevice;
import java.util.concurrent.Callable;

/**
 * Shared by the tests and the example: a fresh copy of the demo Links data, and a wait that runs
 * the main looper while AsyncTask work finishes on its own thread.
 */
public class TestSupport {
	public static final String USER = "demo.space";
	public static final String PASSWORD = "secret";

	/*
	 * Each call gives a URL of its own, so every test starts from the demo data as shipped.
	 */
	public static String demoUrl() throws Exception {
		// deleteOnExit removes the copy when the JVM ends. REPLACE_EXISTING is needed because
		// createTempFile has already made the file.
		File copy = File.createTempFile("links", ".json");
		copy.deleteOnExit();
		Files.copy(new File("stubs/demo-links.json").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// LocationTest strips the five characters of "file:" to edit the copy in place.
		return "file:" + copy.getAbsolutePath();
	}

	/*
	 * An advertisement as a demo beacon sends it: flags, then Apple's iBeacon data
	 */
	public static byte[] advertisement(int minor) {
		byte[] record = new byte[30];
		// The iBeacon prefix starts at index 5. The UUID fills indexes 9 to 24, major 25 and 26,
		// minor 27 and 28, and power 29, which ends the 30-byte record.
		byte[] head = {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
		System.arraycopy(head, 0, record, 0, head.length);
		long[] uuid = {0xe2c56db5dffb48d2L, 0xb060d0f5a71096e0L};
		for (int i = 0; i < 16; i++)
			record[9 + i] = (byte) (uuid[i / 8] >>> (56 - 8 * (i % 8)));
		// Major is 1. Minor keeps only its low byte, so values above 255 wrap; values from 128 to
		// 255 still read back whole, because IBeacon masks with 0xFF.
		record[26] = 1;
		record[28] = (byte) minor;
		record[29] = -59;
		return record;
	}

	/*
	 * Hands a demo beacon's advertisement to every LE scan running on the default adapter
	 */
	public static void hear(String address, int rssi, int minor) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		// Iterating over a copy keeps the loop valid even if a callback starts or stops a scan
		// during onLeScan.
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
			cb.onLeScan(device, rssi, advertisement(minor));
	}

	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// Idling first runs what background work has posted to the main looper, so the
			// condition sees its effects.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/*
	 * A callback's result: its list, or the exception it failed with
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> list(Object o) {
		// A failed callback's Exception becomes an AssertionError carrying it, so the test fails
		// with that cause instead of a ClassCastException.
		if (o instanceof Exception)
			throw new AssertionError(o);
		return (List<T>) o;
	}

	/*
	 * A GPS position, as Robolectric's LocationManager hands it to its listeners
	 */
	public static void moveTo(Application app, double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		// Android drops a location that comes sooner than the listener's interval after the last
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}
}
