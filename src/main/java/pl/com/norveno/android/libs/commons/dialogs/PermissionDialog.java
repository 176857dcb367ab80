/*
 * Dialog fragment that shows a message from its arguments under an insufficient-permissions title,
 * with one OK button.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import pl.com.norveno.android.libs.commons.R;

public class PermissionDialog extends DialogFragment {

	public static final String TAG = "PermissionDialog";
	public static final String MESSAGE = "message";

	public static void showInstance(FragmentManager fm, String message) {
		Fragment f = new PermissionDialog();
		Bundle args = new Bundle();
		args.putString(MESSAGE, message);
		f.setArguments(args);
		
		// commitAllowingStateLoss lets the dialog be added even after the activity has saved its
		// state, where commit would throw, though such an addition may not survive a restore.
		fm.beginTransaction().add(f, TAG).commitAllowingStateLoss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args  = getArguments();
		String message = args.getString(MESSAGE);
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.insufficient_permissions).setMessage(message)
				.setPositiveButton(R.string.ok, null).create();
	}
}
