/*
 * Exercises the static helpers of the progress dialog fragment against a plain activity: show,
 * update, show-or-update and hide. Each helper locates the dialog through the activity's fragment
 * manager. The tests find it by its tag after flushing pending transactions and the main looper,
 * so every state change is visible before it is asserted.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.com.norveno.android.libs.commons.R;

@RunWith(RobolectricTestRunner.class)
public class ProgressInfoDialogFragmentTest {

    /**
     * Returns null when no fragment with the tag is attached, which is how the hidden state is
     * checked.
     */
    private static Fragment shown(Activity activity) {
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentByTag("progressInfoDialog");
    }

    private static String text(Fragment f) {
        return ((TextView) f.getView().findViewById(R.id.progress_info_progressInfoText)).getText().toString();
    }

    @Test
    public void showsUpdatesAndHides() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The message is rendered as HTML: the tags vanish and only "Copying 1 of 3" is left as
        // text.
        ProgressInfoDialogFragment.showDialog(activity, "<b>Copying</b> 1 of 3");
        ProgressInfoDialogFragment dialog = (ProgressInfoDialogFragment) shown(activity);
        assertEquals("Copying 1 of 3", text(dialog));
        assertTrue(dialog.getDialog().isShowing());
        // The progress dialog cannot be dismissed by the user.
        assertTrue(!dialog.isCancelable());

        ProgressInfoDialogFragment.updateMessage(activity, "Copying 2 of 3");
        assertEquals("Copying 2 of 3", text(dialog));
        // On a dialog already shown, showOrUpdate reuses the same instance and only replaces its
        // text.
        ProgressInfoDialogFragment.showOrUpdate(activity, "Copying 3 of 3");
        assertSame(dialog, shown(activity));
        assertEquals("Copying 3 of 3", text(dialog));

        // Hiding removes the tagged fragment entirely, not just its window.
        ProgressInfoDialogFragment.hideDialog(activity);
        assertNull(shown(activity));
        // Once hidden, an update changes nothing and showOrUpdate opens a new dialog.
        ProgressInfoDialogFragment.updateMessage(activity, "late");
        assertNull(shown(activity));
        ProgressInfoDialogFragment.showOrUpdate(activity, "Again");
        assertEquals("Again", text(shown(activity)));
        ProgressInfoDialogFragment.hideDialog(activity);
        assertNull(shown(activity));
    }
}
