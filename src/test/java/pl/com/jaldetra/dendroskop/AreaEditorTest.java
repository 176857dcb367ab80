/*
 * Robolectric tests of AreaEditor that drive its widgets and save menu item and then check the
 * alert text, the activity result, the stored areas from Engine and the screenshot folders. They
 * cover adding with a validation error, refusing a duplicate address, editing from the main list
 * with a folder rename, and editing after the activity is recreated.
 */
package pl.com.jaldetra.dendroskop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.jaldetra.dendroskop.Fixture.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.com.jaldetra.dendroskop.widget.ComboBox;

@RunWith(RobolectricTestRunner.class)
public class AreaEditorTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each test starts from the state freshEngine sets up.
		freshEngine();
	}

	private static AreaEditor editor(Intent i) {
		// setup() takes the activity through create, start and resume, so its views can be read.
		return Robolectric.buildActivity(AreaEditor.class, i).setup().get();
	}

	private static ComboBox combo(Activity a, int id) {
		return (ComboBox) a.findViewById(id);
	}

	private static EditText edit(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	@Test
	public void addIncompleteThenCompleteArea() {
		area(A1);
		MainActivity m = main();
		m.findViewById(R.id.main_add).performClick();
		Intent i = next(m);
		// The add button is expected to pass mode 1; the duplicate test passes the same value
		// directly.
		assertEquals(1, i.getIntExtra(AreaEditor.PARAM_MODE, 0));
		AreaEditor e = editor(i);
		// Prefilled from the newest address; the allotment starts empty.
		assertEquals("12", combo(e, R.id.areaadd_rdlp).getText());
		assertEquals("0123", combo(e, R.id.areaadd_section1).getText());
		assertEquals("", edit(e, R.id.areaadd_allotment1).getText().toString());

		combo(e, R.id.areaadd_superintendence).setText("3");
		shadowOf(e).clickMenuItem(R.id.action_save);
		// A field that is too short shows an alert and keeps the editor open.
		assertEquals("The field \"Forest district\" needs 2 characters.", message(alert()));
		assertFalse(e.isFinishing());

		combo(e, R.id.areaadd_superintendence).setText("36");
		edit(e, R.id.areaadd_allotment1).setText("0100");
		shadowOf(e).clickMenuItem(R.id.action_save);
		assertTrue(e.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		// The expected address text is compared literally, including the two spaces.
		String added = "12-36-5-67-0123-  -0100-00";
		assertEquals(added, shadowOf(e).getResultIntent().getStringExtra("ADDRESS"));

		// Feeding the result back to the main activity is what adds the new area to its list. Two
		// rows are expected, with the new area first.
		shadowOf(m).receiveResult(i, Activity.RESULT_OK, shadowOf(e).getResultIntent());
		ListView list = (ListView) m.findViewById(R.id.area_list);
		assertEquals(2, list.getCount());
		assertEquals(added, ((pl.com.jaldetra.dendroskop.entity.Area) list.getItemAtPosition(0)).address.address);
	}

	@Test
	public void duplicateAddressIsRefused() {
		area(A1);
		AreaEditor e = editor(new Intent(app(), AreaEditor.class).putExtra(AreaEditor.PARAM_MODE, 1));
		// The test expects this allotment to give an address that is already stored.
		edit(e, R.id.areaadd_allotment1).setText("0012");
		shadowOf(e).clickMenuItem(R.id.action_save);
		assertEquals(e.getString(R.string.area_exists), message(alert()));
		// A refused save stores nothing, so the count stays at one.
		assertEquals(1, Engine.getAreasCount());
	}

	@Test
	public void editAddressRenamesScreenshotFolder() {
		area(A1);
		MainActivity m = main();
		// The folder name is the address with spaces replaced by underscores, the same form the
		// editor is expected to rename.
		File shots = new File(Engine.getScreenshootsPath(m), A1.replace(' ', '_'));
		assertTrue(shots.mkdirs());
		ListView list = (ListView) m.findViewById(R.id.area_list);
		// populateItems creates the list's child views, so getChildAt(0) is not null.
		shadowOf(list).populateItems();
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		Intent i = next(m);
		assertEquals(AreaEditor.MODE_EDIT, i.getIntExtra(AreaEditor.PARAM_MODE, 0));

		AreaEditor e = editor(i);
		assertEquals("0012", edit(e, R.id.areaadd_allotment1).getText().toString());
		combo(e, R.id.areaadd_forestry).setText("68");
		shadowOf(e).clickMenuItem(R.id.action_save);
		assertTrue(e.isFinishing());
		String edited = "12-34-5-68-0123-  -0012-00";
		assertEquals(edited, Engine.getAreas("").get(0).address.address);
		assertEquals(1, Engine.getAreasCount());
		// The folder under the old address is gone, and a folder under the edited address exists.
		assertFalse(shots.exists());
		assertTrue(new File(Engine.getScreenshootsPath(m), edited.replace(' ', '_')).isDirectory());
	}

	@Test
	public void editAfterRecreationUpdatesTheArea() {
		area(A1);
		File shots = new File(Engine.getScreenshootsPath(app()), A1.replace(' ', '_'));
		assertTrue(shots.mkdirs());
		Intent i = new Intent(app(), AreaEditor.class).putExtra(AreaEditor.PARAM_MODE, AreaEditor.MODE_EDIT)
				.putExtra(AreaEditor.PARAM_ADDRESS, A1);
		// rotated before saving: the editor of each kind is a new instance
		ActivityController<AreaEditor> c = Robolectric.buildActivity(AreaEditor.class, i).setup().recreate();
		combo(c.get(), R.id.areaadd_forestry).setText("68");
		shadowOf(c.get()).clickMenuItem(R.id.action_save);
		String edited = "12-34-5-68-0123-  -0012-00";
		assertEquals(edited, Engine.getAreas("").get(0).address.address);
		assertFalse(shots.exists());

		// The intent is reused with its class switched and its address updated to the edited one,
		// because the stored address has changed.
		ActivityController<CopyOfAreaEditor> copy = Robolectric.buildActivity(CopyOfAreaEditor.class,
				i.setClass(app(), CopyOfAreaEditor.class).putExtra(AreaEditor.PARAM_ADDRESS, edited)).setup().recreate();
		combo(copy.get(), R.id.areaadd_forestry).setText("69");
		shadowOf(copy.get()).clickMenuItem(R.id.action_save);
		assertEquals("12-34-5-69-0123-  -0012-00", Engine.getAreas("").get(0).address.address);
		// Editing replaces the area instead of adding one, so the count stays at one.
		assertEquals(1, Engine.getAreasCount());
	}
}
