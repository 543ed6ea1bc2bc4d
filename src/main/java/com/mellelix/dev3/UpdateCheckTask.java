/*
 * Fetches a CSV file for the current locale on a background thread, then on the UI thread decides
 * whether to download content, save the CSV and show a notice, or only report status.
 * doInBackground returns the CSV text, "ServerError", "ServerBusy" or an empty string.
 * onPostExecute turns "ServerError" and "" into toasts and hands any other string to a
 * ContentUpdater. When the updater's date differs from GuideConfig's updateNote, a passcode dialog
 * must be passed before handleResult runs. handleResult shows updateDialog and, 300 ms later,
 * picks the action from the updater's state.
 */
package com.mellelix.dev3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mellelix.bastei.R;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.util.AppPrefs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateCheckTask extends AsyncTask<String, Void, String> {

    Context context;
    String dirName;
    MessageDialog messageDialog;
    Dialog updateDialog;
    /**
     * When true, a check that finds nothing newer and no missing files still starts a download,
     * instead of cancelling updateDialog and showing the latest-version toast.
     */
    boolean manualUpdate;
    MainActivity.NoticeDialog noticeDialog;
    /**
     * Set while doInBackground runs and cleared in its finally block; a call that finds it already
     * set returns "ServerBusy" without fetching.
     */
    public boolean running = false;
    TextView processText;

    public UpdateCheckTask(Context context, String dirName, MessageDialog messageDialog, Dialog updateDialog, TextView processText, boolean manualUpdate, MainActivity.NoticeDialog noticeDialog) {
        this.context = context;

        this.dirName = dirName;
        this.messageDialog = messageDialog;
        this.updateDialog = updateDialog;
        this.processText = processText;
        this.manualUpdate = manualUpdate;
        this.noticeDialog = noticeDialog;
    }

    /**
     * Reached from onPostExecute directly or from the passcode dialog's OK button. A remote-newer
     * result wins over every other branch. Otherwise a needed update saves the CSV first, and then
     * missing files, a manual check or an automatic check decide what the dialog shows.
     */
    private void handleResult(final ContentUpdater updater) {
        try {
            updateDialog.show();
            // The no-argument Handler binds to the calling thread's looper, so the Runnable runs
            // on that thread 300 ms after updateDialog is shown.
            new Handler().postDelayed(new Runnable() {
                                          public void run() {
                                              updater.setProgressView(messageDialog, processText);
                                              if (updater.isRemoteNewer()) {
                                                  messageDialog.setContent(context.getString(R.string.PROGRAM_LOADING), context.getString(R.string.DOWNLOADING), updater.getUpdateUrl(), context.getString(R.string.CANCEL), View.GONE);
                                                  updater.startDownload();
                                              } else {
                                                  // The CSV is saved and the config singleton reset
                                                  // before its updateLink is read for the notice.
                                                  if (updater.needsUpdate()) {
                                                      updater.saveCsv();
                                                      GuideConfig.resetInstance();
                                                      noticeDialog.setNotice(GuideConfig.getInstance().updateLink);
                                                      // The notice dialog is shown only if it is not
                                                      // already on screen.
                                                      if (!noticeDialog.isShowing())
                                                          noticeDialog.show();
                                                  }
                                                  // Missing files take a message with a FINISH button
                                                  // and the VISIBLE flag; no download starts in this
                                                  // branch.
                                                  if (updater.hasMissingFiles())
                                                      messageDialog.setContent(context.getString(R.string.MAIN_PAGE_ERROR), context.getString(R.string.WILL_DOWNLOAD), updater.getUpdateUrl(), context.getString(R.string.FINISH), View.VISIBLE);
                                                  else {
                                                      if (manualUpdate) {
                                                          messageDialog.setContent(context.getString(R.string.PROGRAM_LOADING), context.getString(R.string.DOWNLOADING), updater.getUpdateUrl(), context.getString(R.string.CANCEL), View.GONE);
                                                          updater.startDownload();
                                                      } else {
                                                          updateDialog.cancel();
                                                          Toast.makeText(context, context.getString(R.string.LATEST_VERSION), Toast.LENGTH_LONG).show();
                                                      }
                                                  }
                                              }
                                          }
                                      }

                    , 300);

        } catch (Exception ex) {
            Log.i("aeee", "try catch");
        }
    }

    @Override
    protected String doInBackground(String... params) {
        if (running)
            return "ServerBusy";
        running = true;

        // Starts empty, so any path that reads no valid CSV returns "", which onPostExecute
        // reports as offline-only.
        String csvContent = "";
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.getActiveNetworkInfo();
        try {
            // URL is WebServer + "/" + workingLocale + "/" + CSV_FILE.
            URL url = new URL(context.getString(R.string.WebServer) + "/" + MelleLixApp.workingLocale + "/" + context.getString(R.string.CSV_FILE));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // Any status other than 200 yields "ServerError".
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(connection.getInputStream());

                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                boolean textOk = true;
                String line;
                do {
                    line = br.readLine();
                    if (line == null)
                        break;
                    // a '<' means the server returned markup instead of CSV
                    if (line.indexOf("<") != -1) {
                        textOk = false;
                        break;
                    }
                    // Each line is joined back with "\n", so the result always ends in a newline:
                    // lines "a,b" and "c,d" give "a,b\nc,d\n".
                    csvContent += line + "\n";
                } while (true);
                // One markup line discards everything read so far, not only the rest of the file.
                if (!textOk)
                    csvContent = "";
                in.close();
            } else {
                csvContent = "ServerError";
                Log.i("aeee", "ServerError");
            }
            connection.disconnect();
        } catch (IOException ioex) {
            // A connection that drops partway leaves no partial csv behind.
            csvContent = "";
            ioex.printStackTrace();
        } catch (Exception ex) {
            csvContent = "";
            Log.i("aeee", "NO Network");
        } finally {
            // Runs on every path, so a later execution of this instance is not blocked by a failed
            // fetch.
            running = false;
        }
        return csvContent;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (result.equals("ServerError"))
            Toast.makeText(context, context.getString(R.string.SERVER_ERROR), Toast.LENGTH_SHORT).show();
        else if (result.equals(""))
            Toast.makeText(context, context.getString(R.string.OFFLINE_ONLY), Toast.LENGTH_SHORT).show();
        else {
            final ContentUpdater updater = new ContentUpdater(context, result, dirName);
            final EditText passcodeInput;

            // The passcode gate applies only when the updater has a date that differs from
            // updateNote. A null date or a matching one goes straight to handleResult.
            if (updater.getUpdatedDate() != null) {
                Log.d("WebReader", updater.getUpdatedDate() + "," + GuideConfig.getInstance().updateNote);
                if (!updater.getUpdatedDate().equals(GuideConfig.getInstance().updateNote)) {
                    passcodeInput = new EditText(context);
                    passcodeInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.PASSCODE_REQUIRED));
                    builder.setView(passcodeInput);
                    builder.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // The typed text must equal the updater's date string exactly.
                            // Otherwise only the error dialog appears and handleResult is not
                            // called.
                            if (passcodeInput.getText().toString().equals(updater.getUpdatedDate()))
                                handleResult(updater);
                            else
                                AppPrefs.showMessageDialog(context, context.getString(R.string.PASSCODE_ERROR), null);
                        }
                    });
                    // Cancel does nothing beyond closing the dialog, so handleResult never runs
                    // for this result.
                    builder.setNegativeButton(context.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.show();
                    // Returning here keeps the handleResult call below from running before the
                    // passcode is checked.
                    return;
                }
            }
            handleResult(updater);
        }
    }
}
