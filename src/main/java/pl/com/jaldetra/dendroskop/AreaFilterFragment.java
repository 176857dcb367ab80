/*
 * Builds a partial Address filter from one spinner per address level, from rdlp down to section2.
 * Choosing a value in a spinner refills every spinner below it from
 * Engine.getAddressSegmentWithEmpty, using the address string of the current selections, so
 * choices narrow level by level. The filter survives recreation as an address string and is
 * rebuilt through setFilter. switchFilterVisibility slides the whole view in and out vertically.
 */
package pl.com.jaldetra.dendroskop;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

import pl.com.jaldetra.dendroskop.entity.Address;

public class AreaFilterFragment extends Fragment implements AdapterView.OnItemSelectedListener {

	private static final String ADDRESS = "ADDRESS";

	private Spinner rdlp;
	private Spinner superintendence;
	private Spinner precinct;
	private Spinner forestry;
	private Spinner section1;
	private Spinner section2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.area_filter, null);

		rdlp = (Spinner) v.findViewById(R.id.filter_rdlp);
		// Only rdlp gets the listener here; the other spinners get it at the end of setValues.
		rdlp.setOnItemSelectedListener(this);
		
		superintendence = (Spinner) v.findViewById(R.id.filter_superintendence);
		precinct = (Spinner) v.findViewById(R.id.filter_precinct);
		forestry = (Spinner) v.findViewById(R.id.filter_forestry);
		section1 = (Spinner) v.findViewById(R.id.filter_section1);
		section2 = (Spinner) v.findViewById(R.id.filter_section2);
		
		if (savedInstanceState != null) {
			setFilter(new Address(savedInstanceState.getString(ADDRESS)));
		} else {
			// At first only the top level gets values. The lower spinners have no adapter until a
			// selection cascades down to them.
			setValues(rdlp, "", 0, 2, null);
		}

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(ADDRESS, getFilter().address);
		super.onSaveInstanceState(outState);
	}

	public boolean isFilterVisible() {
		View view = getView();
		// The filter counts as visible only when it is shown and fully slid in at y 0. After
		// sliding out it stays VISIBLE, so the y check is what tells the two states apart.
		return view != null && view.getVisibility() == View.VISIBLE && view.getY() == 0;
	}

	public void switchFilterVisibility() {
		View view = getView();
		int height = view.getHeight();
		// On the first show, the view is placed one height above its slot before it becomes
		// visible, so it slides from -height down to 0. Each later call toggles between 0 and
		// -height.
		if (view.getVisibility() == View.INVISIBLE) {
			view.setY(-height);
			view.setVisibility(View.VISIBLE);
		}

		int y = (int) view.getY();
		view.animate().y(y < 0 ? 0 : -height);
	}

	/**
	 * The listener is removed while the adapter is cleared and refilled, so those changes do not
	 * start the cascade, and it is put back at the end. If the address is shorter than offset (for
	 * example "12" with offset 3), no list is loaded and an existing adapter stays empty.
	 */
	private void setValues(Spinner spinner, String stAddr, int offset, int length, String selected) {
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
		if (adapter != null) {
			spinner.setOnItemSelectedListener(null);
			adapter.clear();
		}

		if (stAddr.length() >= offset) {
			List<String> list = Engine.getAddressSegmentWithEmpty(stAddr, offset, length);
			if (adapter == null) {
				adapter = new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_spinner_item, list);
				spinner.setAdapter(adapter);
			} else adapter.addAll(list);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}

		if (adapter != null && selected != null)
			spinner.setSelection(adapter.getPosition(selected), false);

		spinner.setOnItemSelectedListener(this);
	}

	public Address getFilter() {
		// The allotments are always empty, so the filter covers whole sections.
		return new Address((String) rdlp.getSelectedItem(),
				(String) superintendence.getSelectedItem(),
				(String) precinct.getSelectedItem(),
				(String) forestry.getSelectedItem(),
				(String) section1.getSelectedItem(),
				(String) section2.getSelectedItem(),
				"", "");
	}
	
	public void setFilter(Address address) {
		// Every lower level's list comes from the given address's own string, so each spinner
		// offers the siblings of the stored value and can then select it.
		String stAddr = (address.address != null ? address.address : "");

		setValues(rdlp, "", 0, 2, address.rdlp);
		setValues(superintendence, stAddr, 3, 2, address.superintendence);
		setValues(precinct, stAddr, 6, 1, address.precinct);
		setValues(forestry, stAddr, 8, 2, address.forestry);
		setValues(section1, stAddr, 11, 4, address.section1);
		setValues(section2, stAddr, 16, 2, address.section2);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
		String addressStr;

		Address address = getFilter();
		addressStr = address.address != null ? address.address : "";

		if (parent == rdlp) {
			setValues(superintendence, addressStr, 3, 2, null);
			setValues(precinct, addressStr, 6, 1, null);
			setValues(forestry, addressStr, 8, 2, null);
			setValues(section1, addressStr, 11, 4, null);
			setValues(section2, addressStr, 16, 2, null);
		} else if (parent == superintendence) {
			setValues(precinct, addressStr, 6, 1, null);
			setValues(forestry, addressStr, 8, 2, null);
			setValues(section1, addressStr, 11, 4, null);
			setValues(section2, addressStr, 16, 2, null);
		} else if (parent == precinct) {
			setValues(forestry, addressStr, 8, 2, null);
			setValues(section1, addressStr, 11, 4, null);
			setValues(section2, addressStr, 16, 2, null);
		} else if (parent == forestry) {
			setValues(section1, addressStr, 11, 4, null);
			setValues(section2, addressStr, 16, 2, null);
		} else if (parent == section1) {
			setValues(section2, addressStr, 16, 2, null);
		} else if (parent == section2) {
			Address filter = getFilter();
			if (filter.address != null)
				System.out.println(filter.address);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
