/*
 * Lets the user add or edit an area address made of the levels rdlp, superintendence, precinct,
 * forestry, two section parts and two allotment parts. Mode and the starting address come from the
 * launching intent, or from the saved state bundle when the activity is recreated. Choosing a
 * value in one combo box reloads the value list of the next level from Engine, using the address
 * built from the current texts, so levels are filled top-down. Saving checks the Address and
 * writes it with Engine.addArea or Engine.saveArea. On success it returns the new address string
 * as the activity result.
 */
package pl.com.jaldetra.dendroskop;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import pl.com.jaldetra.dendroskop.entity.Address;
import pl.com.jaldetra.dendroskop.util.ScreenshotUtil;
import pl.com.jaldetra.dendroskop.widget.ComboBox;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class AreaEditor extends Activity implements ComboBox.OnItemSelectedListener {

	public static final String PARAM_MODE = "MODE";
	public static final String PARAM_ADDRESS = "ADDRESS";

	public static final int MODE_ADD = 1;
	public static final int MODE_EDIT = 2;

	private ComboBox cbRdlp;
	private ComboBox cbSuperintendence;
	private ComboBox cbPrecinct;
	private ComboBox cbForestry;
	private ComboBox cbSection1;
	private EditText cbSection2;
	private EditText etAllotment1;
	private EditText etAllotment2;

	/**
	 * Set only after onCreate has filled the fields itself, so onItemSelected does nothing before
	 * then. If onCreate throws, it stays false and selecting a value never reloads the lower
	 * lists.
	 */
	boolean initialized = false;
	private int mode = MODE_ADD;

	/**
	 * Address the caller passed in. In edit mode it supplies the starting values and is the first
	 * argument to Engine.saveArea; it is also kept across recreation through onSaveInstanceState.
	 */
	private Address original = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.area_add);

		try {
			// The returned instance is not used here; the call is made before any of the static
			// Engine calls below.
			Engine.getInstance(getApplicationContext());

			cbRdlp = (ComboBox) findViewById(R.id.areaadd_rdlp);
			cbRdlp.setOnItemSelectedListener(this);

			cbSuperintendence = (ComboBox) findViewById(R.id.areaadd_superintendence);
			cbSuperintendence.setOnItemSelectedListener(this);

			cbPrecinct = (ComboBox) findViewById(R.id.areaadd_precinct);
			cbPrecinct.setOnItemSelectedListener(this);

			cbForestry = (ComboBox) findViewById(R.id.areaadd_forestry);
			cbForestry.setOnItemSelectedListener(this);

			cbSection1 = (ComboBox) findViewById(R.id.areaadd_section1);
			cbSection2 = (EditText) findViewById(R.id.areaadd_section2);

			etAllotment1 = (EditText) findViewById(R.id.areaadd_allotment1);
			etAllotment2 = (EditText) findViewById(R.id.areaadd_allotment2);

			// Only on a fresh start. On recreation, onRestoreInstanceState runs after onCreate and
			// restores mode, original and every field text.
			if (savedInstanceState == null) {
				Bundle bundle = getIntent().getExtras();
				if (bundle != null) {
					mode = bundle.getInt(PARAM_MODE, MODE_ADD);

					String s = bundle.getString(PARAM_ADDRESS);
					if (s != null) original = new Address(s);
				}

				Address a;
				if (mode == MODE_ADD) {
					// In add mode the form is prefilled from Engine.getLastAddress, which is given
					// the caller's address string if there is one. In edit mode the form is
					// prefilled from original itself.
					a = Engine.getLastAddress(original != null ? original.address : null);
				} else a = original;
				
				if (a != null) {
					// Each level is set and then passed to comboBoxChanged, which loads the next
					// level's value list before that level's text is set. Reordering these steps
					// would load a level's list from an address that is missing its parent.
					cbRdlp.setValues(Engine.getAddressSegment(null, 0, 2),
							a.rdlp);
					comboBoxChanged(cbRdlp);

					cbSuperintendence.setText(a.superintendence);
					comboBoxChanged(cbSuperintendence);

					cbPrecinct.setText(a.precinct);
					comboBoxChanged(cbPrecinct);

					cbForestry.setText(a.forestry);
					comboBoxChanged(cbForestry);

					// The pattern " *" removes every space, so "0 12" becomes "012".
					cbSection1.setText(a.section1.replaceAll(" *", ""));
					comboBoxChanged(cbSection1);

					// A section2 of two spaces counts as empty, and the edit text is left blank.
					if (!a.section2.equals("  ")) cbSection2.setText(a.section2.replaceAll(" *", ""));

					if (mode != MODE_ADD) {
						etAllotment1.setText(a.allotment1);
						etAllotment2.setText(a.allotment2);
					}
				}
				// Whatever address was prefilled, add mode always starts with allotment1 empty and
				// allotment2 set to "00".
				if (mode == MODE_ADD) {
					etAllotment1.setText("");
					etAllotment2.setText("00");
				}

				etAllotment2.setSelection(etAllotment2.getText().length());
			}

			initialized = true;
		} catch (Exception e) {
			// Any failure is only printed. The activity stays open with whatever fields were
			// filled, and initialized stays false.
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			mode = savedInstanceState.getInt(PARAM_MODE);
			String s = savedInstanceState.getString(PARAM_ADDRESS);
			if (s != null) original = new Address(s);
			cbRdlp.setText(savedInstanceState.getString(Address.Field.RDLP.toString()));
			cbSuperintendence.setText(savedInstanceState
					.getString(Address.Field.SUPERINTENDENCE.toString()));
			cbPrecinct.setText(savedInstanceState.getString(Address.Field.PRECINCT
					.toString()));
			cbForestry.setText(savedInstanceState
					.getString(Address.Field.FORESTRY.toString()));
			cbSection1.setText(savedInstanceState
					.getString(Address.Field.SECTION1.toString()));
			cbSection2.setText(savedInstanceState.getString(Address.Field.SECTION2
					.toString()));
			etAllotment1.setText(savedInstanceState.getString(Address.Field.ALLOTMENT1
					.toString()));
			etAllotment2.setText(savedInstanceState.getString(Address.Field.ALLOTMENT2
					.toString()));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(PARAM_MODE, mode);
		if (original != null) outState.putString(PARAM_ADDRESS, original.address);
		outState.putString(Address.Field.RDLP.toString(), cbRdlp.getText());
		outState.putString(Address.Field.SUPERINTENDENCE.toString(),
				cbSuperintendence.getText());
		outState.putString(Address.Field.PRECINCT.toString(), cbPrecinct.getText());
		outState.putString(Address.Field.FORESTRY.toString(), cbForestry.getText());
		outState.putString(Address.Field.SECTION1.toString(), cbSection1.getText());
		outState.putString(Address.Field.SECTION2.toString(), cbSection2.getText().toString());
		outState.putString(Address.Field.ALLOTMENT1.toString(), etAllotment1.getText().toString());
		outState.putString(Address.Field.ALLOTMENT2.toString(), etAllotment2.getText().toString());
	}

	@Override
	protected void onResume() {
		// The title is set on every resume because mode may only be known after
		// onRestoreInstanceState, which runs after onCreate.
		setTitle(mode == MODE_ADD ? R.string.areaeditor_add : R.string.areaeditor_edit);
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.area_add, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save) save();
		else if (item.getItemId() == R.id.action_cancel) finish();
		return true;
	}

	/**
	 * Builds an Address from the current texts. It serves both as the value to save and as the
	 * prefix that comboBoxChanged uses for segment lookups.
	 */
	private Address getAdress() {
		return new Address(cbRdlp.getText(), cbSuperintendence.getText(),
				cbPrecinct.getText(), cbForestry.getText(),
				cbSection1.getText(), cbSection2.getText().toString(), 
				etAllotment1.getText().toString(), etAllotment2.getText().toString());
	}

	private void save() {
		Address address = getAdress();
		Resources r = getResources();

		String message = null;
		String title = null;

		// When the address is incomplete, a message names the incomplete field. For a valid
		// address, Engine's result -1 means a save error and -2 means the area already exists. Any
		// message shows an alert and keeps the editor open.
		if (!address.isCorrect()) {
			title = r.getString(R.string.addressadd_field_title);

			switch(address.getIncompleteField()) {
			case ALLOTMENT1:
			case ALLOTMENT2:
				message = r.getString(R.string.addressadd_allotment_message);
				break;
			default:
				// length is the number of characters the field expects, formatted into the
				// message. For example, PRECINCT gives the precinct label and 1.
				int length = 0;

				int field = 0;
				switch(address.getIncompleteField()) {
				case RDLP:
					field = R.string.rdlp;
					length = 2;
					break;
				case SUPERINTENDENCE:
					field = R.string.superintendence;
					length = 2;
					break;
				case PRECINCT:
					field = R.string.precinct;
					length = 1;
					break;
				case FORESTRY:
					field = R.string.forestry;
					length = 2;
					break;
				case SECTION1:
					field = R.string.section;
					length = 4;
					break;
				case SECTION2:
					field = R.string.section;
					length = 2;
					break;
				}

				if (field != 0) {
					message = r.getString(R.string.addressadd_field_message);
					message = String.format(message, r.getString(field), length);
				}
			}
		} else {
			int ret;
			if (mode == MODE_ADD) ret = Engine.addArea(address);
			else ret = Engine.saveArea(original, address);

			if (ret == -1) {
				title = r.getString(R.string.problem);
				message = r.getString(R.string.save_error);	
			} else if (ret == -2) {
				title = r.getString(R.string.problem);
				message = r.getString(R.string.area_exists);
			}
		}

		if (message != null) Alert.okAlert(this, title, message, null);
		else {
			// Only when a non-empty original address existed is the screenshot folder for the old
			// address passed to ScreenshotUtil.changeAreaFolderName with the new address.
			if (original != null && !StringUtils.isNullOrEmpty(original.address))
				ScreenshotUtil.changeAreaFolderName(original.address, address.address, Engine.getScreenshootsPath(this));
			Intent intent = new Intent();
			// The key has the same value as PARAM_ADDRESS.
			intent.putExtra("ADDRESS", address.address);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Each level sits at a fixed offset in the address string, with one separator character
	 * between levels: rdlp at 0 (2 chars), superintendence at 3 (2), precinct at 6 (1), forestry
	 * at 8 (2) and section1 at 11 (4). A change reloads the next level and empties every level
	 * below it with an empty selection. A change in cbSection1 alters nothing.
	 */
	private void comboBoxChanged(ComboBox comboBox) {
		String stAddr = getAdress().address;
		if (comboBox == cbRdlp) {
			cbSuperintendence.setValues(Engine.getAddressSegment(stAddr, 3, 2), "");
			cbPrecinct.setValues(new String[0], "");
			cbForestry.setValues(new String[0], "");
			cbSection1.setValues(new String[0], "");
		} else if (comboBox == cbSuperintendence) {
			cbPrecinct.setValues(Engine.getAddressSegment(stAddr, 6, 1), "");
			cbForestry.setValues(new String[0], "");
			cbSection1.setValues(new String[0], "");
		} else if (comboBox == cbPrecinct) {
			cbForestry.setValues(Engine.getAddressSegment(stAddr, 8, 2), "");
			cbSection1.setValues(new String[0], "");
		} else if (comboBox == cbForestry) {
			cbSection1.setValues(Engine.getAddressSegment(stAddr, 11, 4), "");
		}
	}

	@Override
	public void onItemSelected(ComboBox cb, String value) {
		if (initialized) comboBoxChanged(cb); 
	}
}
