/*
 * Keeps a local copy of a guide's content in step with a csv fetched from the server. The csv
 * constructor reads the UPDATED row and creates the shared downloader. startDownload then turns
 * the csv rows into file names, drops any name that would resolve outside the temp folder, and
 * queues one task per name. Each finished task comes back through taskListener, which counts it
 * and, after the last one, either reports the failure or installs the files, posting all view work
 * to the main looper. needsUpdate, isRemoteNewer and hasMissingFiles inspect the stored csv and
 * files, while the list adapters use an instance only for getLocalFile paths.
 */
package com.mellelix.dev3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.mellelix.bastei.R;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.util.DownloadListener;
import com.mellelix.dev3.util.DownloadManager;
import com.mellelix.dev3.util.DownloadTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;

/**
 * Downloads every file named in the guide csv into a temp subfolder. Only when all tasks finish,
 * and nothing was cancelled or broke off with a network error, it replaces the files in the
 * content directory and then stores the csv. The downloader and the counters are static, so they
 * are shared by all instances.
 */
public class ContentUpdater {
    /**
     * Assigned only by the csv constructor, so an instance built with the plain constructor sees
     * whatever an earlier instance created, or null; cancel checks for that.
     */
    private static DownloadManager downloader;
    private Context context;
    private String baseUrl;
    private ArrayList<String> fileNames;
    /**
     * Incremented once per queueDownload call and never reset; completion is judged by the static
     * counters instead.
     */
    int queuedCount;
    /**
     * Both counters are reset together by startDownload. The listener increments completedCount
     * under the class lock because the counters are static and seen by every instance.
     */
    private static Integer totalCount=0;
    private static Integer completedCount = 0;
    /**
     * Ids of queued tasks that have not finished yet; queueDownload adds them and the listener
     * removes them.
     */
    private ArrayList<Long> taskIds;
    private ArrayList<String> localNames;
    private String dirName;
    private String localDir;
    private SharedPreferences prefs;
    private String csvContent;
    private TextView progressText;
    private MessageDialog dialog;
    /**
     * downloadUrls holds the URLs from DOWNLOAD rows, which are fetched as given rather than under
     * baseUrl.
     */
    private ArrayList<String> extraNames, otherNames, downloadUrls;
    /**
     * Set by cancel; while true, the listener skips both end-of-run branches, so nothing is moved
     * or saved.
     */
    private boolean cancelled = false;
    /**
     * Set by the listener for any task without a result whose error is not an HTTP status; nothing
     * on this instance clears it.
     */
    private boolean failed = false;
    /**
     * Fields 2 and 3 of the UPDATED row; they stay null when the row is missing or the field is
     * empty.
     */
    private String updatedDate = null;
    private String updateUrl = null;
    /**
     * Receives each finished task from the shared downloader. Views are touched only inside
     * Runnables posted to the main looper, never directly in this callback.
     */
    private DownloadListener taskListener = new DownloadListener() {
        @Override
        public void onTaskFinished(DownloadTask task) {
            synchronized (ContentUpdater.class) {
                taskIds.remove(task.getId());
                completedCount ++;
            }
            // A network error fails the run; a file the server does not have (an HTTP status)
            // does not.
            if (task.getResult() == null && !task.getError().startsWith("HTTP "))
                failed = true;
            Log.d(context.getPackageName(), "runText="+String.valueOf(completedCount) + ", result="+task.getResult() + ", error=" + task.getError() + ",cancel="+cancelled);
            // Progress text is updated for every task except the last. With 3 of 8 done it reads
            // "3/8   37%", because 37.5 is cut to an int.
            if (completedCount < totalCount) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressText.getVisibility() == View.VISIBLE)
                            progressText.setText(String.valueOf(completedCount) + "/" + String.valueOf(totalCount) + "   "
                                    + (int)((double)completedCount/totalCount*100.0) + "%");
                    }
                });
            }
            // equals compares the boxed counters by value; == would compare Integer objects, which
            // are distinct instances for values above 127 by default.
            if (completedCount.equals(totalCount) && !cancelled && failed) {
                // A download broke off: the stored guide and csv stay, so the next start tries
                // again.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progressText.setVisibility(View.GONE);
                        dialog.showMessage(context.getString(R.string.PROGRAM_LOADING),
                                context.getString(R.string.OFFLINE_ONLY), updateUrl,
                                context.getString(R.string.OK), View.VISIBLE);
                    }
                });
            } else if (completedCount.equals(totalCount) && !cancelled) {
                // Every plain file here is deleted, including the old csv; subdirectories such as
                // temp stay. The temp files then move up, and the csv is written last. A run that
                // stops partway therefore leaves no matching csv, and needsUpdate reports true next
                // time.
                // remove all file from directory
                File dir = new File(localDir);
                File[] files = dir.listFiles();
                for (File f : files) {
                    if (!f.isDirectory()) {
                        f.delete();
                    }
                }
                // get all files from temp directory
                File temp = new File(localDir + "/temp");
                // renameTo moves each temp file up under its own name, into a folder whose plain
                // files were just deleted; the temp folder itself is kept.
                files = temp.listFiles();
                for (File f : files) {
                    f.renameTo(new File(localDir + "/" + f.getName()));
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progressText.setVisibility(View.GONE);
                        dialog.showMessage(context.getString(R.string.PROGRAM_LOADING),
                                context.getString(R.string.DOWNLOAD_COMPLETE_RESTART), updateUrl,
                                context.getString(R.string.OK), View.VISIBLE);
                    }
                });
                // saveCsv runs inline on the listener's thread, after the moves, not inside the
                // posted Runnable.
                saveCsv();
            }
        }
    };

    public ContentUpdater(Context context, String dirName) {
        this.context = context;
        // Remote files live under the WebServer string plus the working locale, for example
        // server/locale/home.jpg.
        this.baseUrl = context.getString(R.string.WebServer) + "/" + MelleLixApp.workingLocale;
        this.dirName = dirName;
        // Every local path is built on the app-specific external folder named dirName.
        this.localDir = context.getExternalFilesDir(dirName).toString();
        this.fileNames = new ArrayList<>();

        this.taskIds = new ArrayList<>();
        this.localNames = new ArrayList<>();
        this.prefs = context.getSharedPreferences("Data", Context.MODE_PRIVATE);
        this.extraNames = new ArrayList<>();
        this.otherNames = new ArrayList<>();
        this.downloadUrls = new ArrayList<>();
    }

    // constructor with csv content to be downloaded
    public ContentUpdater(Context context, String response, String dirName) {
        this(context, dirName);

        // U+FEFF is the byte order mark. Removing every one keeps a leading mark from hiding the
        // first row's key from the startsWith and equals checks.
        csvContent = response.replace("\uFEFF", "");
        // Replaces the shared downloader with one that reports to this instance's listener.
        downloader = new DownloadManager(taskListener);
        Scanner scanner = new Scanner(csvContent);
        while (scanner.hasNextLine()) {
            String oneLine = scanner.nextLine();
            // Only the first row starting exactly with "UPDATED," is read, and the loop breaks
            // after it. For "UPDATED,x,d,u", updatedDate becomes "d" and updateUrl becomes "u";
            // field 1 is left for isRemoteNewer.
            if(!oneLine.startsWith("UPDATED,")) continue;
            String[] csv = oneLine.split(",");
            if (csv[0].toUpperCase().equals("UPDATED")) {
                if (csv.length>2 && csv[2].length() > 0)
                    updatedDate = csv[2];
                if (csv.length>3 && csv[3].length() > 0)
                    updateUrl = csv[3];
            }
            break;
        }
        scanner.close();
    }

    /**
     * The listener uses both views without null checks, so this must be set before any task
     * finishes.
     */
    public void setProgressView(MessageDialog dialog, TextView progress) {
        this.dialog = dialog;
        progressText = progress;
    }

    private void queueDownload(String resourceURL, String fileName) {
        queuedCount++;

        // Each task writes into temp. A leftover file with the same name is deleted first.
        File fileLocal = new File(localDir + "/temp/", fileName);
        if(fileLocal.exists()) fileLocal.delete();
        DownloadTask task = new DownloadTask(resourceURL, fileLocal.getAbsolutePath());
        downloader.enqueue(task);
        Log.d(context.getPackageName(), "queue " + task.getId());
        taskIds.add(task.getId());
        localNames.add(fileName);
    }

    public void cancel() {
        // The flag is set before cancelAll, so tasks that finish during cancellation already skip
        // installing.
        cancelled = true;
        if(downloader != null)
            downloader.cancelAll(); // stop downloads
    }

    /**
     * readFile rejoins the stored lines with "\n" and ends with one. The hashes therefore match
     * only when csvAsset has the same text with "\n" line ends and a final newline.
     */
    public boolean isCsvMatching(String csvAsset) {
        return md5(csvAsset).equals(md5(readFile(context.getString(R.string.CSV_FILE))));
    }

    /**
     * Needs the csv constructor, since it reads csvContent and queueDownload uses the shared
     * downloader.
     */
    public void startDownload() {
        completedCount = totalCount = 0;
        // Download resources
        fileNames.add("home.jpg");
        fileNames.add("caption.jpg");
        fileNames.add("site.png");

        File tempDir = new File(localDir + "/temp");
        if(!tempDir.exists()) {
            tempDir.mkdirs();
        }

        // parse the csv lines up to the END line
        String[] lines = csvContent.split("\n");
        int lineIndex = 0;
        while (parseLine(lines[lineIndex].split(","), lineIndex)) {
            lineIndex++;
        }

        // Names are checked in their local form, with hyphens as underscores. A name like
        // "../x.png" resolves outside temp and is dropped, never queued.
        for (Iterator<String> it = fileNames.iterator(); it.hasNext(); ) {
            if (!isInsideDir(tempDir, it.next().replace("-", "_"))) it.remove();
        }
        for (Iterator<String> it = downloadUrls.iterator(); it.hasNext(); ) {
            String url = it.next();
            if (!isInsideDir(tempDir, url.substring(url.lastIndexOf("/")+1))) it.remove();
        }

        // The server name keeps its hyphens and the local copy uses underscores: "a-b.jpg" is
        // fetched from baseUrl/a-b.jpg and saved as temp/a_b.jpg.
        for (String filename : fileNames) {
            String localName = filename.replace("-", "_");
            queueDownload(baseUrl + "/" + filename, localName);
        }
        for (String url : downloadUrls) {
            queueDownload(url, url.substring(url.lastIndexOf("/")+1));
        }
        // Equals the number of tasks just queued, since both lists were filtered before queueing.
        totalCount = fileNames.size() + downloadUrls.size();
        Log.i("in", String.valueOf(totalCount));
    }

    public File getLocalFile(String fileName) {
        return new File(localDir + "/" + fileName);
    }

    private boolean isInsideDir(File dir, String name) {
        try {
            // The trailing separator keeps a sibling such as temp2 from passing the prefix test;
            // an IOException counts as outside.
            String base = dir.getCanonicalPath() + File.separator;
            return new File(dir, name).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the MD5 of the default-charset bytes of text as 32 lowercase hex digits.
     */
    public String md5(String text) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            digest = null;
            System.out.println("Exception while encrypting to md5");

            ex.printStackTrace();
        }
        byte[] bytes = text.getBytes();
        digest.update(bytes, 0, bytes.length);
        BigInteger md5Digest = new BigInteger(1, digest.digest());
        // BigInteger drops leading zeros, so the hex is padded back to 32 digits; a digest
        // starting with byte 0x0a gives a string starting with "0a".
        String result = md5Digest.toString(16);
        while (result.length() < 32) {
            result = "0" + result;
        }
        return result;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }
    public String getUpdateUrl() {
        return updateUrl;
    }

    /**
     * True when the folder or the stored csv is missing, creating the folder on the way; otherwise
     * true when the stored csv's hash differs from csvContent's.
     */
    public boolean needsUpdate() {
        File dir = new File(localDir);
        File csv_file = new File(localDir + "/" + context.getString(R.string.CSV_FILE));
        if (!dir.exists()) {
            dir.mkdir();
            return true;
        } else if (!csv_file.exists()) {
            return true;
        }
        return !isCsvMatching(csvContent);
    }

    public boolean hasMissingFiles() {
        // Six fixed names are checked, and the method returns true at the first one missing from
        // the content folder.
        String [] list = {"home.jpg", "caption.jpg", "button_a.png", "button_b.png", "button_c.png", "button_d.png"};
        for(String f : list) {
            if(!getLocalFile(f).exists()) return true;
        }
        return false;
    }

    // compare dates between the given csv and the one in storage.
    public boolean isRemoteNewer() {
        // Field 1 of each csv's first line is compared as text, so a later date must also sort
        // later as a string, as a year-first format does. A missing folder or file, an unreadable
        // stored csv or a missing field gives true.
        File dir = new File(localDir);
        File csv_file = new File(localDir + "/" + context.getString(R.string.CSV_FILE));
        if (!dir.exists()) {
            dir.mkdir();
            return true;
        } else if (!csv_file.exists()) {
            return true;
        }

        // check the date line in old csv file
        String oldDate = null;
        try {
            BufferedReader br = new BufferedReader(new FileReader(csv_file));
            // Only the first line of the stored file is read.
            String line = br.readLine();
            if(line != null) {
                String[] arr = line.split(",");
                if(arr.length > 1) oldDate = arr[1];
            }
            br.close();
        } catch (IOException e) {
        }

        String newDate = null;
        Scanner scanner = new Scanner(csvContent);
        String oneLine = scanner.nextLine();
        if(oneLine != null) {
            String[] csv = oneLine.split(",");
            if(csv.length > 1) newDate = csv[1];
        }
        scanner.close();
        return oldDate == null || newDate == null || newDate.compareTo(oldDate) > 0;
    }

        /**
         * The first field picks the row type. END stops parsing. DOWNLOAD gives a URL in field 1.
         * A numeric or single-letter row gives button files plus a count in field 2. A REFn row
         * gives an icon stem in field 2, except YOUTUBE or WEB. A BUTTON row gives icon stems in
         * fields 2 and 4, each fetched as _0 and _1 png. Rows lacking these fields throw.
         */
        private boolean parseLine(String[] csv, int lineIndex) {
        // Keys are matched ignoring case. Returning true lets startDownload move on to the next
        // row.
        if(csv[0].toUpperCase().equals("END")) return false;
        if (csv[0].toUpperCase().equals("DOWNLOAD")) {
            downloadUrls.add(csv[1]);
        } else if (GuideConfig.isNumeric(csv[0]) || GuideConfig.isSingleLetter(csv[0])) {
            // For a row keyed "a" with "2" in field 2, this adds button_a.html, button_a.png,
            // button_a.mp3 and button_a_pano.jpg, then button_a_01.jpg, button_a_01.txt,
            // button_a_02.jpg and button_a_02.txt.
            String formatted = addButtonFiles(csv[0], lineIndex);
            addNumberedFiles(csv[2], formatted);
        } else if (csv[0].toUpperCase().matches("REF\\d+")) {
            // YOUTUBE and WEB rows need no download, because ReferenceListAdapter shows bundled
            // icons for those types. Other stems keep their csv case here, unlike names passed
            // through addFileName.
            if (!csv[2].toUpperCase().equals("YOUTUBE") && !csv[2].toUpperCase().equals("WEB")) {
                fileNames.add(csv[2] + ".png");
            }
        } else if(csv[0].toUpperCase().startsWith("BUTTON")) {
            Log.d("SDCard", csv.toString());
            // Field 2 is used only when at least four fields exist, and field 4 only when at least
            // six exist.
            if(csv.length > 3) {
                String iconStem = csv[2];
                fileNames.add(iconStem + "_0.png");
                fileNames.add(iconStem + "_1.png");
            }
            if(csv.length > 5) {
                String iconStem = csv[4];
                fileNames.add(iconStem + "_0.png");
                fileNames.add(iconStem + "_1.png");
            }
        }
        return true;
    }

    private void addNumberedFiles(String max, String formatted) {
        String[] filetypes = new String[] { "jpg", "txt" };
        // An empty count means no numbered files; a non-numeric count makes parseInt throw.
        if(max.equals("")) max = "0";
        int count = Integer.parseInt(max.trim());
        for (int i = 1; i <= count; i++) {
            // %02d pads to two digits: 7 gives _07, while 100 stays _100.
            String filename = formatted + "_" + String.format("%02d", i);
            for (int k = 0; k < filetypes.length; k++) {
                addFileName(filename + "." + filetypes[k]);
            }
        }
    }

    private String addButtonFiles(String rowKey, int buttonNum) {
        String[] filetypes = new String[] { "html", "png", "mp3" };
        String formatted;
        if (GuideConfig.isSingleLetter(rowKey)) {
            // Letter keys get a button_ prefix and numeric keys are used as they are. addFileName
            // then lowercases, so "A" becomes button_a.
            formatted = "button_" + rowKey;
        } else {
            formatted = rowKey;
        }
        for (int k = 0; k < filetypes.length; k++) {
            addFileName(formatted + "." + filetypes[k]);
        }
        addFileName(formatted + "_pano.jpg");
        return formatted;
    }

    private void addFileName(String fullName) {
        // Lowercasing means every name built through here is requested and stored in lower case.
        fullName = fullName.toLowerCase();
        Log.d("SDCard", "Add download name=" + fullName);
        fileNames.add(fullName);
    }

    /**
     * Returns the file's lines, each followed by "\n", or an empty string on any IOException,
     * including a missing file.
     */
    private String readFile(String filename) {
        String text = "";
        // Get the text file
        File file = new File(localDir +"/"+ filename);

        // Read text from file
        try {
            FileInputStream fis = new FileInputStream (file);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String line = null;
            while ((line = br.readLine()) != null) {
                text += line + "\n";
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return text;
    }

    /**
     * Called after the temp files are moved. The old copy is deleted first, and writeFile creates
     * it again.
     */
    public void saveCsv() {
        File file = new File(localDir +"/"+ context.getString(R.string.CSV_FILE));
        if(file.exists()) {
            file.delete();
        }
        writeFile(file, csvContent);
        Log.i("saveCsv!!!", "saveCsv");
    }

    /**
     * Writes str with the platform default charset. An IOException is printed and not rethrown.
     */
    private void writeFile(File file, String str) {
        try {
            OutputStreamWriter outWriter;
            FileOutputStream fOut;
            file.createNewFile();
            fOut = new FileOutputStream(file);
            outWriter = new OutputStreamWriter(fOut);
            outWriter.append(str);
            // Closing the writer flushes its buffer before the underlying stream is closed.
            outWriter.close();
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
