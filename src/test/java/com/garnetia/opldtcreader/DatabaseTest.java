/*
 * Tests DtcDbAccess's lookups against the database the app ships as an asset, through the same
 * singleton the app uses. Before each test the singleton's private static instance is cleared by
 * reflection, and a fresh one is built for the current Robolectric application and opened. After
 * the test it is closed and cleared again. One test opens ModulesDbHelper directly to check the
 * schema version the upgrade leaves.
 */
package com.garnetia.opldtcreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The queries on the asset database, as SQLiteAssetHelper copies it and the 1->2 upgrade leaves it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private DtcDbAccess db;

	@Before
	public void open() throws Exception {
		forgetInstance(); // the singleton would keep the previous test's application
		db = DtcDbAccess.getInstance(RuntimeEnvironment.getApplication());
		db.open();
	}

	@After
	public void close() throws Exception {
		db.close();
		forgetInstance();
	}

	/**
	 * Field.set with a null receiver writes the static field, so the next getInstance builds a new
	 * object.
	 */
	private static void forgetInstance() throws Exception {
		Field instance = DtcDbAccess.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void brandsAreThoseWithModels() {
		List<String> brands = db.getBrands();
		// The size check alongside the set comparison catches duplicate brand names, which the set
		// would hide.
		assertEquals(3, brands.size());
		assertEquals(new HashSet<>(Arrays.asList("Opel", "Chevrolet", "GM")), new HashSet<>(brands));
	}

	@Test
	public void aBrandsModelsComeSortedByName() {
		assertEquals(Arrays.asList("Astra-H", "Astra-J", "Insignia", "Vectra-C", "Zafira-B", "Zafira-C"),
				db.getModels("Opel"));
	}

	@Test
	public void aModelsModulesAreTheUpgradesAddressesAndTypes() {
		Map<Integer, Integer> expected = new HashMap<>();
		// Keys are module addresses, values their types. The pairs 0x7E8/1 and 0x641/7 are the
		// ones ModuleRulesTest hands to ModuleFactory.
		expected.put(0x7E8, 1);
		expected.put(0x7EA, 2);
		expected.put(0x641, 7);
		expected.put(0x643, 4);
		ModuleInfo insignia = db.getModuleInfo("Opel", "Insignia");
		assertEquals(expected, insignia.getModules());
		assertEquals("GM", insignia.getManufacturer());
	}

	@Test
	public void aVinIsDecodedWithItsModelYear() {
		// The tenth character, B here and C in the next test, is the model-year position of the
		// VIN standard.
		DtcDbAccess.VehicleInfo car = db.getVehicleData("W0LGT6E18B1234567");
		assertEquals("Opel", car.brand);
		assertEquals("GM", car.diagnostic);
		Map<String, String> params = params(car);
		assertEquals("Insignia", params.get("model"));
		assertEquals("2.0 CDTI", params.get("engine"));
		assertEquals("2011", params.get("modelyear"));
	}

	@Test
	public void aVinWithoutPatternIsMatchedByItsWmi() {
		DtcDbAccess.VehicleInfo car = db.getVehicleData("1GCXXXXXXC1234567");
		assertEquals("Chevrolet", car.brand);
		// A match by WMI alone gives a brand but no diagnostic type, and no parameter except the
		// model year.
		assertNull(car.diagnostic);
		Map<String, String> params = params(car);
		assertEquals(1, params.size());
		assertEquals("2012", params.get("modelyear"));
	}

	private static Map<String, String> params(DtcDbAccess.VehicleInfo car) {
		Map<String, String> params = new HashMap<>();
		for (DtcDbAccess.VehicleInfo.ParamInfo param : car.params) {
			params.put(param.paramName, param.paramValue);
		}
		return params;
	}

	@Test
	public void aFailureTypeComesWithItsCategory() {
		DtcDbAccess.DtcInfo info = db.getDtcInfo(1, "13");
		assertEquals("dtcCatElectrical", info.getCategoryResource());
		assertEquals("General Electrical Failures", info.getCategoryName());
		assertEquals("dtcType13", info.getResource());
		assertEquals("Circuit Open", info.getTypeDesc());
		// A failure type the table lacks gives null rather than an empty record.
		assertNull(db.getDtcInfo(1, "FF"));
	}

	@Test
	public void theUpgradeToVersionTwoRunsOnlyItsOwnScripts() {
		SQLiteDatabase sql = new ModulesDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// getReadableDatabase runs any pending upgrade first, so the version read here is the one
		// the upgrade leaves.
		assertEquals(2, sql.getVersion());
		// modulesParams comes with the scripts for 2->3.
		assertEquals(0, DatabaseUtils.queryNumEntries(sql, "sqlite_master", "name = ?", new String[]{"modulesParams"}));
		sql.close();
	}

	@Test
	public void everyLookupClosesItsCursors() {
		db.getVehicleData("W0LGT6E18B1234567");
		db.getVehicleData("1GCXXXXXXC1234567");
		db.getDtcInfo(1, "FF");
		db.getDtcDescription("Generic", "P0420");
		db.getBrands();
		db.getModels("Opel");
		db.getModuleInfo("Opel", "Insignia");
		// Robolectric's ShadowCloseGuard records warnings for objects reported as not closed; only
		// messages naming a Cursor fail this test.
		for (Throwable open : ShadowCloseGuard.getErrors()) {
			assertFalse(open.getMessage(), open.getMessage().contains("Cursor"));
		}
	}

	@Test
	public void aDtcHasItsGenericDescription() {
		// The description comes back with a trailing newline, and an unknown code gives null.
		assertEquals("Catalyst System Efficiency Below Threshold (Bank 1)\n", db.getDtcDescription("Generic", "P0420"));
		assertNull(db.getDtcDescription("Generic", "P9999"));
	}
}
