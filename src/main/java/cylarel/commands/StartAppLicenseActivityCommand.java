/*
 * Command that, when executed, opens AppLicenseActivity from the context given at construction.
 */
package cylarel.commands;

import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.libs.applicenseclient.activities.AppLicenseActivity;
import pl.com.norveno.android.libs.commons.commands.Command;

public class StartAppLicenseActivityCommand implements Command {
	/**
	 * Held for the command's lifetime, so each execution launches from this same context.
	 */
	private final Context context;

	public StartAppLicenseActivityCommand(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void executeCommand() {
		Intent intent = new Intent(context, AppLicenseActivity.class);
		context.startActivity(intent);		
	}

}
