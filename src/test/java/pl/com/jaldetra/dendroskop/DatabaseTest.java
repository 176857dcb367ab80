package pl.com.jaldetra.dendroskop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.com.jaldetra.dendroskop.Fixture.*;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
