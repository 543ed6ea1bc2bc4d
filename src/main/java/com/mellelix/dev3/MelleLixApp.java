/*
 * Sets up the application at startup. It clears Glide's disk cache on a background thread and
 * copies the bundled assets for the chosen locale into the app's external files directory.
 * restoreBundledResources picks the locale from a comma-separated language list and skips the copy
 * when shared preferences record the same locale and the CSV file is present; otherwise it deletes
 * the old files and copies each asset through copyStream. The class also keeps a static
 * application context and offers helpers for the current system locale and for two-state icons
 * built from the copied files.
 */
package com.mellelix.dev3;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.Log;
import android.util.StateSet;

import com.bumptech.glide.Glide;
import com.mellelix.bastei.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class MelleLixApp extends Application {
    /**
     * ロケール設定に従う。
     */
    public static String workingLocale;

    /**
     * Set in onCreate, so getAppContext returns null before then.
     */
    private static Context appContext = null;

    /**
     * アプリ同梱のassetsからアプリの外部ファイルディレクトリへリソース一式をコピーする。 <br>
     * 既に同じロケールのリソースがコピーされている場合は、コピーしない。
     *
     * @param context Context.
     * @param forced trueなら既にコピーされていてもコピーする。
     */
    public static void restoreBundledResources(Context context, boolean forced) {
        // ローカライズ対応の決定
        String[] rawLocales = context.getString(R.string.Languages).split(",");
        for (int i = 0; i < rawLocales.length; i++) {
            rawLocales[i] = rawLocales[i].trim();
        }
        Locale sysLocale = getCurrentLocale(context);
        String language = sysLocale.getLanguage();
        String languageAndCountry = language + "_" + sysLocale.getCountry();
        // The first entry is the fallback. Two-letter entries match the language and longer ones
        // match language_country. With "ja, en, zh_TW", a zh_TW device picks zh_TW, an en_US
        // device picks en, and a fr_FR device falls back to ja.
        workingLocale = rawLocales[0];
        for (String loc : rawLocales) {
            if (loc.length() == 2) {
                if (language.equals(loc)) {
                    workingLocale = loc;
                    break;
                }
            } else if (languageAndCountry.equals(loc)) {
                workingLocale = loc;
                break;
            }
        }

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.optionFileName), Context.MODE_PRIVATE);
        // ローカル記憶域へコピー済みなら、コピーしない。
        String prev = prefs.getString("WORKING_LOCALE", "");
        File extDir = context.getExternalFilesDir(context.getString(R.string.dirName));
        File file = new File(extDir, context.getString(R.string.CSV_FILE));
        // Copying is skipped only when it is not forced, the stored locale matches, and both the
        // directory and the CSV file exist. A locale change or a missing CSV file triggers a full
        // recopy.
        if (!forced && prev.equals(workingLocale) && extDir.exists() && file.exists()) {
            // 既にコピーされている
            Log.d(context.getPackageName(), "Skipping restoring bundled resources.");
            return;
        }
        Log.d(context.getPackageName(), "Restoring bundled resources.");

        // ローカルディレクトリ上の既存ファイルを削除する
        for (File fileToDelete : extDir.listFiles()) {
            // Only plain files are removed; subdirectories and their contents stay.
            if (!fileToDelete.isDirectory()) {
                fileToDelete.delete();
            }
        }

        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            // assetsフォルダ上の子ファイル一覧を取得する。
            files = assetManager.list(workingLocale);
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        if (files != null) {
            for (String filename : files) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assetManager.open(workingLocale + "/" + filename);
                    // Each asset keeps its name and lands directly in the external directory.
                    File outFile = new File(extDir, filename);
                    out = new FileOutputStream(outFile);
                    copyStream(in, out);
                } catch (IOException e) {
                    // A failed file is logged and skipped, and the remaining files are still
                    // copied.
                    Log.e("tag", "Failed to copy asset file: " + filename, e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // NOOP
                        }
                    }
                    if (out != null) {
                        try {
                            out.flush();
                            out.close();
                        } catch (IOException e) {
                            // NOOP
                        }
                    }
                }
            }
        }
        // The locale is recorded after the loop even if some copies failed.
        prefs.edit().putString("WORKING_LOCALE", workingLocale).apply();
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; the caller closes both streams.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int read = in.read(buffer);
            if (read == -1) {
                break;
            }
            out.write(buffer, 0, read);
        }
    }


    public static Context getAppContext() {
        return MelleLixApp.appContext;
    }

    public static Locale getCurrentLocale(Context context) {
        Locale locale;
        // From Android N the configuration holds a locale list, and its first entry is used; older
        // versions expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = (context.getResources().getConfiguration().getLocales()).get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        return locale;
    }

    /**
     * ２状態アイコン処理
     *
     * @param fileNames [ノーマル状態アイコンファイル名, 押下状態アイコンファイル名]
     * @return StateListDrawable
     */
    public static StateListDrawable createStateIcon(ContentUpdater storage, String[] fileNames) {
        StateListDrawable drawable = new StateListDrawable();
        Drawable normalIcon = Drawable.createFromPath(storage.getLocalFile(fileNames[0]).toString());
        Drawable pressedIcon = Drawable.createFromPath(storage.getLocalFile(fileNames[1]).toString());
        // The pressed state is added before the wildcard because StateListDrawable uses the first
        // matching entry, and the wildcard matches every state.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressedIcon);
        drawable.addState(StateSet.WILD_CARD, normalIcon);
        return drawable;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        MelleLixApp.appContext = this;
        // (1) Glide キャッシュをクリアする。
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(getApplicationContext()).clearDiskCache();
                Log.d(getPackageName(), "Cleared glide cache");
            }
        });
        // The resource restore that follows runs on the main thread, so the files are in place
        // before onCreate returns.
        t.start();
        // (2) アプリ同梱のassetsリソースをリストアする。
        restoreBundledResources(appContext, false);
    }
}
