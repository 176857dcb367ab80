/*
 * Shows the contents of the newest crash logs and lets the user email them as attachments. On
 * first creation it empties a "temp" folder under "logs", copies every ".dendroLog" file from
 * "logs" into it, renames the originals to ".log" and keeps the paths of the copies. On recreation
 * it restores that path list from the saved state, so the copy and rename steps are not repeated.
 * The text of the first copy fills the dialog, and the send button hands all copies to a share
 * chooser through FileProvider URIs.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import pl.com.jaldetra.dendroskop.Engine;
import pl.com.jaldetra.dendroskop.R;

public class CrashReportDialog extends DialogFragment{

	public static final String TAG = CrashReportDialog.class.getSimpleName();
	public static final String REPORT_TAG = "Report";
	private static final String TITLE = "Problem";
	private static final String FILES_TO_SEND_KEY = "fileToSend";

	private ScrollView crashScroll;
	private TextView crashReportText;
	private TextView expandCrashReport;
	private String report;
	/**
	 * Paths of the copies in the temp folder. The first entry supplies both the text shown in the
	 * dialog and the email subject.
	 */
	private ArrayList<String> logsToSend;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// A null bundle means a fresh dialog. A recreated one must not copy again, because the
		// originals have already been renamed and no ".dendroLog" files would be left.
		if (savedInstanceState == null) {
			prepareLogsToSend();
			// The rename has to follow the copy, since getLogFiles only matches ".dendroLog" names
			// and would find nothing to copy once the originals are renamed.
			setLogsAsOld();
			logsToSend = getLogFilesToSend();
		} else {
			logsToSend = savedInstanceState.getStringArrayList(FILES_TO_SEND_KEY);
		}
		final View view = getActivity().getLayoutInflater().inflate(R.layout.crash_report_dialog, null);
		crashScroll = (ScrollView) view.findViewById(R.id.crash_report_scrollView);
		crashReportText = (TextView) view.findViewById(R.id.crash_report_content);
		report = getReportContent();
		// getReportContent returns null only when the list is null or empty, so a dialog with no
		// logs dismisses itself.
		if (report != null) {
			crashReportText.setText(report);
		} else {
			dismiss();
		}
		expandCrashReport = (TextView) view.findViewById(R.id.crash_report_expand);
		expandCrashReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The expand link works one way: it reveals the scroll view and hides itself, and
				// nothing in this class collapses the view again.
				if (crashScroll.getVisibility() == View.GONE) {
					crashScroll.setVisibility(View.VISIBLE);
					expandCrashReport.setVisibility(View.GONE);
				}
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setPositiveButton(R.string.crash_report_dialog_send, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendLog();
			}
		});
		builder.setNegativeButton(R.string.crash_report_dialog_dontsend, null);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setTitle(TITLE);
		Engine.setLogsToSend(false);
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keeping the list here is what allows onCreateDialog to skip the copy and rename after
		// recreation.
		outState.putStringArrayList(FILES_TO_SEND_KEY, logsToSend);
		super.onSaveInstanceState(outState);
	}

	private void sendLog(){
		// The action is chosen by count: two or more files use ACTION_SEND_MULTIPLE with a list of
		// streams, one file uses ACTION_SEND, and an empty list starts nothing.
		if (logsToSend.size() > 1) {
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("text/plain");
			String aEmailList[] = { getString(R.string.report_email_address) };
			intent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
			// The subject is the file name of the first copy, for example "a.dendroLog".
			String subject = new File(logsToSend.get(0)).getName();
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			Uri uri;
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (String log : logsToSend) {
				// The authority is the package name plus ".provider". It must match the
				// FileProvider authority the app declares, or getUriForFile throws.
				uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(log));
				uris.add(uri);
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			getActivity().startActivity(Intent.createChooser(intent, getString(R.string.crash_report_dialog_chooser_title)));
		} else if (logsToSend.size() == 1) {
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			String aEmailList[] = { getString(R.string.report_email_address) };
			intent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
			String subject = new File(logsToSend.get(0)).getName();
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(logsToSend.get(0)));
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			getActivity().startActivity(Intent.createChooser(intent, getString(R.string.crash_report_dialog_chooser_title)));
		}
	}

	private void prepareLogsToSend() {
		File logDir = new File(Engine.getLogsPath(getActivity()), "logs");
		File tempDir = new File(logDir, "temp");
		// The temp folder is created if missing and then emptied, so copies left from an earlier
		// report are not sent again.
		tempDir.mkdirs();
		for (File f : tempDir.listFiles()) {
			f.delete();
		}
		for (File logFile : getLogFiles()) {
			InputStream in = null;
			OutputStream out = null;
			try {
				try {
					in = new FileInputStream(logFile);
					out = new FileOutputStream(new File(tempDir, logFile.getName()));
					byte[] buffer = new byte[1024];
					int read;
					// read returns -1 at end of file, so the loop copies up to 1024 bytes per pass
					// until the whole file is written.
					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
					in.close();
					out.close();
				} finally {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void setLogsAsOld() {
		File[] files = getLogFiles();
		if (files != null && files.length > 0) {
			for (File outdated : files) {
				// replace works on the whole path, so "/d/logs/a.dendroLog" becomes
				// "/d/logs/a.log".
				outdated.renameTo(new File(outdated.getPath().replace(".dendroLog", ".log")));
			}
		}
	}

	private String getReportContent() {
		StringBuilder builder = new StringBuilder();
		if (logsToSend != null && logsToSend.size() > 0) {
			FileReader fReader = null;
			BufferedReader bReader = null;
			String line;
			try {
				// Only the first file is read for display. Each line gets a '\n', so "a\r\nb" is
				// shown as "a\nb\n".
				fReader = new FileReader(logsToSend.get(0));
				bReader = new BufferedReader(fReader);
				while ((line = bReader.readLine()) != null) {
					builder.append(line);
					builder.append('\n');
				}
				bReader.close();
				fReader.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				try {
					if (bReader != null) {
						bReader.close();
					}
					if (fReader != null) {
						fReader.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// On a read error this returns whatever was read before the failure, which may be an
			// empty string but is never null.
			return builder.toString();
		} else {
			return null;
		}
	}

	private File[] getLogFiles() {
		File logDir = new File(Engine.getLogsPath(getActivity()));
		File logPath = new File(logDir, "logs");
		return logPath.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".dendroLog");
			}
		});
	}

	private ArrayList<String> getLogFilesToSend() {
		File logDir = new File(Engine.getLogsPath(getActivity()), "logs");
		File logPath = new File(logDir, "temp");
		File[] logsList = logPath.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// The copies keep their ".dendroLog" names, so the same suffix filter that finds
				// the originals also finds them.
				return filename.endsWith(".dendroLog");
			}
		});
		ArrayList<String> files = new ArrayList<String>();
		for (int i=0; i < logsList.length; i++){
			files.add(logsList[i].getPath());
        }
		return files;
	}

	public boolean areLogsToSend() {
		// This relies on onCreateDialog having already set the list.
		return !logsToSend.isEmpty();
	}

}
