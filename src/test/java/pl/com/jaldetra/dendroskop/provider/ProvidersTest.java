/*
 * Checks the area and evaluation content providers through a ContentResolver, against an Engine
 * the fixture fills. The Engine holds one area with an SO and an SW measurement and an SW age,
 * plus a second, empty area. The area test queries with a LIKE filter, deletes, and checks that
 * the area's measurements go with it. The evaluation test reads species rows for an address passed
 * as the only selection argument.
 */
package pl.com.jaldetra.dendroskop.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static pl.com.jaldetra.dendroskop.Fixture.*;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.com.jaldetra.dendroskop.Engine;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		freshEngine();
		resolver = app().getContentResolver();
		// A1 gets measurements SO1 and SW1 and an age of 80 for SW1; A3 gets none.
		long a = area(A1);
		measurement(a, 1, SO, "SO1", 4, 20, 40, 0);
		measurement(a, 1, SW, "SW1", 8, 25, 160, 0);
		age(a, "SW1", 80);
		area(A3);
	}

	@Test
	public void areaProviderQueriesAndDeletes() {
		Uri areas = Uri.parse(DendroContract.Area.URL);
		try (Cursor c = resolver.query(areas, new String[] { DendroContract.Area.ADDRESS }, "address LIKE ?",
				new String[] { "12-%" }, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(A1, c.getString(0));
		}
		// Deleting A1 leaves only A3, and A1's measurement rows are gone too, counted straight
		// from the database.
		assertEquals(1, resolver.delete(areas, "address = ?", new String[] { A1 }));
		assertEquals(1, Engine.getAreasCount());
		try (Cursor c = Engine.getDatabase().getDb().rawQuery("SELECT COUNT(*) FROM measurements", null)) {
			c.moveToFirst();
			assertEquals(0, c.getInt(0));
		}
	}

	@Test
	public void evaluationProviderGivesSpeciesOfTheAddress() {
		Uri evaluations = Uri.parse(DendroContract.Evaluation.URL);
		String[] projection = { DendroContract.Evaluation.CAPTION, DendroContract.Evaluation.SP_AGE,
				DendroContract.Evaluation.PART, DendroContract.Evaluation.THICKNESS, DendroContract.Evaluation.BONITATION };
		// The address goes in selectionArgs with a null selection; it yields one row each for SW
		// and SO.
		try (Cursor c = resolver.query(evaluations, projection, null, new String[] { "12-34" }, null)) {
			assertEquals(2, c.getCount());
			c.moveToFirst(); // the larger share first
			assertEquals("SW", c.getString(0));
			assertEquals("80", c.getString(1));
			assertEquals("8", c.getString(2));
			assertEquals("160", c.getString(3));
			assertEquals("I", c.getString(4));
		}
		// An address with no match gives a null cursor rather than an empty one.
		assertNull(resolver.query(evaluations, projection, null, new String[] { "99-" }, null));
		try (Cursor c = resolver.query(evaluations, null, null, new String[] { "12-34" }, null)) { // all columns
			assertEquals(7, c.getColumnCount());
			c.moveToFirst();
			assertEquals("SW", c.getString(c.getColumnIndex(DendroContract.Evaluation.CAPTION)));
		}
	}
}
