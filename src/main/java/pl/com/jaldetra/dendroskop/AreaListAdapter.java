/*
 * Lists Area rows showing the address, the measurement count and the rounded thickness, with an
 * optional checkbox per row for picking several rows. The selection is a map keyed by area id that
 * does not depend on row views, so it survives view recycling. Every checkbox ever bound is kept
 * in cbHolder so that select-all, unselect-all and setCheckBox can work with the boxes on screen.
 * Clicking a box runs the listener that updates the map.
 */
package pl.com.jaldetra.dendroskop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.com.jaldetra.dendroskop.entity.Area;

public class AreaListAdapter extends ArrayAdapter<Area> {

	private LayoutInflater inflater = null;
	private boolean selectable = false;
	private boolean isAllChecked = false;
	/**
	 * Only the keys matter: an area is selected when its id is present, and the stored value is
	 * always true.
	 */
	private Map<Long, Boolean> selection = new HashMap<Long, Boolean>();
	private Set<CheckBox> cbHolder = new HashSet<CheckBox>();
	private String stats;
	
	public AreaListAdapter(Context context, List<Area> list) {
		super(context, R.layout.arealist_item, list);
		this.inflater = LayoutInflater.from(context);
		this.stats = context.getResources().getString(R.string.measurment_stats);
	}

	public void setSelectable(boolean selectable, boolean clear) {
		this.selectable = selectable;
		// With clear, a fresh empty map replaces the old one, and earlier selections are dropped.
		if (clear) selection = new HashMap<Long, Boolean>();
	}

	public void setSelection(long[] ids) {
		for (int i = 0; i < ids.length; i++)
			selection.put(ids[i], true);
	}

	/**
	 * The ids come out in HashMap iteration order, not in list order.
	 */
	public long[] getSelection() {
		long[] result = new long[selection.size()];
		int i = 0;
		for (Long id : selection.keySet())
			result[i++] = id.longValue();
		return result;
	}

	public int getPosition(String stAddress) {
		int count = getCount();
		for (int i = 0; i < count; i++)
			if (getItem(i).address.address.equals(stAddress))
				return i;
		return -1;
	}

	public void selectAll() {
		for (int i = 0; i < getCount(); i++) {
			Area area = getItem(i);
			selection.put(area.id, true);
		}
		for (CheckBox cb : cbHolder) {
			// performClick toggles the box and runs its listener, which puts the same id into the
			// map again.
			if (!cb.isChecked()) cb.performClick();
		}
	}

	public void unselectAll() {
		for (int i = 0; i < getCount(); i++) {
			Area area = getItem(i);
			selection.remove(area.id);
		}
		for (CheckBox cb : cbHolder) {
			if (cb.isChecked()) cb.performClick();
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Area area = getItem(position);
		if (view == null) view = inflater.inflate(R.layout.arealist_item, null);

		CheckBox cb = (CheckBox) view.findViewById(R.id.arealistitem_checkbox);
		cb.setTag(area.id);
		cb.setVisibility(selectable ? View.VISIBLE : View.INVISIBLE);
		// The state is taken from the map because a recycled view may still show the previous
		// row's state.
		cb.setChecked(selection.get(area.id) != null ? true : false);
		// The box cannot take focus or clicks, so touches reach the list row. It is toggled
		// through setCheckBox instead.
		cb.setFocusable(false);
		cb.setClickable(false);
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				long id = (Long) view.getTag();
				if (((CheckBox) view).isChecked()) 
					selection.put(id, true);
				else selection.remove(id);
			}
		});
		cbHolder.add(cb);

		TextView tv = (TextView) view.findViewById(R.id.arealistitem_address);
		tv.setText(area.address.address_);

		tv = (TextView) view.findViewById(R.id.arealistitem_stats);
		tv.setText(String.format(stats, area.measurements));

		tv = (TextView) view.findViewById(R.id.arealistitem_thickness);
		// Thickness is shown only when there are measurements, rounded to a whole number.
		tv.setText(area.measurements > 0 ? Integer.toString(Math.round(area.thickness)) : "");

		return view;
	}

	/**
	 * Clicks the row's box, then returns true only if every box in cbHolder is checked, including
	 * boxes bound earlier that are no longer on screen.
	 */
	public boolean setCheckBox(View view) {
		isAllChecked = true;
		CheckBox cb = ((CheckBox) view.findViewById(R.id.arealistitem_checkbox));
		cb.performClick();
		for (CheckBox cb_ : cbHolder) {
			if (!cb_.isChecked()) isAllChecked = false;
		}
		return isAllChecked;
	}
}
