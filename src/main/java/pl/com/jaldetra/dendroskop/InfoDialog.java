/*
 * Dialog fragment that shows a title and message, given as string resource ids, with a checkbox,
 * and tells its observer the checkbox state when OK is pressed. `init` must run before `show`. The
 * ids are saved across recreation, but the observer is not, so after recreation it is null and OK
 * notifies no one.
 */
package pl.com.jaldetra.dendroskop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class InfoDialog extends DialogFragment implements
		DialogInterface.OnClickListener {

	private int title;
	private int info;
	private CheckBox checkbox=null;
	private InfoDialogObserver observer = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// After recreation init has not run, so the ids come from the saved state.
		if (savedInstanceState != null) {
			title = savedInstanceState.getInt("title");
			info = savedInstanceState.getInt("info");
		}
		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		ab.setTitle(title);
		ab.setPositiveButton(R.string.ok, this);
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.info_dialog, null);
		((TextView) view.findViewById(R.id.info_text)).setText(info);
		// Kept so `onClick` can read the checkbox state when OK is pressed.
		checkbox = (CheckBox) view.findViewById(R.id.info_checkbox);
		ab.setView(view);

		return ab.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("title", title);
		outState.putInt("info", info);
		super.onSaveInstanceState(outState);
	}

	public InfoDialog init(int title, int info,
			InfoDialogObserver observer) {
		this.title = title;
		this.info = info;
		this.observer = observer;
		return this;
	}

	/**
	 * Receives whether the checkbox was ticked when the dialog's OK button is pressed.
	 */
	public static interface InfoDialogObserver {
		void onClose(boolean noShowAgainChecked);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (observer != null) {
			observer.onClose(checkbox.isChecked());
		}
	}

}
