/*
 * Opens GrowthsActivity for an area, first showing an info dialog unless the user has already
 * confirmed it. The dialog calls back onClose, which can record the confirmation and then opens
 * the activity.
 */
package pl.com.jaldetra.dendroskop;

import android.app.Activity;
import android.content.Intent;

import pl.com.jaldetra.dendroskop.entity.Area;

public class GrowthsInfoObserver implements InfoDialog.InfoDialogObserver {
	private Activity activity;
	private Area area = null;

	public GrowthsInfoObserver(Activity activity) {
		this.activity = activity;
	}
	
	private void startGrowthsActivity() {
		Intent intent = new Intent(activity, GrowthsActivity.class);
		intent.putExtra(GrowthsActivity.PARAM_AREA, area);
		activity.startActivity(intent);
	}
	
	protected void requestInfo(Area area) {
		// The area is kept here because the activity may be started later, from onClose.
		this.area = area;
		
		// If growths info is confirmed, jump to growths
		if (Engine.isGrowthsInfoConfirmed()) {
			startGrowthsActivity();
		} else {
			// Show growths info dialog
	    	InfoDialog growthsInfo = new InfoDialog().init(
	    			R.string.growths_title, R.string.growthsinfo_info, this);
	    	growthsInfo.show(activity.getFragmentManager(), null);
		}
	}

	@Override
	public void onClose(boolean noShowAgainChecked) {
		if (noShowAgainChecked)
			Engine.confirmGrowthsInfo();
		// Jump to growths:
		startGrowthsActivity();
	}
}
