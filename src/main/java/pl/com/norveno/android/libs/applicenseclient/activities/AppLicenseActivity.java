/*
 * Android activity that lets the user accept the licence terms, enter or change a licence key and
 * register it through the AppLicenseRegistrationModule singleton, which holds the key,
 * registration status, expiration date and EULA acceptance that the screen reads and writes. The
 * screen starts in a pre-registration layout with EULA checkbox and full/demo buttons and switches
 * through setControls(true) to the key, status and register layout. Registration runs on a static
 * AsyncTask that is explicitly bound to the activity, and the whole activity is retained across
 * configuration changes so a new instance can adopt or replay that task. Before the confirmation
 * dialog is shown, storage access must be granted: all-files access on newer platforms,
 * WRITE_EXTERNAL_STORAGE otherwise.
 */
package pl.com.norveno.android.libs.applicenseclient.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.applicenseclient.R;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationSafeException;
import pl.com.norveno.android.libs.applicenseclient.modules.AppRegisterLicenseOutput;
import pl.com.norveno.android.libs.applicenseclient.modules.AppRegisterLicenseResult;
import pl.com.norveno.android.libs.applicenseclient.modules.AppRegistrationStatus;
import pl.com.norveno.android.libs.commons.dialogs.PermissionDialog;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * Ekran wprowadzający klucz licencyjny i rejestrujący aplikację.
 */
public class AppLicenseActivity extends Activity implements OnCheckedChangeListener {

  /**
   * Bundle key for licenseEditMode, written in onSaveInstanceState and read back at the end of
   * onCreate.
   */
  private static final String IN_KEY_EDIT_MODE = "inKeyEditMode";

  /**
   * Created once per class load with the default locale's date style; used only to render the
   * licence expiration date in updateRegistrationStatus.
   */
  private static final DateFormat EXPIRATION_DATE_FORMAT = DateFormat.getDateInstance();

  private EditText licenseKey = null;

  private View changeLicenseKey = null;

  private View saveLicenseKey = null;

  private View cancelLicenseKey = null;

  /**
   * Mirrors the key-editing state shown on screen; setLicenseEditMode compares against it and
   * returns early, so it must only be changed through that method.
   */
  private boolean licenseEditMode = false;

  /**
   * Bundle key for registrationMode; when restored as true, onCreate re-applies the registration
   * layout.
   */
  private static final String IN_REGISTRATION_MODE = "inRegistrationMode";

  /**
   * Set to true once the user has chosen to register (full-licence button or agreeing in the
   * confirmation dialog), so the registration layout survives recreation.
   */
  private boolean registrationMode = false;

  /**
   * The single dialog this activity tracks; every show*Dialog method dismisses it before showing a
   * new one, so at most one of them is open at a time.
   */
  private AlertDialog lastDialog = null;

  private Button registerLicenseButton = null;

  private View registerFullLicenseButton = null;

  private View registerDemoLicenseButton = null;

  private View registerLicenseProgress = null;

  private TextView statusInfo = null;

  private TextView statusInfoHead = null;

  private View statusPanel = null;

  /**
   * Pending registration task, or null when idle; handleLicenseRegisterResult clears it, and a
   * retained previous instance's value is inspected in onCreate.
   */
  private RegisterLicenseAsyncTask registerLicenseTask = null;

  private View expirationInfoPanel = null;

  private TextView expirationDateValue = null;

  private TextView showEulaButton = null;

  private CheckBox eulaCheckBox = null;

  /**
   * Bundle key storing the register button's label, which doubles as the register-versus-forward
   * state used by its click handler.
   */
  private static final String SAVE_REGISTRATION_CONTROL_STATE = "save_registration_control_state";

