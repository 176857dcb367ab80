/*
 * Shows, updates and hides one non-cancelable progress dialog, found in an activity's fragment
 * manager by a fixed tag. The static entry points are synchronized and share a class-wide running
 * flag: showDialog sets it, hideDialog clears it, and updateMessage and showOrUpdate read it to
 * choose between changing the current text and showing a new dialog. The message is treated as
 * HTML and kept in the saved state across recreation. A dismiss() that arrives after state saving
 * is held back and done in onResume.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import pl.com.norveno.android.libs.commons.R;

public class ProgressInfoDialogFragment extends DialogFragment {
	public static final String TAG = ProgressInfoDialogFragment.class.getSimpleName();
	public static final String MESSAGE_PARAM = "message";

	private static final String DIALOG_TAG = "progressInfoDialog";
	private static final String PROGRESS_INFO_TEXT_KEY = "progressInfoText.Text";
	/**
	 * Static, so it is shared by every instance and every activity; it is true from showDialog
	 * until the next hideDialog.
	 */
	private static final AtomicBoolean IS_RUNNING = new AtomicBoolean(false);

	private TextView progressInfoText;
	private String progressInfo = null;

	private boolean wasDismissed = false;
	private boolean wasSavedInstanceState = false;

	public ProgressInfoDialogFragment() {
		super();
	}

	public synchronized static void showDialog(Activity activity, String information) {
		// When the flag is set, a dialog still registered under the tag is dismissed first, so the
		// new one takes its place.
		if(IS_RUNNING.get() == true) {
			DialogFragment oldDialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(DIALOG_TAG);
			if(oldDialog != null) {
				oldDialog.dismissAllowingStateLoss();
			}
		}
		ProgressInfoDialogFragment dialog = new ProgressInfoDialogFragment();
		dialog.setCancelable(false);
		// The view does not exist yet, so this only stores the text; onCreateView puts it into the
		// TextView.
		dialog.setProgressInfo(information);
		dialog.show(activity.getFragmentManager(), DIALOG_TAG);
		IS_RUNNING.set(true);
	}

	public synchronized static void hideDialog(Activity activity) {
		// The flag is cleared before the lookup, so a dialog that is paused now and not found can
		// still hide itself in onResume.
		IS_RUNNING.set(false);
		DialogFragment progressDialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(DIALOG_TAG);
		if(progressDialog != null) {
			progressDialog.dismissAllowingStateLoss();
		}
	}

	public synchronized static void updateMessage(Activity activity, String message) {
		if(IS_RUNNING.get() == true) {
			// If the flag is false or no dialog is found, the message is dropped.
			ProgressInfoDialogFragment dialog = (ProgressInfoDialogFragment) activity.getFragmentManager().findFragmentByTag(DIALOG_TAG);
			if(dialog != null)
					dialog.setProgressInfo(message);
		}
	}

	/**
	 * Flag set with the dialog found: only the text changes. Flag set but no dialog found, or flag
	 * clear: a new dialog is shown.
	 */
	public synchronized static void showOrUpdate(Activity activity, String message) {
		if(IS_RUNNING.get() == true) {
			ProgressInfoDialogFragment dialog = (ProgressInfoDialogFragment) activity.getFragmentManager().findFragmentByTag(DIALOG_TAG);
			if(dialog != null)
					dialog.setProgressInfo(message);
			else
				showDialog(activity, message);
		}
		else {
			showDialog(activity, message);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.progress_info_dialog, container);
		progressInfoText = (TextView) v.findViewById(R.id.progress_info_progressInfoText);
		// The saved message wins over progressInfo, because progressInfo is not kept when the
		// fragment is recreated.
		if(savedInstanceState != null)
			progressInfo = savedInstanceState.getString(PROGRESS_INFO_TEXT_KEY);
		if(progressInfo != null)
			progressInfoText.setText(Html.fromHtml(progressInfo));

	    // The title feature has to be requested before the dialog window gets its content, which
	    // is why this is done here.
	    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		return v;
	}

	/**
	 * The field keeps the text for onCreateView and onSaveInstanceState; the view is updated at
	 * once only if it has been created.
	 */
	public void setProgressInfo(String message) {
		progressInfo = message;
		if(progressInfoText != null) {
			progressInfoText.setText(Html.fromHtml(message));
		}
	}

	@Override
	public void dismiss() {
		// After onSaveInstanceState the dismissal is only recorded; onResume calls dismiss()
		// again.
		wasDismissed = true;
		if(!wasSavedInstanceState)
			super.dismiss();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// State may change again from here, so a pending dismissal can be done now.
		wasSavedInstanceState = false;
		if(wasDismissed) {
			dismiss();
		}
		// hideDialog may have run while this dialog was paused, so it removes itself here.
		if(!IS_RUNNING.get()) {
			hideDialog(getActivity());
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		wasSavedInstanceState = true;
		super.onSaveInstanceState(outState);
		// This stores the message as given (HTML), which goes through Html.fromHtml once on restore.
		outState.putString(PROGRESS_INFO_TEXT_KEY, progressInfo);
	}

}
