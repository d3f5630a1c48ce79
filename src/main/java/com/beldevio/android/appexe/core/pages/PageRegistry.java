package com.beldevio.android.appexe.core.pages;

import android.content.res.AssetManager;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.utils.Logger;

import java.io.IOException;

/**
 * Manages the knowledge of currently registered pages within the app
 * <p/>
 * Page entries are stored as dictionary entries
 */
public class PageRegistry {
    private static final PageRegistry instance = new PageRegistry();

    /**
     * Keys are asset names with extension, such as page_home.plist, and each value repeats its
     * key.
     */
    NSDictionary pages = new NSDictionary();

    public PageRegistry() {
        new NSDictionary();
    }

    public static PageRegistry getInstance() {
        return instance;
    }

    /**
     * With load status 2, page_home resolves to page_home_2 when page_home_2.plist is registered.
     * Otherwise the name comes back unchanged and without an extension.
     */
    public String resolvePlistName(String filename) {
        // find if the filename is in the registry
        // if the registry has a file with the filename plus a status,
        // then return this name
        int status = ScreenMetrics.getInstance().getLoadStatus();
        if (status > 0) {
            String tryfilename = filename + "_" + status;
            if (pages.containsKey(tryfilename + ".plist"))
                return tryfilename;
        }
        return filename;
    }

    /**
     * Same lookup as resolvePlistName, but the record's filename is rewritten in place and the
     * same record is returned.
     */
    public NSDictionary applyVariant(NSDictionary rec) {
        // get name use it to lookup file in registry

        int status = ScreenMetrics.getInstance().getLoadStatus();
        if (status > 0) {
            String fn = PageUtils.getStringValue(rec, "filename");
            String tryfn = fn + "_" + status;
            if (pages.containsKey(tryfn + ".plist"))
                rec.put("filename", new NSString(tryfn));
        }
        return rec;
    }

    /**
     * Adds the page file a record names to the registry, under its filename and extension
     * ("plist" when the record has no "fileext"), so page_home becomes page_home.plist. A record
     * without a filename is ignored.
     */
    public void register(NSDictionary rec) {
        String fn = PageUtils.getStringValue(rec, "filename");
        if (fn == null) {
            return;
        }
        String ext = PageUtils.getStringValue(rec, "fileext");
        String entry = fn + "." + (ext == null ? "plist" : ext);
        pages.put(entry, new NSString(entry));
    }

    public NSDictionary createFileEntry(String filename) {
        NSDictionary rec = new NSDictionary();
        Logger.log("devtag", "filename : " + filename);
        // The dot is escaped because split takes a regex. page_home.plist gives page_home and
        // plist, and a name without a dot throws ArrayIndexOutOfBoundsException.
        String[] fields = filename.split("\\.");
        rec.put("filename", new NSString(fields[0]));
        rec.put("fileext", new NSString(fields[1]));
        rec.put("srcLocation", new NSString("bundle"));
        rec.put("url", new NSString("notused"));
        return rec;
    }

    public void scanAssetPages() {
        AssetManager assetManager = AppMgr.getInstance().getContext().getResources().getAssets();
        try {
            String[] list = assetManager.list("");
            for (String entry : list) {
                // Only root-level assets are listed, and both substrings may appear anywhere in
                // the name. On IOException the entries added so far are kept.
                if (entry.contains("page_")) {
                    if (entry.contains(".plist")) {
                        pages.put(entry, new NSString(entry));
                    }
                }
            }
        } catch (IOException e) {
            Logger.error(e);
        }
    }
}
