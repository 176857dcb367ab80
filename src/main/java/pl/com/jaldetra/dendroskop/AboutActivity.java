package pl.com.jaldetra.dendroskop;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import pl.com.norveno.android.libs.applicenseclient.activities.AppLicenseActivity;

public class AboutActivity extends Activity {
  /**
   * Wywolywane w chwili tworzenia aktywnosci
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.about_activity);
    TextView version = (TextView)findViewById(R.id.version_code);
    PackageManager mgr = this.getPackageManager();
    // If the manager is null or the package is not found, the view keeps the text from the layout.
    if (mgr != null) {
      try {
        PackageInfo pi = mgr.getPackageInfo(getPackageName(), 0);
        version.setText(pi.versionName);
      } catch (PackageManager.NameNotFoundException e) {
      }
    }
  }

  /**
   * Callback called when the homepage link button has been pushed
   * 
   * @param v
   *          button which was pushed.
   */
  public void openLink(View v) {
    // This throws ActivityNotFoundException when no installed app handles ACTION_VIEW for this
    // URI.
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
    startActivity(browserIntent);
  }

  /**
   * Otwiera ekran licencji aplikacji
   * 
   * @param view
   */
  public void checkLicense(View view) {
    startActivity(new Intent(this, AppLicenseActivity.class));
  }

}
