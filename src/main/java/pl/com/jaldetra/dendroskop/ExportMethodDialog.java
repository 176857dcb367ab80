/*
 * Builds a cancelable alert dialog that lists three export choices, each pairing a description
 * string with an icon taken from the same index of two arrays. Every row reports itself disabled
 * and the builder gets no click listener, so the list only shows information. The context field is
 * not assigned here and must be set before onCreateDialog runs.
 */
package pl.com.jaldetra.dendroskop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

public class ExportMethodDialog extends DialogFragment {

	/**
	 * Must be set by the caller before the dialog is created; it supplies resources, the inflater
	 * and the builder.
	 */
	Context context;

	public static final String TAG = "ExportMethodDialog";
	public static final String REPORT_TAG = "Report";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Resources res = context.getResources();

		final String[] items = new String[3];
		// Index-aligned with items, so entry i shows icons[i] beside items[i].
		final int[] icons = new int[] { R.drawable.gps_not_used_shadow,
				R.drawable.gps_disabled_3_shadow, R.drawable.gps_enabled_1_shadow };

		items[0] = res.getString(R.string.gps_not_used_desc);
		items[1] = res.getString(R.string.gps_diable_desc);
		items[2] = res.getString(R.string.gps_enabled_desc);

		ListAdapter adapter = new ArrayAdapter<String>(context,
				R.layout.list_item, items) {

			class ViewHolder {
				ImageView icon;
				TextView title;
			}

			// A single holder field is reassigned on each getView call rather than kept per row.
			ViewHolder holder;

			@Override
			public boolean isEnabled(int position) {

				// Every row is disabled, so tapping a row does not select it.
				return false;
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Recycled views keep their holder in the view tag, so the child lookups run only
				// when a row is first inflated.
				if (view == null) {
					view = inflater.inflate(R.layout.list_item, null);

					holder = new ViewHolder();
					holder.icon = (ImageView) view.findViewById(R.id.item_pict1);
					holder.title = (TextView) view.findViewById(R.id.item_title);
					view.setTag(holder);
				} else {
					holder = (ViewHolder) view.getTag();
				}

				holder.title.setText(items[position]);
				holder.icon.setImageResource(icons[position]);

				return view;
			}

		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A null listener means choosing an entry triggers no action.
		builder.setAdapter(adapter, null);

		builder.setTitle("Eksportuj do...");
		AlertDialog alert = builder.create();

		alert.setCanceledOnTouchOutside(true);
		alert.setCancelable(true);

		return alert;
	}

}
