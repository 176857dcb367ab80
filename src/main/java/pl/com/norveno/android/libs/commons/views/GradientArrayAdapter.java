/*
 * Adapter that offers a fixed set of left-to-right color gradients as list rows, each shown as the
 * background of an image view. The colors table is built once into GradientDrawables, in table
 * order, so a row's position also indexes its color row in getColorAtPosition.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import pl.com.norveno.android.libs.commons.R;

public class GradientArrayAdapter extends ArrayAdapter<GradientDrawable> {

	/**
	 * Each row lists the stops for one gradient. Two-color rows blend straight across, and longer
	 * rows spread their stops evenly from left to right.
	 */
	int[][] colors = new int[][] { { Color.BLUE, Color.RED }, { Color.RED, Color.BLUE },
			{ Color.WHITE, Color.RED }, { Color.RED, Color.WHITE }, { Color.WHITE, Color.BLUE },
			{ Color.BLUE, Color.WHITE }, { Color.WHITE, Color.YELLOW }, { Color.YELLOW, Color.WHITE },
			{ Color.WHITE, Color.MAGENTA }, { Color.MAGENTA, Color.WHITE },
			{ Color.WHITE, Color.GREEN }, { Color.GREEN, Color.WHITE },
			{ Color.WHITE, Color.CYAN }, { Color.CYAN, Color.WHITE },
			{ Color.rgb(165, 0, 38), Color.rgb(255, 255, 191), Color.rgb(49, 54, 149) },
			{ Color.rgb(165, 0, 38), Color.rgb(215, 48, 39), Color.rgb(244, 109, 67),
					Color.rgb(253, 174, 97), Color.rgb(254, 224, 144), Color.rgb(255, 255, 191),
					Color.rgb(224, 243, 248), Color.rgb(171, 217, 233) },
			{  Color.rgb(127, 59, 8), Color.rgb(248, 248, 248), Color.rgb(45, 0, 75) },
			{ Color.rgb(84, 28, 5), Color.rgb(245, 245, 245), Color.rgb(0, 60, 48)},
			{ Color.rgb(64, 0, 75), Color.rgb(247, 247, 247), Color.rgb(0, 68, 27)},
			{ Color.rgb(142, 1, 82), Color.rgb(247, 247, 247), Color.rgb(39, 100, 25)},
			{ Color.rgb(103, 0, 31), Color.rgb(247, 247, 247), Color.rgb(05, 48, 97)},
			{ Color.rgb(103,0,31), Color.rgb(255,255,255), Color.rgb(26,26,26) } ,
			{ Color.rgb(165, 0, 38), Color.rgb(244, 109, 67), Color.rgb(254, 224, 144),
					Color.rgb(224, 243, 248), Color.rgb(116, 173, 209), Color.rgb(49, 54, 149) },
			{ Color.rgb(158, 1, 66), Color.rgb(213, 62, 79), Color.rgb(244, 109, 67),
			Color.rgb(253, 174, 97), Color.rgb(254, 224, 139), Color.rgb(255, 255, 191),
			Color.rgb(230, 245, 152), Color.rgb(171, 221, 164), Color.rgb(102, 194, 165),
			Color.rgb(50, 136, 189), Color.rgb(94, 79, 162) } };

	public int[] getColorAtPosition(int position) {
		// Returns the table row itself, not a copy, and throws for a position outside the table.
		return colors[position];
	}

	ArrayList<GradientDrawable> list;
	Context context;

	public GradientArrayAdapter(Context context) {
		// Nothing is added to the base adapter's own storage; getCount and getItem are overridden
		// to use list.
		super(context, R.layout.gradient_picker_list_item2);
		ArrayList<GradientDrawable> list = new ArrayList<GradientDrawable>();
		for (int c[] : colors) {
			// One drawable per row, created once and reused on every getView call for that
			// position.
			list.add(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, c));
		}
		this.list = list;

		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public GradientDrawable getItem(int i) {
		return list.get(i);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		// Inflates a new row only when no recycled view is given, and keeps the image view in a
		// ViewHolder tag so later calls skip findViewById.
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			rowView = inflater.inflate(R.layout.gradient_picker_list_item, null, false);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) rowView.findViewById(R.id.ivTest);
			// The background is set in both branches, because a recycled row still shows the
			// gradient of its previous position.
			viewHolder.imageView.setBackground(list.get(position));
			rowView.setTag(viewHolder);
		} else {
			// Assumes every recycled view came from this adapter and carries a ViewHolder tag.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.imageView.setBackground(list.get(position));
			rowView = convertView;
		}
		return rowView;
	}

	class ViewHolder {
		public ImageView imageView;
	}

}