  /**
   * Shared by the change, save and cancel views; it dispatches on view id, and cancel and save
   * differ only in the flag passed to stopLicenseKeyEdition.
   */
  private final OnClickListener licenseKeyButtonOnClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      if (v.getId() == R.id.applicenseclient_applicense_license_key_change)
        startLicenseKeyEdition();
      else if (v.getId() == R.id.applicenseclient_applicense_license_key_cancel)
        stopLicenseKeyEdition(false);
      else if (v.getId() == R.id.applicenseclient_applicense_license_key_save)
        stopLicenseKeyEdition(true);
    }
  };

  /**
   * The full-licence button does not contact the service; it only switches to the key/status
   * layout so the user can enter a key and then press register.
   */
  private final OnClickListener registerLicenseOnClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      // The EULA checkbox gates both pre-registration buttons; when unchecked only a toast is
      // shown and no state changes.
      if (eulaCheckBox.isChecked()) {
        registrationMode = true;
        setControls(true);
      } else
        Toast.makeText(getApplicationContext(), getString(R.string.applicenseclient_eula_accept), Toast.LENGTH_LONG).show();
    }
  };

  /**
   * The demo button goes straight to the registration confirmation dialog (after permission
   * checks), without entering a key first.
   */
  private final OnClickListener registerDemoLicenseOnClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      if (eulaCheckBox.isChecked())
        showRegisterLicenseDialog();
      else
        Toast.makeText(getApplicationContext(), getString(R.string.applicenseclient_eula_accept), Toast.LENGTH_LONG).show();
    }
  };

  /**
   * Setup order matters: orientation and layout first, then listeners, then the initial layout
   * choice, then views used by updateRegistrationStatus, then adopting a retained task, and
   * finally restoring saved state so it overrides the defaults computed above.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    Bundle intentExtras = getIntent().getExtras();
    // The caller-supplied orientation is applied only on first creation; on recreation
    // savedInstanceState is non-null and the extra is skipped.
    if (savedInstanceState == null && intentExtras != null && intentExtras.containsKey(AppLicenseActivity.REQUESTED_ORIENTATION_KEY)) {
      setRequestedOrientation(intentExtras.getInt(AppLicenseActivity.REQUESTED_ORIENTATION_KEY, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
    }

    setContentView(R.layout.applicenseclient_applicense);

    showEulaButton = (TextView)findViewById(R.id.applicenseclient_applicense_show_eula_button);
    showEulaButton.setClickable(true);
    showEulaButton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent(getApplicationContext(), EulaActivity.class);
        startActivity(intent);
      }
    });

    registerFullLicenseButton = findViewById(R.id.applicenseclient_applicense_register_license_button);
    registerFullLicenseButton.setOnClickListener(registerLicenseOnClickListener);

    registerDemoLicenseButton = findViewById(R.id.applicenseclient_applicense_register_demo_license_button);
    registerDemoLicenseButton.setOnClickListener(registerDemoLicenseOnClickListener);

    eulaCheckBox = (CheckBox)findViewById(R.id.applicenseclient_applicense_show_eula_check_box);
    eulaCheckBox.setOnCheckedChangeListener(this);
    // The listener is attached before this call, so if the stored acceptance is true the unchecked
    // box flips and onCheckedChanged fires, writing the value back and colouring the buttons; if
    // false, no change event occurs.
    eulaCheckBox.setChecked(AppLicenseRegistrationModule.getInstance().wasCurrentEulaAccepted());

    registerLicenseButton = (Button)findViewById(R.id.applicenseclient_applicense_register);
    registerLicenseButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
    	  // The button label encodes its mode: with the register label it starts registration,
    	  // while after a successful registration handleLicenseRegisterResult relabels it as
    	  // forward, and pressing it then closes the screen only if the status is still
    	  // registered.
    	  if (((Button)v).getText().toString()
    			  .equals
    			  (
    					   getString(R.string.applicenseclient_applicense_register)
    			  )
    	  )
    	  {
          showRegisterLicenseDialog();
    	  }
    	  else
    	  {
    		  if (AppLicenseRegistrationModule.getInstance().getRegistrationStatus()==AppRegistrationStatus.APP_WAS_REGISTERED)
    			  finish();
    	  }
      }
    });

    // The registered layout is used only when the app is registered and the current EULA was
    // accepted; a failure reading the status is reported as a toast and the activity closes
    // immediately, skipping the rest of setup.
    try {
      if (AppLicenseRegistrationModule.getInstance().getRegistrationStatus() == AppRegistrationStatus.APP_WAS_REGISTERED
          && AppLicenseRegistrationModule.getInstance().wasCurrentEulaAccepted())
        setControls(true);
      else
        setControls(false);
    } catch (AppLicenseRegistrationSafeException e) {
      Toast.makeText(this, e.messageResId, Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    setTitle(R.string.applicenseclient_applicense_title);

    statusPanel = findViewById(R.id.applicenseclient_applicense_status_panel);
    statusInfo = (TextView)findViewById(R.id.applicenseclient_applicense_status_info);
    statusInfoHead = (TextView)findViewById(R.id.applicenseclient_applicense_status_info_head);
    expirationInfoPanel = findViewById(R.id.applicenseclient_applicense_expiration_info_panel);
    expirationDateValue = (TextView)findViewById(R.id.applicenseclient_applicense_expiration_date_value);

    licenseKey = (EditText)findViewById(R.id.applicenseclient_applicense_license_key);
    // The field is filled from the stored key; it stays disabled until edit mode is entered.
    licenseKey.setText(getAppLicenseKey());

    changeLicenseKey = findViewById(R.id.applicenseclient_applicense_license_key_change);
    changeLicenseKey.setOnClickListener(licenseKeyButtonOnClickListener);

    saveLicenseKey = findViewById(R.id.applicenseclient_applicense_license_key_save);
    saveLicenseKey.setOnClickListener(licenseKeyButtonOnClickListener);

    cancelLicenseKey = findViewById(R.id.applicenseclient_applicense_license_key_cancel);
    cancelLicenseKey.setOnClickListener(licenseKeyButtonOnClickListener);

    View norvenoLogo = findViewById(R.id.applicenseclient_applicense_logo_image);
    norvenoLogo.setOnClickListener(
        new OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.taxus_website)));
            AppLicenseActivity.this.startActivity(viewIntent);
          }
        });


    registerLicenseProgress = findViewById(R.id.applicenseclient_applicense_register_license_progress);

    // The retained object is the previous activity itself (see onRetainNonConfigurationInstance).
    // A task already marked stopped has its stored result replayed here; a running one is rebound
    // so its eventual result reaches this instance instead of the destroyed one.
    AppLicenseActivity previousInstance = (AppLicenseActivity)this.getLastNonConfigurationInstance();
    if (previousInstance != null && previousInstance.registerLicenseTask != null) {
      if (previousInstance.registerLicenseTask.stopped) {
        handleLicenseRegisterResult(previousInstance.registerLicenseTask.result);
      } else {
        this.registerLicenseTask = previousInstance.registerLicenseTask;
        this.registerLicenseTask.bindTo(this);
      }
    }

    // Refreshes status colours, text, expiration panel and key field; it needs every status view
    // looked up above.
    updateRegistrationStatus();

    // Restored edit mode goes through setLicenseEditMode, so the save/cancel buttons and disabled
    // register button are applied along with the flag.
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey(IN_KEY_EDIT_MODE))
        setLicenseEditMode(savedInstanceState.getBoolean(IN_KEY_EDIT_MODE, false));

      if (savedInstanceState.containsKey(IN_REGISTRATION_MODE) && savedInstanceState.getBoolean(IN_REGISTRATION_MODE) == true) {
        registrationMode = true;
        setControls(true);
      }

      // Restoring the saved label keeps the forward mode after rotation, since the label is what
      // the register button's handler inspects.
      if (savedInstanceState.containsKey(SAVE_REGISTRATION_CONTROL_STATE)) {
        String s = savedInstanceState.getString(SAVE_REGISTRATION_CONTROL_STATE);
        registerLicenseButton.setText(s);
      }
    }
  }

  /**
   * Saves the three pieces of UI state that onCreate cannot recompute from the registration
   * module.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putBoolean(IN_KEY_EDIT_MODE, licenseEditMode);
    outState.putBoolean(IN_REGISTRATION_MODE, registrationMode);
    outState.putString(SAVE_REGISTRATION_CONTROL_STATE, registerLicenseButton.getText().toString());
    super.onSaveInstanceState(outState);
  }

  /**
   * Leaving an unregistered app requires confirmation; once registered, back behaves normally.
   */
  @Override
  public void onBackPressed() {
    if (AppLicenseRegistrationModule.getInstance().getRegistrationStatus() != AppRegistrationStatus.APP_WAS_REGISTERED)
      showUnregisteredExitConfirmationDialog();
    else
      super.onBackPressed();
  }

  /**
   * Returning the activity lets the next instance reach this one's registerLicenseTask through
   * getLastNonConfigurationInstance.
   */
  @Override
  public Object onRetainNonConfigurationInstance() {
    return this;
  }

  private static final String TAG = AppLicenseActivity.class.getSimpleName();

  private String getAppLicenseKey() {
    return AppLicenseRegistrationModule.getInstance().getAppLicenseKey();
  }

  @Override
  protected void onResume() {
    super.onResume();

  }

  /**
   * Obsługuje wynik rejestracji licencji i wyświetla w razie potrzeby komunikaty o błędach.
   *
   * @param result wynik rejestracji.
   */
  private void handleLicenseRegisterResult(AppRegisterLicenseOutput result) {
    // The progress view is hidden and the task reference cleared first, so a null (cancelled)
    // result still resets the UI before returning.
    registerLicenseProgress.setVisibility(View.GONE);
    registerLicenseTask = null;

    if (result == null)
      return;

    // On success the status is re-read rather than trusted: the toast and the switch to the
    // forward label happen only if the module now reports the app as registered.
    if (result.result == AppRegisterLicenseResult.SUCCESS) {
      AppRegistrationStatus status = updateRegistrationStatus();

      if (AppRegistrationStatus.APP_WAS_REGISTERED == status) {
        Toast.makeText(this, getLicenseRegisterResultMessage(result.result), Toast.LENGTH_SHORT).show();
        registerLicenseButton.setText(R.string.applicenseclient_applicense_forward);
      }

    } else if (result.result == AppRegisterLicenseResult.UNKNOWN_ERROR && result.exception instanceof AppLicenseRegistrationSafeException) {
      // A safe exception carries its own message resource, which is shown instead of the generic
      // unknown-error text.
      showErrorDialog(((AppLicenseRegistrationSafeException)result.exception).messageResId);

      updateRegistrationStatus();

    } else {
      // All other outcomes are mapped to a message id by getLicenseRegisterResultMessage, and the
      // status panel is refreshed to reflect any state change.
      showErrorDialog(getLicenseRegisterResultMessage(result.result));
      updateRegistrationStatus();
    }
  }

  /**
   * Pobiera identyfikator komunikatu dla podanego wyniku rejestracji aplikacji.
   *
   * @param result wynik rejestracji aplikacji.
   * @return identyfikator komunikatu.
   */
  private int getLicenseRegisterResultMessage(AppRegisterLicenseResult result) {
    // Maps each registration outcome to a user message; values not listed here yield 0.
    switch (result) {
      case LICENSE_WAS_CANCELLED:
        return R.string.applicenseclient_appregisterlicenseresult_license_was_cancelled;
      case LICENSE_WAS_LINKED_TO_OTHER_MACHINE:
        return R.string.applicenseclient_appregisterlicenseresult_license_was_linked_to_other_machine;
      case LICENSE_WAS_EXPIRED:
        return R.string.applicenseclient_appregisterlicenseresult_license_was_expired;
      case SERVICE_CONNECTION_ERROR:
        return R.string.applicenseclient_appregisterlicenseresult_service_connection_error;
      case SUCCESS:
        return R.string.applicenseclient_appregisterlicenseresult_success;
      case UNKNOWN_APP_CODE_VERSION:
        return R.string.applicenseclient_appregisterlicenseresult_unknown_app_code_version;
      case UNKNOWN_ERROR:
        return R.string.applicenseclient_appregisterlicenseresult_unknown_error;
      // LICENSE_WAS_UPGRADED falls through and shows the same text as UNKNOWN_LICENSE_KEY.
      case LICENSE_WAS_UPGRADED:
      case UNKNOWN_LICENSE_KEY:
        return R.string.applicenseclient_appregisterlicenseresult_unknown_license_key;
      case UNLOCKING_KEY_DOES_NOT_MATCH:
        return R.string.applicenseclient_appregisterlicenseresult_unlocking_key_does_not_match;
      case WRONG_DATETIME:
        return R.string.applicenseclient_appregisterlicenseresult_wrong_datetime;
      case SSL_CONNECTION_CANNOT_BE_ESTABLISHED:
        return R.string.applicenseclient_appregisterlicenseresult_ssl_connection_cannot_be_established;
      default:
        return 0;
    }
  }

  /**
   * Wysyła żądanie rejestracji licencji aplikacji.
   */
  private void sendLicenseRegisterRequest() {
    // A previous task is unbound, not cancelled, so it may still finish but can no longer call
    // back into this activity.
    if (registerLicenseTask != null) {
      registerLicenseTask.bindTo(null);
      registerLicenseTask = null;
    }

    // The new task is bound before execution so onPostExecute or onCancelled always has an
    // activity to report to.
    registerLicenseTask = new RegisterLicenseAsyncTask();
    registerLicenseTask.bindTo(this);
    registerLicenseProgress.setVisibility(View.VISIBLE);

    // THREAD_POOL_EXECUTOR lets the task run concurrently instead of queueing behind other
    // AsyncTasks on the serial executor.
    registerLicenseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Static so it holds no implicit reference to an activity; the only link is the explicit
   * appLicenseActivity set through bindTo, which can be swapped after a configuration change.
   */
  private static class RegisterLicenseAsyncTask extends AsyncTask<Void, Void, AppRegisterLicenseOutput> {
    private AppLicenseActivity appLicenseActivity = null;
    private AppRegisterLicenseOutput result = null;
    /**
     * Set only in onCancelled; onCreate uses it to decide between replaying result and rebinding
     * the task.
     */
    private boolean stopped = false;

    /**
     * Passing null detaches the task; results produced while detached are still stored in result.
     */
    public void bindTo(AppLicenseActivity activity) {
      this.appLicenseActivity = activity;
    }

    @Override
    protected AppRegisterLicenseOutput doInBackground(Void... params) {

      // Runs the registration call on a worker thread; the false argument is passed through to the
      // module unchanged.
      return AppLicenseRegistrationModule.getInstance().registerLicense(false);
    }

    @Override
    protected void onCancelled() {
      // A cancelled task reports a null result, which handleLicenseRegisterResult treats as "hide
      // progress and do nothing else".
      this.stopped = true;
      setResult(null);
    }

    @Override
    protected void onPostExecute(AppRegisterLicenseOutput result) {
      setResult(result);
    }

    /**
     * Both completion paths store the result first so a later activity instance can read it, then
     * notify the bound activity on the UI thread.
     */
    private void setResult(AppRegisterLicenseOutput result) {
      this.result = result;

      if (appLicenseActivity != null)
        appLicenseActivity.handleLicenseRegisterResult(result);
    }
  }

  /**
   * Ustawia tryb edycji klucza licencyjnego.
   *
   * @param editMode true gdy ustawienie trybu edycji, w przeciwnym wypadku false.
   */
  private void setLicenseEditMode(boolean editMode) {

    // Re-applying the same mode is a no-op, which is why onCreate can call this with the restored
    // value even when it is false.
    if (licenseEditMode == editMode)
      return;

    licenseEditMode = editMode;

    licenseKey.setEnabled(editMode);

    changeLicenseKey.setVisibility(editMode ? View.GONE : View.VISIBLE);
    saveLicenseKey.setVisibility(editMode ? View.VISIBLE : View.GONE);
    cancelLicenseKey.setVisibility(editMode ? View.VISIBLE : View.GONE);

    // While the key is being edited the register button is disabled and greyed, so registration
    // cannot run with an unsaved key.
    registerLicenseButton.setEnabled(!editMode);
    registerLicenseButton.setBackgroundResource(editMode ? R.color.applicenseclient_registration_button_disable : R.color.applicenseclient_registration_button);

    // Entering edit mode selects the whole key so typing replaces it.
    if (editMode) {
      licenseKey.selectAll();
      licenseKey.requestFocus();
    }
  }

  /**
   * Ustawia kontrolki
   * @param isRegistered true gdy aplikacja jest rejestrowana lub już zarejestrowana, w przeciwnym wypadku false.
   */
  private void setControls(boolean isRegistered)
  {
    // The true branch swaps the pre-registration UI (checkbox, button group, logo) for the key
    // field, status panel and register button; the false branch only sets the EULA link text,
    // leaving the layout's default visibility.
    if (isRegistered)
    {
      eulaCheckBox.setVisibility(View.GONE);
      showEulaButton.setText(Html.fromHtml(String.format(Locale.ENGLISH,
          getString(R.string.applicenseclient_eula_button), getString(R.string.app_name))));
      findViewById(R.id.applicenseclient_applicense_buttons).setVisibility(View.GONE);
      findViewById(R.id.applicenseclient_applicense_key).setVisibility(View.VISIBLE);
      findViewById(R.id.applicenseclient_applicense_status_panel).setVisibility(View.VISIBLE);
      findViewById(R.id.applicenseclient_applicense_register).setVisibility(View.VISIBLE);

      findViewById(R.id.applicenseclient_applicense_logo_image).setVisibility(View.GONE);
    } else {
      // Both branches format the EULA text with the app name under Locale.ENGLISH and parse the
      // result as HTML.
      showEulaButton.setText(
          Html.fromHtml(String.format(Locale.ENGLISH,getString(R.string.applicenseclient_eula_accept_button),
              getString(R.string.app_name))));
    }
  }

  /**
   * Shows a dismissible warning dialog with one close button, replacing whatever dialog was
   * tracked in lastDialog.
   */
  private void showErrorDialog(int errorMessageId) {
    if (lastDialog != null) {
      lastDialog.dismiss();
      lastDialog = null;
    }

    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.app_name)
        .setIcon(R.drawable.ic_action_warning)
        .setMessage(errorMessageId)
        .setNeutralButton(R.string.common_text_close, null)
        .create();

    dialog.setCanceledOnTouchOutside(true);
    dialog.show();

    lastDialog = dialog;
  }

  private void showRegisterLicenseDialog() {

    // From API 30 (R) all-files access is required; if missing, the system settings screen is
    // opened and the method returns, so the user must press the button again after granting it.
    // Below R, a missing WRITE_EXTERNAL_STORAGE permission also stops here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      if (!Environment.isExternalStorageManager()) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST_MANAGE_ALL_FILES_PERMISSION);
        return;
      }
    } else {
      if (requestPermissionsIfRequired()) return;
    }

    // Only reached once storage access is available; the previous dialog is dismissed so the
    // confirmation replaces it.
    if (lastDialog != null) {
      lastDialog.dismiss();
      lastDialog = null;
    }

    String confirmMessage = String.format(
          getString(R.string.applicenseclient_confirm_message_license_registration_request_format),
          getString(R.string.app_name));

    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.applicenseclient_confirm_message_license_registration_title)
        .setIcon(R.drawable.ic_action_warning)
        .setMessage(confirmMessage)
        .setPositiveButton(R.string.common_text_i_agree,
            new DialogInterface.OnClickListener() {
              // Agreeing starts the background registration and switches to the registration
              // layout in the same step, so the progress view and status panel are visible while
              // the request runs.
              public void onClick(DialogInterface dialog, int whichButton) {
                sendLicenseRegisterRequest();
                registrationMode = true;
                setControls(true);
              }
            })
        .setNegativeButton(R.string.common_text_i_dont_agree, null)
        .create();

    dialog.setCanceledOnTouchOutside(true);
    dialog.show();

    lastDialog = dialog;
  }

  /**
   * Shown from onBackPressed only when the app is not registered; the negative button just closes
   * the dialog.
   */
  private void showUnregisteredExitConfirmationDialog() {
    if (lastDialog != null) {
      lastDialog.dismiss();
      lastDialog = null;
    }

    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.applicenseclient_confirm_message_unregistrated_exit_title)
        .setIcon(R.drawable.ic_action_warning)
        .setMessage(R.string.applicenseclient_confirm_message_unregistrated_exit_request)
        .setPositiveButton(R.string.common_text_ok,
            new DialogInterface.OnClickListener() {
              // Confirming exit calls finishAndKillProcess, which moves the task to the
              // background.
              public void onClick(DialogInterface dialog, int whichButton) {
                finishAndKillProcess();
              }
            })
        .setNegativeButton(R.string.common_text_cancel, null)
        .create();

    dialog.setCanceledOnTouchOutside(true);
    dialog.show();

    lastDialog = dialog;
  }

  /**
   * Rozpoczyna edycję klucza rejestracji licencji.
   */
  private void startLicenseKeyEdition() {
    setLicenseEditMode(true);
  }

  /**
   * Kończy edycję klucza rejestracji lcencji.
   *
   * @param save true - gdy edytowany klucz ma zostać zapisany, w przeciwnym przypadku false.
   */
  private void stopLicenseKeyEdition(boolean save) {
    // Both keys are read before any change so the entered text can be compared with, and on cancel
    // restored to, the stored value.
    final AppLicenseRegistrationModule module = AppLicenseRegistrationModule.getInstance();
    final String originalLicenseKey = module.getAppLicenseKey();
    final String applicenseKey = licenseKey.getText().toString();

    // Saving happens only when save was requested and the entered key differs from the stored one
    // by StringUtils.equals with its flag set to true; saving an unchanged key behaves like
    // cancel.
    if (save && !StringUtils.equals(originalLicenseKey, applicenseKey, true)) {

      // A new key invalidates any earlier success, so the button goes back to the register label
      // before the key is stored.
      registerLicenseButton.setText(R.string.applicenseclient_applicense_register);

      // If the module rejects the key, an error is shown and the method returns early, leaving
      // edit mode active so the user can correct the text.
      if (!module.setAppLicenseKey(applicenseKey)) {
        showErrorDialog(R.string.applicenseclient_error_message_license_key_is_not_valid);
        return;
      }
      updateRegistrationStatus();

    } else
        licenseKey.setText(originalLicenseKey);

      // Reached after a successful save or after a cancel/unchanged save; edit mode ends in both
      // cases.
      setLicenseEditMode(false);
  }

  /**
   * Reads the current status once, paints the status panel from it and returns it so
   * handleLicenseRegisterResult can act on the same value.
   */
  private AppRegistrationStatus updateRegistrationStatus() {
    AppLicenseRegistrationModule module = AppLicenseRegistrationModule.getInstance();

    AppRegistrationStatus status = module.getRegistrationStatus();
    statusPanel.setBackgroundColor(getRegistrationStatusBackColor(status));
    statusInfo.setTextColor(getRegistrationStatusTextColor(status));
    statusInfo.setText(getRegistrationStatusString(status));
    statusInfoHead.setTextColor(getRegistrationStatusTextColor(status));

    // The expiration year is compared with the numeric string resource
    // applicenseclient_year_limit_of_full_version; a date in that year is treated as a full
    // licence and its expiration panel stays hidden, as it does when there is no date.
    int expirationYear = 0;
    if ( module.getAppLicenseExpirationDate() != null ) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(module.getAppLicenseExpirationDate());
      expirationYear = cal.get(Calendar.YEAR);
    } else
    {
      expirationInfoPanel.setVisibility(View.GONE);
    }

    if (module.getAppLicenseExpirationDate() != null && expirationYear!=Integer.valueOf(getString(R.string.applicenseclient_year_limit_of_full_version))) {
      // Worked example: a date 10 days and 5 hours ahead gives 10*86,400,000 + 18,000,000 ms,
      // which integer division by 86,400,000 truncates to 10 days; a date already past leaves
      // daysCount at 0.
      long distanceMillis = module.getAppLicenseExpirationDate().getTime() - new Date().getTime();
      int daysCount = 0;
      if (distanceMillis > 0)
        daysCount = (int)(distanceMillis / (24L * 3600L * 1000L));

      // Displays the localised date followed by the remaining days in parentheses, e.g. the date
      // then "(10 days)".
      expirationDateValue.setText(EXPIRATION_DATE_FORMAT.format(module.getAppLicenseExpirationDate()) + " (" + formatExpirationDays(daysCount) + ")");
      expirationDateValue.setSelected(true); // Special hint for TextView to start marquee
      expirationInfoPanel.setVisibility(View.VISIBLE);
    }
    else
    {
      expirationInfoPanel.setVisibility(View.GONE);
    }

    // The key field is filled from the module only when it is empty and a stored key exists, so
    // text the user has typed is not overwritten.
    if (licenseKey.getText().length() == 0 && !StringUtils.isNullOrEmpty(module.getAppLicenseKey()))
      licenseKey.setText(module.getAppLicenseKey());

    return status;
  }

  /**
   * Sprawdza kolor tekstu dla podanego statusu rejestracji.
   *
   * @param status status rejestracji.
   * @return kolor tekstu dla podanego statusu rejestracji.
   */
  private int getRegistrationStatusTextColor(AppRegistrationStatus status) {
    // Registered status uses black text (on its own background colour); every other status uses
    // white.
    int textColor;
    switch (status) {
      case APP_WAS_REGISTERED:
        textColor = Color.BLACK;
        break;
      default:
        textColor = Color.WHITE;
        break;
    }

    return textColor;
  }

  /**
   * Sprawdza kolor tła dla podanego statusu rejestracji.
   *
   * @param status status rejestracji.
   * @return kolor tła dla podanego statusu rejestracji.
   */
  private int getRegistrationStatusBackColor(AppRegistrationStatus status) {
    // Each background is a colour resource per status group: expired and device-time-set-back
    // share one, not-registered and upgraded share another, and any status not listed falls back
    // to black.
    Resources resources = getResources();

    int bgColor;
    switch (status) {
      case APP_WAS_REGISTERED:
        bgColor = resources.getColor(R.color.applicenseclient_registrationstatus_app_was_registered_bg);
        break;
      case NO_LICENSE_KEY:
        bgColor = resources.getColor(R.color.applicenseclient_registrationstatus_no_license_key_bg);
        break;
      case LICENSE_WAS_UPGRADED:
      case APP_WAS_NOT_REGISTERED:
        bgColor = resources.getColor(R.color.applicenseclient_registrationstatus_app_was_not_registered_bg);
        break;
      case UNLOCKING_KEY_IS_NOT_VALID:
        bgColor = resources.getColor(R.color.applicenseclient_registrationstatus_unlocking_key_is_not_valid_bg);
        break;
      case APP_LICENSE_WAS_EXPIRED:
      case DEVICE_TIME_WAS_SET_BACK:
        bgColor = resources.getColor(R.color.applicenseclient_registrationstatus_app_license_was_expired_bg);
        break;
      case WRONG_DATETIME:
        bgColor = resources.getColor(R.color.applicenseclient_registrationstatus_app_wrong_time_gb);
        break;
      default:
        bgColor = Color.BLACK;
        break;
    }

    return bgColor;
  }

  /**
   * Returns the string resource for a status; statuses without a case leave the result at 0.
   */
  private int getRegistrationStatusString(AppRegistrationStatus status) {
    int result = 0;
    switch (status) {
      case APP_WAS_REGISTERED:
        result = R.string.applicenseclient_registrationstatus_app_was_registered;
        break;
      case NO_LICENSE_KEY:
        result = R.string.applicenseclient_registrationstatus_no_license_key;
        break;
      case LICENSE_WAS_UPGRADED:
      case APP_WAS_NOT_REGISTERED:
        result = R.string.applicenseclient_registrationstatus_app_was_not_registered;
        break;
      case UNLOCKING_KEY_IS_NOT_VALID:
        result = R.string.applicenseclient_registrationstatus_unlocking_key_is_not_valid;
        break;
      case APP_LICENSE_WAS_EXPIRED:
        result = R.string.applicenseclient_registrationstatus_app_license_was_expired;
        break;
      case DEVICE_TIME_WAS_SET_BACK:
        result = R.string.applicenseclient_registrationstatus_device_time_was_set_back;
        break;
      case WRONG_DATETIME:
        result = R.string.applicenseclient_registrationstatus_wrong_datetime;
        break;
      case UNKNOWN:
        result = R.string.applicenseclient_registrationstatus_unknown;
        break;
    }

    return result;
  }

  /** Przenosi zadanie aplikacji w tło */
  private void finishAndKillProcess() {
    // Moves the whole task to the background rather than finishing the activity, so the activity
    // instance is kept.
    moveTaskToBack(true);
  }

  /**
   * Formatuje tekst opisujący datę wygaśnięcia
   *
   * @param daysCount podana liczba dni
   * @return sformatowany tekst
   */
  private String formatExpirationDays(int daysCount) {
    // Only exactly 1 uses the singular form; 0 and all other counts use the plural resource.
    String dayFormSuffix = getString(daysCount == 1 ? R.string.one_day : R.string.many_days);

    return new StringBuilder()
        .append(daysCount)
        .append(' ')
        .append(dayFormSuffix)
        .toString();
  }

  /**
   * The checkbox state is written to the module on every change and also recolours both
   * pre-registration buttons as enabled or disabled; the buttons stay clickable and their handlers
   * check the box themselves.
   */
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    AppLicenseRegistrationModule.getInstance().setWasEulaAccepted(isChecked);

    if (((CheckBox)buttonView).isChecked()){
      registerFullLicenseButton.setBackgroundResource(R.color.applicenseclient_registration_button);
      registerDemoLicenseButton.setBackgroundResource(R.color.applicenseclient_registration_button);
    } else {
      registerFullLicenseButton.setBackgroundResource(R.color.applicenseclient_registration_button_disable);
      registerDemoLicenseButton.setBackgroundResource(R.color.applicenseclient_registration_button_disable);
    }
  }

  /**
   * Public intent extra callers may set to an ActivityInfo orientation constant; read only on
   * first creation in onCreate.
   */
  public static final String REQUESTED_ORIENTATION_KEY = "REQUESTED_ORIENTATION_KEY";

  /**
   * Permissions checked by getRequiredPermissions before registration on platforms below API 30.
   */
  private static final String [] PERMISSIONS = new String[]{
      Manifest.permission.WRITE_EXTERNAL_STORAGE
  };

  // Request codes for permission requests
  public static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 100;
  /**
   * Request code for the all-files-access settings screen launched from showRegisterLicenseDialog,
   * matched in onActivityResult.
   */
  public static final int REQUEST_MANAGE_ALL_FILES_PERMISSION = 101;

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Instead of reading grantResults, the permissions are checked again; if any are still missing
    // a warning dialog explains why registration cannot continue.
    if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION) {
      if (getRequiredPermissions().length != 0) {
        PermissionDialog.showInstance(getFragmentManager(), getString(R.string.insufficient_permissions_warning));
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only launched on API 30 or newer, so isExternalStorageManager is available here; if access
    // is still not granted a warning dialog is shown.
    if (requestCode == REQUEST_MANAGE_ALL_FILES_PERMISSION) {
      if (!Environment.isExternalStorageManager()) {
        PermissionDialog.showInstance(getFragmentManager(), getString(R.string.insufficient_permissions_warning));
      }
    }
  }

  /**
   * Returns true when something was missing, telling the caller to stop; the user must retry after
   * the request completes.
   */
  private boolean requestPermissionsIfRequired() {
    final String [] permissions = getRequiredPermissions();
    if (permissions.length != 0) {
      // Runtime requests exist only from API 23 (M); on older versions the permissions cannot be
      // requested at runtime, so a warning is shown and the missing names are logged instead.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        requestPermissions(permissions, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION);
      else {
        PermissionDialog.showInstance(getFragmentManager(), getString(R.string.insufficient_permissions_warning));
        Log.e(TAG, "Permissions: " + Arrays.toString(permissions) + " have not been granted or have been revoked by the user.");
      }
      return true;
    }
    return false;
  }

  /** Zwraca tablicę uprawnień-stringów których aplikacja jeszcze nie uzyskała, ale powinna.
   * @return Zwraca tablicę żądanych uprawnień. Pusta tablica oznacza że wszystkie niezbędne uprawnienia już przyznane. */
  private String [] getRequiredPermissions() {
    // Collects every permission from PERMISSIONS that is not currently granted.
    final List<String> requiredPermissions = new ArrayList<>();
    for (String permission : PERMISSIONS) {
      if (ContextCompat.checkSelfPermission(this, permission)
          != PackageManager.PERMISSION_GRANTED)
        requiredPermissions.add(permission);
    }
    // An empty array means all required permissions are already granted.
    return requiredPermissions.toArray(new String[0]);
  }
}
