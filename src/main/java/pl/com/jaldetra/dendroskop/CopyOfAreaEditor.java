/*
 * Lets the user add or edit a forest area address as a chain of selections, each limiting the
 * choices of the next: RDLP, superintendence, precinct, forestry and section, plus free-text
 * section and allotment fields. onCreate takes the starting address from the intent in edit mode
 * or from Engine.getLastAddress in add mode. It fills the fields top-down and calls
 * comboBoxChanged after each, so the next list is loaded before that field's value is set. The
 * initialized flag keeps listener callbacks from reloading lists during this setup. save validates
 * the address, hands it to Engine.addArea or Engine.saveArea, and either returns the address
 * string with RESULT_OK or shows an alert.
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
import pl.com.jaldetra.dendroskop.widget.ComboBox;

public class CopyOfAreaEditor extends Activity implements ComboBox.OnItemSelectedListener {


	/**
	 * Tryb dodawania
	 */
	public static final int MODE_ADD = 1;
	/**
	 * Tryb edycji
	 */
	public static final int MODE_EDIT = 2;

	/**
	 * Klucz dla adresu (parametr i stan)
	 */
	public static final String PARAM_ADDRESS = "ADDRESS";
	/**
	 * Klucz dla trybu (parametr i stan)
	 */
	public static final String PARAM_MODE = "MODE";

	// combos
	private ComboBox cbRdlp; // Regionalna dyrekcja lasów państwowych
	private ComboBox cbSuperintendence; // Nadlesnictwo
	private ComboBox cbPrecinct; // Obreb
	private ComboBox cbForestry; // Lesnictwo
	private ComboBox cbSection1; // Oddzial
	private EditText cbSection2; // Oddzial cd.

	// edittext fields
	private EditText etAllotment1; // Wydzielenie
	private EditText etAllotment2; // Wydzielenie cd.

	/**
	 * Read from PARAM_MODE in the intent or saved state. It picks the title, whether the allotment
	 * fields are prefilled, and whether save adds or replaces.
	 */
	private int mode = MODE_ADD; // tryb

	/**
	 * Set at the end of onCreate, and until then onItemSelected ignores selections. If onCreate
	 * throws, it stays false and selections never cascade.
	 */
	boolean initialized = false;
	/**
	 * In edit mode this is the address being replaced, passed to Engine.saveArea; in add mode it
	 * is only the argument to Engine.getLastAddress.
	 */
	private Address original = null; // oryginalny adres

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.area_add);

		try {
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

			// Fields are filled from the intent only on a fresh start; after recreation
			// onRestoreInstanceState restores them instead.
			if (savedInstanceState == null) {
				Bundle bundle = getIntent().getExtras();

				if (bundle != null) {
					mode = bundle.getInt(PARAM_MODE, MODE_ADD);
					String address = bundle.getString(PARAM_ADDRESS);
					if (address != null) {
						original = new Address(address);
					}
				}
				Address address = null;
				if (mode == MODE_ADD) {
					address = Engine.getLastAddress(original != null ? original.address : null);
				}
				else
					address = original;

				if (address != null) {
					// A null address requests the top-level list, the segment at offset 0 with
					// length 2.
					java.util.List<String> rdlpValues = Engine.getAddressSegment(null, 0, 2);
					cbRdlp.setValues(rdlpValues, address.rdlp);
					comboBoxChanged(cbRdlp);

					cbSuperintendence.setText(address.superintendence);
					comboBoxChanged(cbSuperintendence);

					cbPrecinct.setText(address.precinct);
					comboBoxChanged(cbPrecinct);

					cbForestry.setText(address.forestry);
					comboBoxChanged(cbForestry);

					// Spaces are stripped from section1, and a section2 of two spaces counts as
					// empty and leaves its field blank.
					cbSection1.setText(address.section1.replaceAll(" *", ""));
					comboBoxChanged(cbSection1);

					if (!address.section2.equals("  "))
						cbSection2.setText(address.section2);

					if (mode != MODE_ADD) {
						etAllotment1.setText(address.allotment1);
						etAllotment2.setText(address.allotment2);
					}

				}

				// A new area always starts with an empty allotment and "00" as its continuation,
				// overriding any copied address. The cursor then goes to the end of the
				// continuation.
				if (mode == MODE_ADD) {
					etAllotment1.setText("");
					etAllotment2.setText("00");
				}
				etAllotment2.setSelection(etAllotment2.getText().length());
			}
			initialized = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		if (state != null) {
			// onSaveInstanceState always writes PARAM_MODE, but writes PARAM_ADDRESS only when
			// original was set.
			mode = state.getInt(PARAM_MODE);
			String address = state.getString(PARAM_ADDRESS);
			if (address != null) {
				original = new Address(address);
			}
			cbRdlp.setText(state.getString(Address.Field.RDLP.toString()));
			cbSuperintendence.setText(state.getString(Address.Field.SUPERINTENDENCE.toString()));
			cbPrecinct.setText(state.getString(Address.Field.PRECINCT.toString()));
			cbForestry.setText(state.getString(Address.Field.FORESTRY.toString()));
			cbSection1.setText(state.getString(Address.Field.SECTION1.toString()));
			cbSection2.setText(state.getString(Address.Field.SECTION2.toString()));
			etAllotment1.setText(state.getString(Address.Field.ALLOTMENT1.toString()));
			etAllotment2.setText(state.getString(Address.Field.ALLOTMENT2.toString()));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(PARAM_MODE, mode);
		if (original != null) {
			outState.putString(PARAM_ADDRESS, original.address);
		}
		outState.putString(Address.Field.RDLP.toString(), cbRdlp.getText());
		outState.putString(Address.Field.SUPERINTENDENCE.toString(), cbSuperintendence.getText());
		outState.putString(Address.Field.PRECINCT.toString(), cbPrecinct.getText());
		outState.putString(Address.Field.FORESTRY.toString(), cbForestry.getText());
		outState.putString(Address.Field.SECTION1.toString(), cbSection1.getText());
		outState.putString(Address.Field.SECTION2.toString(), cbSection2.getText().toString());
		outState.putString(Address.Field.ALLOTMENT1.toString(), etAllotment1.getText().toString());
		outState.putString(Address.Field.ALLOTMENT2.toString(), etAllotment2.getText().toString());
	}

	@Override
	protected void onResume() {
		// Set on every resume from mode, which onRestoreInstanceState may have changed after
		// onCreate.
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
		if (item.getItemId() == R.id.action_save) {
			save();
		} else if (item.getItemId() == R.id.action_cancel) {
			finish();
		}
		return true;
	}

	/**
	 * Builds the address straight from the current field texts; validation, saving and the
	 * cascading lookups all use it.
	 */
	private Address getAdress() {
		return new Address(cbRdlp.getText(), cbSuperintendence.getText(), cbPrecinct.getText(),
				cbForestry.getText(), cbSection1.getText(), cbSection2.getText().toString(), etAllotment1.getText()
						.toString(), etAllotment2.getText().toString());
	}

	private void save() {
		Address adress = getAdress();
		Resources resources = getResources();

		String title = null;
		String message = null;

		if (!adress.isCorrect()) {
			title = resources.getString(R.string.addressadd_field_title);
			Address.Field field = adress.getIncompleteField();
			// An incomplete allotment gets its own message. Any other incomplete field is named
			// together with its maximum length, e.g. SECTION1 reports 4 characters.
			if (field == Address.Field.ALLOTMENT1 || field == Address.Field.ALLOTMENT2) {
				message = resources.getString(R.string.addressadd_allotment_message);
			} else {
				int fieldNameId = 0;
				int maxLength = 0;

				switch (field) {
				case RDLP:
					fieldNameId = R.string.rdlp;
					maxLength = 2;
					break;
				case SUPERINTENDENCE:
					fieldNameId = R.string.superintendence;
					maxLength = 2;
					break;
				case PRECINCT:
					fieldNameId = R.string.precinct;
					maxLength = 1;
					break;
				case FORESTRY:
					fieldNameId = R.string.forestry;
					maxLength = 2;
					break;
				case SECTION1:
					fieldNameId = R.string.section;
					maxLength = 4;
					break;
				case SECTION2:
					fieldNameId = R.string.section;
					maxLength = 2;
					break;
				}

				if (fieldNameId != 0)
					message = String.format(resources.getString(R.string.addressadd_field_message),
							resources.getString(fieldNameId), maxLength);
			}
		} else {
			int result = 0;
			// jeśli dodanie
			if (mode == MODE_ADD) {
				result = Engine.addArea(adress);
			} else {
				result = Engine.saveArea(original, adress);
			}
			// -1 shows the save-error message and -2 the area-exists message; any other result
			// counts as success.
			if (result == -1) {
				title = resources.getString(R.string.problem);
				message = resources.getString(R.string.save_error);
			} else if (result == -2) {
				title = resources.getString(R.string.problem);
				message = resources.getString(R.string.area_exists);
			}
		}
		// A non-null message keeps the editor open behind an OK alert. Otherwise the address
		// string goes back to the caller under PARAM_ADDRESS.
		if (message != null) {
			Alert.okAlert(CopyOfAreaEditor.this, title, // Title
					message, // Message
					null); // Click listener
		} else {

			Intent intent = new Intent();
			intent.putExtra(PARAM_ADDRESS, adress.address);
			setResult(RESULT_OK, intent);
			finish();

		}
	}

	/**
	 * Reloads the list one level below source and empties every deeper list, so a changed parent
	 * never leaves stale choices below it. The offset/length pairs 0/2, 3/2, 6/1, 8/2 and 11/4
	 * leave one character between segments: 0+2+1 = 3, 3+2+1 = 6, 6+1+1 = 8, 8+2+1 = 11.
	 */
	private void comboBoxChanged(ComboBox source) {
		String address = getAdress().address;
		if (source == cbRdlp) {
			cbSuperintendence.setValues(Engine.getAddressSegment(address, 3, 2), "");
			cbPrecinct.setValues(new String[] {}, "");
			cbForestry.setValues(new String[] {}, "");
			cbSection1.setValues(new String[] {}, "");
		} else if (source == cbSuperintendence) {
			cbPrecinct.setValues(Engine.getAddressSegment(address, 6, 1), "");
			cbForestry.setValues(new String[] {}, "");
			cbSection1.setValues(new String[] {}, "");
		} else if (source == cbPrecinct) {
			cbForestry.setValues(Engine.getAddressSegment(address, 8, 2), "");
			cbSection1.setValues(new String[] {}, "");
		} else if (source == cbForestry) {
			cbSection1.setValues(Engine.getAddressSegment(address, 11, 4), "");
		}
	}

	@Override
	public void onItemSelected(ComboBox source, String value) {
		if (initialized)
			comboBoxChanged(source);
	}

	/**
	 * Keeps only the digits, e.g. "12a" gives "12".
	 */
	public String getDigitsFromString(String text) {
		 return text.replaceAll("\\D+","");
	}
	
	/**
	 * Removes only the digits, so other characters remain: "1-2b" gives "-b".
	 */
	public String getLettersFromString(String text) {
		return text.replaceAll("[0-9]","");
	}
	
	
}
