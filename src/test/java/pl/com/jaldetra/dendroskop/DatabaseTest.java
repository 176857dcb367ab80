package pl.com.jaldetra.dendroskop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.com.jaldetra.dendroskop.Fixture.*;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.com.jaldetra.dendroskop.entity.Area;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	@Before
	public void setUp() throws Exception {
		freshEngine();
	}

	/** MainActivity.onStart's steps for a registered user: copy the old database once, then reinitialise. */
	@Test
	public void oldDatabaseIsCopiedOnce() throws Exception {
		File old = new File(Environment.getExternalStorageDirectory(), "dendroskop/dendroskop.db");
		old.getParentFile().mkdirs();
		try (InputStream in = app().getAssets().open("db/dendroskop.db")) {
			Files.copy(in, old.toPath());
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(old.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues v = new ContentValues();
		v.put("address", A3);
		db.insert("areas", null, v);
		db.close();

		assertTrue(Database.shouldTryToCopyOldDatabase());
		assertTrue(Database.copyOldDatabase(app()));
		Engine.reinitialize(app());
		assertEquals(A3, Engine.getAreas("").get(0).address.address);

		area(A1); // entered since: a later start must not copy again
		assertFalse(Database.shouldTryToCopyOldDatabase());
		assertEquals(2, Engine.getAreasCount());
	}

	@Test
	public void meanThicknessIsNotAnIntegerDivision() {
		long a = area(A1);
		measurement(a, 1, SO, "SO1", 4, 20, 45, 0);
		measurement(a, 2, SO, "SO1", 1, 20, 0, 0);
		assertEquals(23f, Engine.getAreas("").get(0).thickness, 0f); // 45 / 2 = 22.5
	}

	/** A removed area's id is not given again, so its ages do not come back on a new area. */
	@Test
	public void aNewAreaGetsNoAgesOfARemovedOne() {
		area(A1);
		long removed = area(A2);
		Engine.addSpeciesAgesToArea(A2, new HashMap<String, Integer>(Collections.singletonMap("SO", 60)));
		Engine.removeAreas(new long[] { removed });
		area(A3);
		assertFalse(Engine.getSpeciesAges(Engine.getAreas(A3).get(0)));
	}

	/** Removals close up the ordinals of their own area, and the positions move with their measurements. */
	@Test
	public void removalsCloseUpOrdinalsWithTheirPositions() {
		long a = area(A1);
		measurement(area(A2), 1, SO, "SO1", 1, 20, 10, 0);
		for (int i = 1; i <= 4; i++) {
			measurement(a, i, SO, "SO1", i, 20, 10 * i, 0);
			Engine.getDatabase().getDb().execSQL("INSERT INTO measurement_locations (area_id, ordinal, latitude, longitude)"
					+ " VALUES (?,?,?,?)", new Object[] { a, i, 50 + i, 20 });
		}
		Engine.removeMeasurement(a, 1);
		assertEquals(52, Engine.getDatabase().getPosition((int) a, 1)[0], 0);
		Area area = Engine.getDatabase().getArea(a);
		Engine.removeMeasureItem(a, Engine.getMeasurements(area).getItem("SO1", 1)); // the only item of its measurement
		assertEquals(30, Engine.getMeasurements(area).getItem("SO1", 1).thickness);
		assertEquals(40, Engine.getMeasurements(area).getItem("SO1", 2).thickness);
		assertEquals(53, Engine.getDatabase().getPosition((int) a, 1)[0], 0);
	}

	/** An area is found in its list; a short address, as another app may send it, is kept; sections show six wide. */
	@Test
	public void areasAreFoundAndShownByTheirAddresses() {
		long a = area(A1);
		area("12-3");
		List<Area> areas = Engine.getAreas("");
		assertTrue(areas.contains(Engine.getDatabase().getArea(a)));
		assertEquals("12-3", areas.get(0).address.address);
		assertEquals("12-34-5-67-0123  -0012-00", areas.get(1).address.address_);
	}

	/** The test-data filler takes as many species as the table holds. */
	@Test
	public void fillerRunsWithFewerSpeciesThanItPicks() throws Exception {
		SQLiteDatabase db = Engine.getDatabase().getDb();
		db.execSQL("DELETE FROM species WHERE _id<>?", new Object[] { SO });
		new DatabaseFiller().fillDatabase(app());
		for (int i = 0; i < 600 && DatabaseUtils.queryNumEntries(db, "species_ages") < 500; i++)
			Thread.sleep(100); // one age row per area, the last row of each
		assertEquals(500, DatabaseUtils.queryNumEntries(db, "species_ages"));
	}
}
