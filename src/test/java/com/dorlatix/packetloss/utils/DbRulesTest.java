/*
 * Checks the three local tables under Robolectric, using the application context for each. It
 * covers lost places filtered by tag and record type with the newest first, the seven-day window
 * for phone places, and tag rows by address and owner number, with a cap per owner.
 */
package com.dorlatix.packetloss.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorlatix.packetloss.entity.Device;
import com.dorlatix.packetloss.entity.PointLocation;
import com.dorlatix.packetloss.entity.UserLocation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local tables the jobs rest on: tags by address and owner, lost places by tag and record type
 * (newest first), and the phone's places of the last 7 days.
 */
@RunWith(RobolectricTestRunner.class)
public class DbRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void lostPlacesAreOneTagsOfOneTypeNewestFirst() {
		LocationDBUtils db = new LocationDBUtils(context);
		// AA has two type-0 rows, a1 with time "1" and a2 with time "4", plus one type-1 track;
		// BB's row must never show up under AA.
		db.insert(new PointLocation("AA", "a1", 30.1, 120.1, "1", 0));
		db.insert(new PointLocation("BB", "b", 32, 122, "2", 0));
		db.insert(new PointLocation("AA", "track", 33, 123, "3", 1));
		db.insert(new PointLocation("AA", "a2", 31.2, 121.2, "4", 0));

		List<PointLocation> lost = db.queryForAddress("AA", 0);
		assertEquals(2, lost.size());
		assertEquals("a2", lost.get(0).getLostAddress());
		assertEquals(31.2, lost.get(0).getLostLatitude(), 1e-9);
		// The second row is the older a1, at longitude 120.1.
		assertEquals(120.1, lost.get(1).getLostLongitude(), 1e-9);
		assertTrue(db.queryForAddress("CC", 0).isEmpty());

		// a new track replaces only this tag's track; unbinding drops only its lost places
		assertTrue(db.delete("AA", 1));
		assertTrue(db.queryForAddress("AA", 1).isEmpty());
		assertEquals(2, db.queryForAddress("AA", 0).size());
		// Deleting AA's type 0 rows must leave BB's lost place in place.
		db.delete("AA", 0);
		assertEquals(1, db.queryForAddress("BB", 0).size());
	}

	@Test
	public void phonePlacesKeepTheSevenDaysBeforeTheNewest() {
		UserLocationDBUtils db = new UserLocationDBUtils(context);
		// The newest row is 30 days old and the others are 6 and 8 days older, so keeping p6 and
		// p0 shows the window is measured from the newest row, not from now.
		long day = 24 * 3600 * 1000L, newest = System.currentTimeMillis() - 30 * day;
		for (long age : new long[] { 8, 6, 0 }) {
			db.insert(new UserLocation("p" + age, 30, 120, String.valueOf(newest - age * day), 1));
		}
		db.deleteBy7Day();
		Set<String> kept = new HashSet<String>();
		for (UserLocation place : db.queryAll()) {
			// Keys on address and time type, so any change to either fails the check.
			kept.add(place.getUserAddress() + "/" + place.getTimeType());
		}
		assertEquals(new HashSet<String>(Arrays.asList("p6/1", "p0/1")), kept);
	}

	@Test
	public void tagsAreFoundByAddressAndOwnerAndAtMostSixAreKept() {
		DeviceDBUtils db = new DeviceDBUtils(context);
		assertTrue(db.insert(new Device("AA", "AtBag", "13900000001", true, false)));
		db.insert(new Device("BB", "AtBag", "13900000002", false, false));
		Device a = db.queryHas("AA");
		assertEquals("13900000001", a.getDeviceBindUserNum());
		assertTrue(a.isDeviceBindStatus());
		assertNull(db.queryHas("CC"));
		assertEquals(1, db.queryForNumber("13900000002").size());
		assertEquals("BB", db.queryForNumber("13900000002").get(0).getDeviceAddress());

		assertTrue(db.delete("AA"));
		assertNull(db.queryHas("AA"));
		// BB already belongs to this number, so five more makes six; the seventh insert returns
		// false and the count stays at 6.
		for (int i = 0; i < 5; i++) {
			assertTrue(db.insert(new Device("C" + i, "AtBag", "13900000002", true, false)));
		}
		assertFalse(db.insert(new Device("DD", "AtBag", "13900000002", true, false)));
		assertEquals(6, db.queryForNumber("13900000002").size());
	}
}
