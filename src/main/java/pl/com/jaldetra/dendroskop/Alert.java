/*
 * Static helpers that build and show AlertDialogs (OK, yes/no, question, item list and a GPS
 * status legend) plus toasts. The int overloads resolve string resources through the context's
 * Resources and delegate to the String versions, so each dialog is built in one place. Each helper
 * shows its dialog at once and passes button clicks to the caller's listeners, while makeToast
 * posts to the main looper so it can be called from any thread.
 */
package pl.com.jaldetra.dendroskop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class Alert {
  @SuppressWarnings("deprecation")
  public static void okAlert(Context context, String title, String message, DialogInterface.OnClickListener listener) {
    Resources r = context.getResources();
    AlertDialog dlg = (new AlertDialog.Builder(context).create());
    dlg.setTitle(title);
    dlg.setMessage(message);
    dlg.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(R.string.ok), listener);
    dlg.show();
  }

  /**
   * Item taps and the neutral Cancel button share one listener, which tells them apart by its
   * which argument: an item index for rows and BUTTON_NEUTRAL for Cancel.
   */
  @SuppressWarnings("deprecation")
  public static void customAlert(Context context, String title, String mess[], DialogInterface.OnClickListener listener) {
    Resources res = context.getResources();
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setItems(mess, listener);
    builder.setTitle(title);
    AlertDialog dlg = builder.create();
    dlg.setButton(AlertDialog.BUTTON_NEUTRAL, res.getString(R.string.cancel), listener);
    dlg.show();
  }

  @SuppressWarnings("deprecation")
  public static void gpsAlert(Context context, String title, DialogInterface.OnClickListener listener) {
    Resources r = context.getResources();
    // pict and items are parallel arrays: getView shows pict[position] beside items[position], so
    // both must keep the same length and order.
    final int pict[] = { R.drawable.gps_not_used_shadow, R.drawable.gps_disabled_3_shadow, R.drawable.gps_enabled_1_shadow };
    final String[] items = { r.getString(R.string.gps_not_used_desc), r.getString(R.string.gps_diable_desc),
        r.getString(R.string.gps_enabled_desc) };

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.list_item, items) {
      class ViewHolder {
        ImageView icon;
        TextView title;
      }

      ViewHolder holder;

      // Every row is disabled, so the list is a read-only legend and only the OK button reports a
      // click.
      @Override
      public boolean isEnabled(int position) {
        return false;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated and its views cached in a ViewHolder tag only on first use; recycled
        // rows reuse the tag and skip findViewById.
        if (convertView == null) {
          LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          convertView = vi.inflate(R.layout.list_item, null);
          holder = new ViewHolder();
          holder.icon = (ImageView)convertView.findViewById(R.id.item_pict1);
          holder.title = (TextView)convertView.findViewById(R.id.item_title);
          convertView.setTag(holder);
        } else {
          holder = (ViewHolder)convertView.getTag();
        }
        holder.title.setText(items[position]);
        holder.icon.setImageResource(pict[position]);
        
        return convertView;
      }
    };
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // No item listener is passed, since the rows are display-only.
    builder.setAdapter(adapter, null);
    builder.setTitle(title);
    AlertDialog dlg = builder.create();
    dlg.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(R.string.ok), listener);
    dlg.show();
  }

  /**
   * Resolves the title and message resource ids to strings, then delegates to the String overload.
   */
  public static void okAlert(Context context, int title, int message, DialogInterface.OnClickListener listener) {
    Resources r = context.getResources();
    String ttl = r.getString(title);
    String mess = r.getString(message);
    okAlert(context, ttl, mess, listener);
  }

  @SuppressWarnings("deprecation")
  public static void yesNoAlert(Context context, String title, String message, DialogInterface.OnClickListener YesListener,
      DialogInterface.OnClickListener NoListener) {
    Resources res = context.getResources();
    AlertDialog dlg = (new AlertDialog.Builder(context)).create();
    dlg.setTitle(title);
    dlg.setMessage(message);
    dlg.setButton(AlertDialog.BUTTON_POSITIVE, res.getString(R.string.yes), YesListener);
    dlg.setButton(AlertDialog.BUTTON_NEGATIVE, res.getString(R.string.no), NoListener);
    dlg.show();
  }

  public static void yesNoAlert(Context context, int title, int message, DialogInterface.OnClickListener YesListener,
      DialogInterface.OnClickListener NoListener) {
    Resources res = context.getResources();
    String ttl = res.getString(title);
    String msg = res.getString(message);
    yesNoAlert(context, ttl, msg, YesListener, NoListener);
  }

  @SuppressWarnings("deprecation")
  public static void questionAlert(Context context, String title, String message, String yesBtn, String noBtn,
      DialogInterface.OnClickListener YesListener, DialogInterface.OnClickListener NoListener) {
    AlertDialog dlg = (new AlertDialog.Builder(context)).create();
    // Uses the launcher icon as the dialog icon; the theme-less getDrawable is the deprecated call
    // covered by the suppression.
    dlg.setIcon(context.getResources().getDrawable(R.drawable.ic_launcher));
    dlg.setTitle(title);
    dlg.setMessage(message);
    dlg.setButton(AlertDialog.BUTTON_POSITIVE, yesBtn, YesListener);
    dlg.setButton(AlertDialog.BUTTON_NEGATIVE, noBtn, NoListener);
    dlg.show();
  }

  /**
   * Resolves all four resource ids, button labels included, before delegating to the String
   * overload.
   */
  public static void questionAlert(Context context, int title, int message, int yesBtn, int noBtn, DialogInterface.OnClickListener YesListener,
      DialogInterface.OnClickListener NoListener) {
    Resources res = context.getResources();
    String ttl = res.getString(title);
    String msg = res.getString(message);
    String yes = res.getString(yesBtn);
    String no = res.getString(noBtn);
    questionAlert(context, ttl, msg, yes, no, YesListener, NoListener);

  }

  /**
   * Passes null as the No listener, so choosing No only dismisses the dialog.
   */
  public static void gpsNotEnabled(Context context, DialogInterface.OnClickListener onBasicAlertPositiveBtn) {
    yesNoAlert(context, R.string.gps_locations, R.string.gps_not_enabled, onBasicAlertPositiveBtn, null);
  }

  public static void makeToast(final Context context, final String mesg) {
    // Posting through a Handler on the main looper shows the toast on the UI thread even when
    // called from a background thread.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(context, mesg, Toast.LENGTH_SHORT).show();
      }
    });
  }
}
