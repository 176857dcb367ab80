/*
 * Base dialog for picking an EPSG code. It inflates a layout with a filter input, a list and a
 * loading indicator, and it requires the host activity to implement OnEPSGPickedHandler. The
 * handler is held only between onAttach and onDetach. Subclasses supply onItemClick and the list
 * contents, then call onFoundEPSGs to replace the loading indicator with the list.
 */
package pl.com.norveno.android.libs.commons.epsg;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import pl.com.norveno.android.libs.commons.R;

public abstract class BaseEPSGPickerDialog extends DialogFragment implements AdapterView.OnItemClickListener {
	protected static final int LIST_VIEW_RESOURCE_ID = R.layout.dialog_epsg_picker_list_item;
	protected ListView listView;
	protected EditText epsgFilterInput;

	private View loadingView;

	/**
	 * Null before onAttach and after onDetach, so callbacks through it only work while the dialog
	 * is attached.
	 */
	protected OnEPSGPickedHandler mOnEpsgPickedListener;

	public static interface OnEPSGPickedHandler {
		public abstract void onEPSGPicked(int epsg);
	}

	/**
	 * Pairs an EPSGDefinition with a flag that the caller sets; it has no setters, so both values
	 * stay fixed after construction.
	 */
	protected static class EPSGWithLastPicked {
		private EPSGDefinition epsg;
		private boolean isLastPicked;

		public EPSGWithLastPicked(EPSGDefinition epsg, boolean isLastPicked) {
			this.epsg = epsg;
			this.isLastPicked = isLastPicked;
		}

		public EPSGDefinition getEpsg() {
			return epsg;
		}

		public boolean isLastPicked() {
			return isLastPicked;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that does not implement the handler fails here at attach time, not later when
			// a code is picked.
			mOnEpsgPickedListener = (OnEPSGPickedHandler) activity;
		} catch (final ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new IllegalStateException(activity.toString() + " must implement" + OnEPSGPickedHandler.class.getSimpleName());
		}
	}

	@Override
	public void onDetach() {
		// Cleared so the fragment no longer holds the activity after it detaches.
		mOnEpsgPickedListener = null;
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because DialogFragment adds the returned view to the dialog
		// itself.
		View v = inflater.inflate(R.layout.dialog_epsg_picker, container, false);
		listView = (ListView) v.findViewById(R.id.epsg_list);
		epsgFilterInput = (EditText) v.findViewById(R.id.epsg_input);

		loadingView = v.findViewById(R.id.epsg_loading_progress);

		listView.setOnItemClickListener(this);

		getDialog().setTitle(R.string.dialog_pick_epsg);
		// The title view may not exist for every dialog theme, and the marquee is applied only
		// when it is a TextView.
		View titleView = getDialog().findViewById(android.R.id.title);
		if(titleView != null && titleView instanceof TextView)
		{
			final TextView tv=(TextView)titleView;
			// A marquee scrolls only when the text is on one line, the view can take focus and it
			// is selected; setSelected(true) at the end starts the scrolling.
			tv.setSingleLine(true);
			tv.setFocusable(true);
			tv.setFocusableInTouchMode(true);
			tv.setMarqueeRepeatLimit(-1); // -1 means "marquee_forever" in
			// specification
			tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			tv.setSelected(true);
		}

		// Resize mode shrinks the dialog when the keyboard opens, so the filter input and list
		// stay in view.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		return v;
	}

	/**
	 * Uses views set in onCreateView, so it must be called after that; calling it more than once
	 * changes nothing.
	 */
	protected void onFoundEPSGs() {
			if (loadingView.getVisibility() != View.GONE) loadingView.setVisibility(View.GONE);
			if (listView.getVisibility() != View.VISIBLE) listView.setVisibility(View.VISIBLE);
	}
}
