/*
 * Writes the CSV for the given job ids on a background thread, then hands the written file to
 * IntentPicker through startActivityForResult, so the calling activity later receives
 * MainActivity.REQUEST_EXPORT. The progress view is shown in onPreExecute and hidden again in
 * onPostExecute, both of which run on the UI thread.
 */
package pl.com.jaldetra.dendroskop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public class ExportTask extends AsyncTask<Long, Void, Long[]> {

	private String	path;
	private Database db;
	private Activity context;
	private Resources res;
	private boolean delete;
	
	private int exportMode = 0;
	

	public ExportTask(Database db, String path, Activity context, boolean delete, int exportMode) {
		this.path = path;
		this.db = db;
		this.context = context;
		this.res = Engine.getResources();
		this.delete = delete;
		this.exportMode = exportMode;
	}

	@Override
	protected Long[] doInBackground(Long... jobIds) {
		File f = null;
		CsvManager manager = new CsvManager(db, jobIds, 0L, path);
		// Mode 0 selects writeProcessedData, and any other value selects writeData.
		if(exportMode==0)
			f = manager.writeProcessedData();
		else
			f = manager.writeData();
		// When the file does not exist, no picker is started and no message is shown, but the ids
		// are still returned.
		if (f.exists()) {
			try {
				// Starts intent picker
				Intent intent = new Intent(context, IntentPicker.class);
				intent.putExtra("fileUriKey", f.getAbsolutePath());
				intent.putExtra("fileMimePicker", "text/csv");

				// The deleteFiles extra is added only when deletion was requested, so otherwise
				// the picker finds it absent rather than false.
				if (delete) {
					intent.putExtra("deleteFiles", delete);
				}

				context.startActivityForResult(intent, MainActivity.REQUEST_EXPORT);

			} catch (ActivityNotFoundException e) {
				toast(R.string.export_no_matching_apps);
			} catch (Exception e) {
				toast(R.string.problem);
				Log.d("ExportTask", String.valueOf(e.getMessage()));
			}
		}
		return jobIds;
	}

	/** A toast needs a Looper, so it is shown on the UI thread rather than the background one. */
	private void toast(final int message) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, res.getString(message), Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onPreExecute() {
		context.findViewById(R.id.progress).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPostExecute(Long[] result) {
		context.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
	}

}
