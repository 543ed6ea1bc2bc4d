package com.mellelix.dev3;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mellelix.bastei.R;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.util.AppPrefs;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Updating the guide against a static web server on the port WebServer names. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Written into the served csv's NAME row by publishNewGuide, so finding it in the stored csv
     * or on screen shows that the new guide was taken.
     */
    private static final String NEW_NAME = "New Harbour Walk";
    /**
     * Put into both UPDATED fields of the served csv; the tests enter this same string as the
     * passcode, and 2099-01-02 is refused.
     */
    private static final String PASSCODE = "2099-01-01";
    /**
     * Filled on the server's handler thread and read on the test thread, hence the copy-on-write
     * list; every path is recorded, 404s included.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /**
     * Volatile because the test changes it while the server thread reads it; null means no request
     * is cut off.
     */
    private volatile String dropped;  // the server's connection breaks off halfway through this file
    /**
     * The folder the server serves from; its en subfolder starts as a copy of the bundled assets,
     * so an unedited site holds the same guide the app has.
     */
    private File site;

    @Before
    public void setUp() throws Exception {
        // a fresh process: the guide the application just restored, no server yet
        GuideConfig.resetInstance();
        site = Files.createTempDirectory("site").toFile();
        File en = new File(site, "en");
        en.mkdirs();
        // Only the top level of assets/en is copied; a request for /en/<name> reaches it through
        // new File(site, path) in serve.
        for (String name : AppHost.context().getAssets().list("en")) {
            try (InputStream in = AppHost.context().getAssets().open("en/" + name)) {
                Files.copy(in, new File(en, name).toPath());
            }
        }
        AppHost.grantAll();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, so the port is free for the next test's serve.
        if (server != null) server.stop(0);
        // GuideConfig's instance outlives the test: leave it on the bundled guide
        MelleLixApp.restoreBundledResources(AppHost.context(), true);
        GuideConfig.resetInstance();
    }

    @Test
    public void newGuideIsDownloadedAndShownAfterRestart() throws Exception {
        publishNewGuide();
        // The served 1_01.txt gets new text so the test can tell a downloaded file from the
        // bundled one.
        write("1_01.txt", "new caption");
        serve();
        MainActivity home = AppHost.startMain().get();
        enterPasscode(PASSCODE);
        Dialog status = waitForDialog(R.id.updataText, text(R.string.DOWNLOAD_COMPLETE_RESTART));

        String progress = ((TextView) status.findViewById(R.id.processText)).getText().toString();
        // The progress line is n/total, three spaces, then the percentage, e.g. 7/9   77%.
        Matcher m = Pattern.compile("(\\d+)/(\\d+)   (\\d+)%").matcher(progress);
        assertTrue(progress, m.matches());
        int n = Integer.parseInt(m.group(1)), total = Integer.parseInt(m.group(2));
        // The percentage is truncated, not rounded: 7 / 9 * 100 = 77.7..., which the cast makes
        // 77.
        assertEquals((int) ((double) n / total * 100.0), Integer.parseInt(m.group(3)));
        assertTrue(requests.contains("/en/guide.png"));   // REF1's own icon
        assertTrue(requests.contains("/en/map.jpg"));   // the DOWNLOAD row
        assertFalse(requests.contains("/en/Videos.png")); // a page title, not an icon
        // Downloaded files are read back from the app's guide folder, not from the site.
        assertEquals("new caption", read("1_01.txt"));
        assertTrue(new File(guideDir(), "map.jpg").exists());
        assertTrue(read("guide.csv").contains("NAME," + NEW_NAME));

        assertEquals(text(R.string.OK), ((TextView) status.findViewById(R.id.statusBtn)).getText().toString());
        status.findViewById(R.id.statusBtn).performClick();
        // The OK button restarts MainActivity; follow returns the activity that home started,
        // which now reads the new csv.
        MainActivity again = AppHost.follow(home, MainActivity.class).get();
        assertEquals(NEW_NAME, ((TextView) again.findViewById(R.id.nearbyText)).getText().toString());
    }

    @Test
    public void offlineServerErrorAndWrongPasscodeLeaveTheGuide() throws Exception {
        // No server is running yet, so the guide check cannot connect and the app reports offline
        // use only.
        AppHost.startMain();
        assertTrue(AppHost.runClock(() -> ShadowToast.showedToast(text(R.string.OFFLINE_ONLY)), 20000));

        File csv = new File(site, "en/guide.csv"), away = new File(site, "guide.csv");
        // Moving the csv out of en makes /en/guide.csv a 404 while the server still answers, which
        // the app reports as a server error instead of offline.
        csv.renameTo(away);
        serve();
        AppHost.startMain();
        assertTrue(AppHost.runClock(() -> ShadowToast.showedToast(text(R.string.SERVER_ERROR)), 20000));

        away.renameTo(csv);
        publishNewGuide();
        // Cleared so that the check below sees only this third start's requests.
        requests.clear();
        AppHost.startMain();
        // One day off from PASSCODE, so it has to be refused.
        enterPasscode("2099-01-02");
        assertNotNull(waitForDialog(android.R.id.message, text(R.string.PASSCODE_ERROR)));
        assertNull(findDialog(R.id.updataText, text(R.string.DOWNLOADING)));
        // Only the csv was fetched, so a refused passcode downloads nothing; allMatch also holds
        // on an empty list.
        assertTrue(requests.toString(), requests.stream().allMatch("/en/guide.csv"::equals));
        assertFalse(read("guide.csv").contains(NEW_NAME));
    }

    @Test
    public void sameGuideIsLatestAndOptionUpdatesAnyway() throws Exception {
        // The site is an unedited copy of the bundled assets, so the served guide matches the
        // stored one.
        serve();
        MainActivity home = AppHost.startMain().get();
        assertTrue(AppHost.runClock(() -> ShadowToast.showedToast(text(R.string.LATEST_VERSION)), 20000));
        assertNull(findDialog(R.id.updataText, text(R.string.DOWNLOADING)));

        home.findViewById(1).performClick(); // the option button
        Option option = AppHost.follow(home, Option.class).get();
        option.findViewById(R.id.updateBtn).performClick();
        MainActivity manual = AppHost.follow(option, MainActivity.class).get();
        // Option restarts MainActivity with the manualUpdate extra set, and the download then runs
        // although the guide is current.
        assertTrue(manual.getIntent().getBooleanExtra(AppPrefs.manualUpdate, false));
        Dialog status = waitForDialog(R.id.updataText, text(R.string.DOWNLOADING));
        // While the download runs, the status button reads CANCEL; when it is done it reads OK, as
        // in the first test.
        assertEquals(text(R.string.CANCEL), ((TextView) status.findViewById(R.id.statusBtn)).getText().toString());
        assertNotNull(waitForDialog(R.id.updataText, text(R.string.DOWNLOAD_COMPLETE_RESTART)));
        assertTrue(requests.contains("/en/map.jpg"));
    }

    @Test
    public void missingFilesFinishRestoresTheBundledGuide() throws Exception {
        publishNewGuide();
        // With home.jpg gone the server answers 404 for it, yet the update still reports
        // completion.
        new File(site, "en/home.jpg").delete();
        serve();
        MainActivity home = AppHost.startMain().get();
        enterPasscode(PASSCODE);
        Dialog done = waitForDialog(R.id.updataText, text(R.string.DOWNLOAD_COMPLETE_RESTART));
        assertFalse(new File(guideDir(), "home.jpg").exists());
        done.findViewById(R.id.statusBtn).performClick();
        MainActivity again = AppHost.follow(home, MainActivity.class).get();

        // After the restart the missing main page picture brings up an error dialog whose button
        // reads FINISH.
        Dialog error = waitForDialog(R.id.updataTitle, text(R.string.MAIN_PAGE_ERROR));
        TextView button = error.findViewById(R.id.statusBtn);
        assertEquals(text(R.string.FINISH), button.getText().toString());
        // FINISH puts the bundled guide back: home.jpg returns, the csv loses the new name and
        // MainActivity starts again.
        button.performClick();
        assertTrue(new File(guideDir(), "home.jpg").exists());
        assertFalse(read("guide.csv").contains(NEW_NAME));
        MainActivity restored = AppHost.follow(again, MainActivity.class).get();
        // The screen shows the bundled guide's name, the one GuideConfig now holds.
        assertEquals(GuideConfig.getInstance().name,
                ((TextView) restored.findViewById(R.id.nearbyText)).getText().toString());
        assertFalse(NEW_NAME.equals(GuideConfig.getInstance().name));
    }

    @Test
    public void droppedConnectionsKeepTheStoredGuide() throws Exception {
        publishNewGuide();
        // A csv cut off halfway is treated like having no connection.
        dropped = "/en/guide.csv";
        serve();
        AppHost.startMain();
        assertTrue(AppHost.runClock(() -> ShadowToast.showedToast(text(R.string.OFFLINE_ONLY)), 20000));

        // Same server; only the file to cut off changes, and the volatile field lets the handler
        // thread see the change.
        dropped = "/en/1_01.txt";
        AppHost.startMain();
        enterPasscode(PASSCODE);
        // A break during the file download shows OFFLINE_ONLY in the status dialog, with an OK
        // button.
        Dialog status = waitForDialog(R.id.updataText, text(R.string.OFFLINE_ONLY));
        // The stored guide keeps its old csv and its existing 1_01.txt.
        assertFalse(read("guide.csv").contains(NEW_NAME));
        assertTrue(new File(guideDir(), "1_01.txt").exists());
        assertEquals(text(R.string.OK), ((TextView) status.findViewById(R.id.statusBtn)).getText().toString());
    }

    /** The served csv names a new guide with another version and passcode date. */
    private void publishNewGuide() throws Exception {
        String csv = new String(Files.readAllBytes(new File(site, "en/guide.csv").toPath()), UTF_8);
        // (?m) lets ^ match at each line start; replaceFirst changes only the two fields after the
        // key on the first UPDATED row, and the first NAME row. A csv without those rows is left
        // as it was.
        csv = csv.replaceFirst("(?m)^UPDATED,[^,]*,[^,]*,", "UPDATED," + PASSCODE + "," + PASSCODE + ",")
                .replaceFirst("(?m)^NAME,.*$", "NAME," + NEW_NAME);
        // Written back to site/en, the served copy; the app's stored guide stays as it is until
        // the app downloads.
        write("guide.csv", csv);
    }

    private void serve() throws Exception {
        // Loopback port 18080 is the port the sample guide's download rows name; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // The request path maps straight onto the site folder, so /en/guide.csv serves
            // site/en/guide.csv.
            File file = new File(site, path);
            // A null body stands for a missing file or a folder.
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            // A length of 0 starts a chunked reply; half the bytes go out, then the throw leaves
            // the reply unfinished, so the client sees the connection break mid-file.
            if (body != null && path.equals(dropped)) {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("connection dropped");
            }
            // A length of -1 sends the 404 with no body at all.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private void enterPasscode(String passcode) {
        // The passcode prompt's custom view is the EditText itself, which shadowOf(ask).getView()
        // returns.
        AlertDialog ask = (AlertDialog) waitForDialog(android.R.id.message, text(R.string.PASSCODE_REQUIRED));
        ((EditText) shadowOf(ask).getView()).setText(passcode);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private Dialog waitForDialog(int viewId, String shows) {
        // runClock's result is ignored; the second lookup and the assert give a failure a message
        // that names the text.
        AppHost.runClock(() -> findDialog(viewId, shows) != null, 20000);
        Dialog dialog = findDialog(viewId, shows);
        assertNotNull("no dialog shows " + shows, dialog);
        return dialog;
    }

    private Dialog findDialog(int viewId, String shows) {
        // getShownDialogs also lists dialogs already dismissed, hence the isShowing check; the
        // first match in show order is returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = dialog.findViewById(viewId);
            if (dialog.isShowing() && view instanceof TextView
                    && shows.equals(((TextView) view).getText().toString())) {
                return dialog;
            }
        }
        return null;
    }

    /** Like AppHost.waitFor, but also lets the main looper's clock run (the update decides 300 ms later). */
    private String text(int id) {
        // Resolves a string resource, so assertions compare against the app's own texts.
        return AppHost.context().getString(id);
    }

    private File guideDir() {
        // The app's guide folder: the external files dir named by the dirName string, where the
        // restored and downloaded guide lives.
        return AppHost.context().getExternalFilesDir(text(R.string.dirName));
    }

    private String read(String name) throws Exception {
        // Reads from the app's guide folder, while write edits the served site.
        return new String(Files.readAllBytes(new File(guideDir(), name).toPath()), UTF_8);
    }

    private void write(String name, String content) throws Exception {
        // Writes into site/en, which serve answers as /en/<name>.
        Files.write(new File(site, "en/" + name).toPath(), content.getBytes(UTF_8));
    }
}
