/*
 * Loads a guide's settings from a CSV file in the app's external files directory into one shared
 * instance, parsing each line by its first comma-separated token into public fields and lists such
 * as name, version, ad ids, options, buttons, spots, downloads and reference pages. The
 * constructor runs loadConfig and then copies the parsed spots into visibleSpots, which callers
 * can narrow with setVisibleSpots and restore with resetVisibleSpots. resetInstance discards the
 * cached object and rereads the file. A line that fails to parse stops loading and leaves a
 * message in error instead of throwing.
 */
package com.mellelix.dev3.config;

import android.content.Context;

import com.mellelix.bastei.R;
import com.mellelix.dev3.MelleLixApp;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class GuideConfig {
    // Singleton Pattern.
    private static GuideConfig instance = null;

    /**
     * Creates the shared instance on first call; later calls return that same object until
     * resetInstance replaces it.
     */
    public static GuideConfig getInstance() {
        if (instance == null) {
            instance = new GuideConfig();
        }

        return instance;
    }

    /**
     * Always builds a new instance, which rereads the config file, and makes it the shared one.
     */
    public static GuideConfig resetInstance() {
        instance = new GuideConfig();
        return instance;
    }

    public String beaconId;
    public String name, version;
    /**
     * Stays null after a clean load; otherwise names the counted line number, the line text and
     * the exception message of the line that threw.
     */
    public String error = null;
    public String url;
    public String updateNote = null;
    public String updateLink = null;
    /**
     * Filled from OPTION lines: each such line first appends a 0, so "OPTION,3,5" appends 0, 3, 5.
     */
    public List<Integer> options = null;
    public List<Spot> visibleSpots = new ArrayList<Spot>();
    public List<String> admobIds = new ArrayList<String>();

    public List<ChapterInfo> buttons = new ArrayList<ChapterInfo>();

    public List<Spot> spots = new ArrayList<Spot>();
    public boolean gpsRequired;
    public List<Download> downloads = new ArrayList<Download>();

    public List<PageReference> references = new ArrayList<PageReference>();

    /**
     * Order matters: options must exist before loadConfig appends to it, and visibleSpots can only
     * copy spots after they are parsed.
     */
    protected GuideConfig() {
        this.options = new ArrayList<Integer>();
        loadConfig();
        this.visibleSpots.addAll(this.spots);
    }

    /**
     * True only if every character is an ASCII digit, so "12" is true and "1a" false; an empty
     * string is also true.
     */
    public static boolean isNumeric(String str)
    {
        for (int i = 0; i < str.length(); i++)
        {
            if (str.charAt(i) < '0' || str.charAt(i) > '9')
            { return false; }
        }
        return true;
    }

    /**
     * True only for exactly one uppercase ASCII letter A to Z; "a" or "AB" give false.
     */
    public static boolean isSingleLetter(String str) {
        if (str.length() == 1) {
            if (str.charAt(0) < 'A' || str.charAt(0) > 'Z') return false;
            else return true;
        }
        return false;
    }

    /**
     * Compares each key with its first six characters dropped, so key "BUTTON3" matches spotId
     * "3"; returns the first match or null.
     */
    public ChapterInfo findButton(String spotId) {
        for(ChapterInfo button: buttons) {
            // Button keys start with "BUTTON"; the rest identifies the button.
            if(button.key.substring(6).equals(spotId)) return button;
        }
        return null;
    }

    protected void loadConfig() {
        Context context = MelleLixApp.getAppContext();
        BufferedReader reader = null;
        try {
            this.error = null;
            // Incremented only for lines not skipped as # or @ comments, so the number in error
            // can be lower than the file's line number.
            int lineNo = 1;
            String dirPath = context.getString(R.string.dirName);

            FileInputStream stream = new FileInputStream(context.getExternalFilesDir(dirPath) + "/" + context.getString(R.string.CSV_FILE));
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

            String line;

            while ((line = reader.readLine()) != null) {
                if (line.trim().startsWith("#") || line.trim().startsWith("@")) continue;
                if (line.trim().startsWith("&")) line = line.trim().substring(1);
                // String.split drops trailing empty tokens, so "NAME,x,," yields two tokens; the
                // tok.length checks below rely on this.
                String[] tok = line.split(",");

                for(int i=0; i < tok.length; i++)
                    tok[i] = tok[i].trim();
                try {
                    // Lines with fewer than two tokens are not interpreted but still advance
                    // lineNo.
                    if (tok.length > 1) {
                        if (tok[0].equals("UPDATED")) {
                            this.version = tok[1];

                            if (tok.length > 2 && tok[2].length() > 0)
                                this.updateNote = tok[2];

                            // The fourth column, tok[3], is not read; the link comes from the
                            // fifth.
                            if (tok.length > 4 && tok[4].length() > 0)
                                this.updateLink = tok[4];
                        } else if (tok[0].equals("NAME")) {
                            this.name = tok[1];
                        } else if (tok[0].equals("URL")) {
                            this.url = tok[1];
                        }
                        else if (tok[0].equals("ADMOB")) {
                            // Rebuilt on every ADMOB line, so it always holds exactly three
                            // entries from tok[2] to tok[4]; with N in tok[1] or fewer than five
                            // tokens all three are empty strings.
                            this.admobIds.clear();
                            boolean show = (tok.length > 4 && !tok[1].equals("N"));
                            for(int i=2; i <= 4; i++) {
                                if(show) this.admobIds.add(tok[i]);
                                else this.admobIds.add("");
                            }
                        }
                        else if (tok[0].equals("GPS")) {
                            // Any value other than Y means false.
                            this.gpsRequired = tok[1].equals("Y");
                        } else if (tok[0].equals("IBEACON")) {
                            if(tok[1].equals("Y"))
                                this.beaconId = tok[2].toUpperCase().trim();
                            else
                                this.beaconId = null;
                        } else if (tok[0].equals("OPTION")) {
                            this.options.add(0);
                            for(int i=1; i < tok.length; i++) {
                                this.options.add(Integer.parseInt(tok[i]));
                            }
                        }
                        else if (tok[0].startsWith("BUTTON")) {
                            this.buttons.add(ChapterInfo.parse(tok));
                        }
                        else {
                            // An unrecognised first token is tried as a button id first, so a
                            // numeric id that matches a button's suffix updates that button rather
                            // than adding a spot; button rows must precede the rows that refer to
                            // them.
                            ChapterInfo button = this.findButton(tok[0]);
                            if(button !=null) {
                                button.applyTokens(tok);
                            } else if(GuideConfig.isNumeric(tok[0])) {
                                this.spots.add(Spot.parse(tok));
                            } else if(tok[0].equals("REF")) {
                                // "REF,2,A,B" creates pages with index 0 titled A and index 1
                                // titled B; too few titles throws and ends loading with error set.
                                int pageCount = Integer.parseInt(tok[1]);
                                for(int i=0; i < pageCount; i++) {
                                    PageReference page = new PageReference();
                                    page.index = i;
                                    page.title = tok[i+2];
                                    this.references.add(page);
                                }
                            } else if(tok[0].startsWith("REF")) {
                                // The number after REF is 1-based, so "REF2,..." adds to
                                // references.get(1); the REF line creating that page must come
                                // earlier, and a null item is dropped.
                                int pageNum = Integer.parseInt(tok[0].substring(3));
                                ReferenceItem item = ReferenceItem.parse(tok);
                                if(item != null) this.references.get(pageNum-1).addItem(item);
                            } else if(tok[0].equals("DOWNLOAD")) {
                                this.downloads.add(Download.parse(tok));
                            }
                            else if (tok[0].equals("END")) break;
                        }
                    }
                } catch (Exception ex) {
                    // Fields filled by earlier lines stay as they are; the finally block still
                    // closes the reader after this return.
                    this.error = "Error parsing config at line " + lineNo + ":\n" + line + "\n\nError:\n" + ex.getLocalizedMessage();
                    return;
                }
                lineNo++;
            }
        }
        catch (IOException ex) {
            // Missing or unreadable config file: keep whatever was loaded so far.
        }
        finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Clears and refills the same list object, so callers holding visibleSpots see the change.
     */
    public void resetVisibleSpots() {
        this.visibleSpots.clear();
        this.visibleSpots.addAll(this.spots);
    }

    /**
     * Copies the elements, so later changes to newSpots do not affect visibleSpots.
     */
    public void setVisibleSpots(List<Spot> newSpots) {
        this.visibleSpots.clear();
        this.visibleSpots.addAll(newSpots);
    }

    /**
     * The picture count of spot spotIndex in spots; 0 when no spot is shown (-1).
     */
    public int getImageSize(int spotIndex) {
        if (spotIndex < 0 || spotIndex >= spots.size()) return 0;
        return spots.get(spotIndex).pictureFiles.size();
    }

    /**
     * Indexes spots, not visibleSpots, and has no range check, so imageIndex must stay below
     * getImageSize(spotIndex) or the list throws.
     */
    public String getImage(int spotIndex, int imageIndex) {
        return spots.get(spotIndex).pictureFiles.get(imageIndex);
    }
}
