/*
 * Keeps the catalogue of note-sheet templates and their categories in shared static lists, and
 * finds, downloads and decodes each template's full image, preview and mask. The static
 * initializer picks the category set by app id, adds the built-in template rows, chooses the
 * storage directory (templatePath), then applies cached category, picture and banner files from
 * that directory. FromServerTask later refreshes those caches from the server on a 12-hour timer,
 * fetches category previews and fetches missing templates for stored notes. The bitmap and
 * geometry getters look templates up by id in sheetTemplates and mostly fall back to its first
 * entry, so that list must not be empty when they run. Images come from a drawable resource when
 * one is set and wide enough, otherwise from T<id>.png, T<id>_preview.png or T<id>_mask.png under
 * templatePath.
 */
package com.misatix.android.bothermenotesadfree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The Long variants of the StatFs calls used below are newer API; each use is guarded by an
 * SDK_INT check that falls back to the int variants.
 */
@SuppressLint("NewApi")
public class TemplateManager {
    private static final String TAG = "TemplateManager";
    
    /**
     * HTML banner snippet read by other code; the static initializer swaps in the cached
     * flowerb.html, and the server task a fresh download, in each case only when the text ends
     * with '>'.
     */
    public static String html1800flowers = "<center><a href=\"http://click.linksynergy.com/fs-bin/click?id=YOUR_AFFILIATE_ID&offerid=216823.10003852&type=4&subid=0\"><IMG alt=\"Save up to 30% on Valentine's Day Flowers & Gifts at 1800flowers.com\" border=\"0\" src=\"http://www.opmpros.com/host/1800flowers/images/banners/promo_5_160x600.jpg\"></a><IMG border=\"0\" width=\"1\" height=\"1\" src=\"http://ad.linksynergy.com/fs-bin/show?id=YOUR_AFFILIATE_ID&bids=216823.10003852&type=4&subid=0\"></center>";

    
    /**
     * One sheet template in two forms: built in, with a drawable resourceId and an empty url, or
     * server side, with a url and resourceId 0, whose image is cached as T<id>.png under
     * templatePath.
     */
    public static class Template {
        public int id;
        /**
         * Path part appended to the server's details, framemasks and thumbnail folders;
         * downloadTemplate does nothing while it is empty.
         */
        String url;
        /**
         * Set from maskId for built-in templates; for downloaded ones it turns true only once a
         * mask file of 100 bytes or more exists.
         */
        boolean hasMask;
        int hue;
        /**
         * Writable rectangle returned unchanged by the getWritableArea getters; no unit conversion
         * is done in this class.
         */
        int writableAreaX;
        int writableAreaY;
        int writableAreaWidth;
        int writableAreaHeight;
        public String name;
        
        int resourceId;
        int maskId;
        
        /**
         * Constructor for server templates listed in pics.txt; only this form raises
         * sheetIdMaximum, e.g. id 300 against a limit of 296 sets the limit to 301, while id 250
         * leaves it unchanged.
         */
        Template(int id, String url, int hue, int x, int y, int width, int height, String name) {
            this.id = id;
            if (id >= sheetIdMaximum)
                sheetIdMaximum = id + 1;
            this.url = url;
            hasMask = false;
            this.hue = hue;
            writableAreaX = x;
            writableAreaY = y;
            writableAreaWidth = width;
            writableAreaHeight = height;
            resourceId = 0;
            maskId = 0;
            this.name = name;
        }
        
        /**
         * Constructor for built-in rows of DrawingHelpers.templates; it leaves the name blank and
         * does not touch sheetIdMaximum.
         */
        Template(int id, int resId, int maskId, int hue, int x, int y, int width, int height) {
            this.id = id;
            url = "";
            hasMask = (maskId != 0);
            this.hue = hue;
            writableAreaX = x;
            writableAreaY = y;
            writableAreaWidth = width;
            writableAreaHeight = height;
            resourceId = resId;
            this.maskId = maskId;
            name = "";
        }
    }
    
    /**
     * A category groups template ids in display order; sheets may contain 0, as the Plain Paper
     * and Love lists do.
     */
    public static class Category {
        int id;
        String name;
        String url;
        int resourceId;
        public List<Integer> sheets;
        
        Category(int id, String name, String url, List<Integer> sheets) {
            this.id = id;
            this.name = name;
            // An empty preview field becomes null, and the server task only fetches previews for
            // categories whose url is non-null.
            if (url.length() == 0)
                this.url = null;
            else
                this.url = url;
            this.sheets = sheets;
            resourceId = 0;
        }
        
        Category(int id, String name, int resourceId, List<Integer> sheets) {
            this.id = id;
            // Names are kept only on an English locale; any other language gets an empty name.
            if (App.getContext().getResources().getConfiguration().locale.getLanguage().equals("en"))
                this.name = name;
            else
                this.name = "";
            this.resourceId = resourceId;
            this.sheets = sheets;
            url = null;
        }
    }
    
    // format: id,name,preview url,template ids...
    static final String  CAT_NewYear           = "42,New Year,,295,296,297";
    static final String  CAT_Halloween         = "16,Halloween,,112,210,213,214,215,222,223,224,225,227,228,230,231,232";
    static final String  CAT_Christmas         = "18,Christmas,,9,10,11,12,13,272,275,276,277,278,279,280,281,282,283,284,285,286,288,290,291,292,293";
    static final String  CAT_Hanukkah          = "41,Hanukkah,,270,271";
    static final String  CAT_Thanksgiving      = "17,Thanksgiving,,113,233,234,235,236,244,245,246,247,249,250,251,253,255,257,258,259,260,261,262,263,264,265,266";
    
    static final String  CAT_Reminders         = "25,Reminders,,28,30,39";
    static final String  CAT_Todolists         = "26,Todo lists,,18,27,41,132"; 
    static final String  CAT_Photo             = "21,Photo,,111,120,121,138";
    static final String  CAT_PlainPaper        = "2,Plain Paper,,1,17,19,25,26,40,42,43,0,172,173,174,175";
   
    static final String  CAT_Anniversary       = "5,Anniversary,,108,133";
    static final String  CAT_Birthday          = "4,Birthday,,115,128,131";
    static final String  CAT_Congratulations   = "7,Congratulations,,110";
    static final String  CAT_Invitation        = "6,Invitation,,109";
    static final String  CAT_ThankYou          = "28,Thank You,,146";
    static final String  CAT_GoodLuck          = "8,Good Luck,,114";
    static final String  CAT_Engagement        = "19,Engagement,,106";
    static final String  CAT_Wedding           = "20,Wedding,,107";
    static final String  CAT_GetWell           = "32,Get Well,,151,152";
    static final String  CAT_ImSorry           = "34,I'm Sorry,,168";
    
    static final String  CAT_Easter            = "12,Easter,,54,55,56,57,58,59,60,61,62,63";
    static final String  CAT_MothersDay        = "13,Mother's Day,,64,65,66,67,68,69";
    static final String  CAT_FathersDay        = "14,Father's Day,,72,73,74,75,76,77,78,79";
    
    static final String  CAT_Astrology         = "31,Astrology,,153,154,155,156,157,158,159,160,161,162,163,164";
    static final String  CAT_Love              = "3,Love,,1,2,3,4,5,6,7,8,14,15,16,20,21,22,23,24,29,44,45,52,53,0,119,129,169";
    static final String  CAT_ValentinesDay     = "10,Valentine's Day,,31,32,33,34,35,36,37,38";
    static final String  CAT_Pictureframes     = "23,Picture frames,,46,47,48,49,50,51,134,135,136,137,166,167,170";
    
    static final String  CAT_LoveNotesPromo    = "40,Love Notes Promo,,238,239,240,241,242,243";
  
    
    /**
     * The set used when the app id starts with the love prefix; categories appear in the list in
     * the order they are concatenated here, and Picture frames is shared with the bother set.
     */
    static final String loveCATs = CAT_Christmas + "\n" + 
                                   CAT_NewYear + "\n" +
                                   CAT_Love + "\n" + 
                                   CAT_Birthday + "\n" +
                                   CAT_ThankYou + "\n" +
                                   CAT_GetWell + "\n" +
                                   CAT_ImSorry + "\n" +
                                   CAT_Invitation + "\n" +
                                   CAT_Congratulations + "\n" +
                                   CAT_GoodLuck + "\n" +
                                   CAT_Engagement + "\n" +
                                   CAT_Wedding + "\n" +
                                   CAT_Anniversary + "\n" +
                                   CAT_Photo + "\n" +
                                   CAT_Astrology + "\n" +
                                   CAT_Pictureframes + "\n" +
                                   CAT_ValentinesDay + "\n" +
                                   CAT_Easter + "\n" + 
                                   CAT_MothersDay  + "\n" +
                                   CAT_FathersDay + "\n" +
                                   CAT_Halloween + "\n" +
                                   CAT_Thanksgiving + "\n" +
                                   CAT_Hanukkah;
    
    /**
     * The set used when the app id starts with the bother prefix.
     */
    static final String botherCATs = CAT_LoveNotesPromo + "\n" +
                                     CAT_PlainPaper + "\n" + 
                                     CAT_Reminders + "\n" + 
                                     CAT_Todolists + "\n" + 
                                     CAT_Pictureframes;
    
    /**
     * The fallback set for any other app id: only Plain Paper.
     */
    static final String businesscardCATs = CAT_PlainPaper;
    
    // icon resource per category id
    static final int[] CATicons = {0, 0, R.drawable.general, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                   R.drawable.reminder, R.drawable.todo, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                   0, 0, R.drawable.love_notes_promo, 0, 0 };
    
    
    /**
     * Both lists are shared by every caller; sheetCategories is replaced whole by
     * updateCategories, while sheetTemplates is appended to and edited in place by updatePics.
     */
    public static ArrayList<Category> sheetCategories;
    public static ArrayList<Template> sheetTemplates;
    
    /**
     * Root directory for every cached file (cat.txt, pics.txt, flowerb.html and the T<id> images);
     * it is set once by the static initializer.
     */
    private static String templatePath = null;
    /**
     * One past the highest server template id seen, never lower than
     * DrawingHelpers.numOfSheetTypes.
     */
    private static int sheetIdMaximum;
    /**
     * Set by any failed request in FromServerTask and read in onPostExecute to show the no-network
     * toast.
     */
    private static boolean networkError;
    /**
     * Set in actualizeCategories and cleared in onPostExecute, so calls made while a task is
     * running start nothing.
     */
    private static boolean serverTaskRunning;
    
    static {
        // Set before any Template is built so that the url constructor can only raise it from
        // here.
        sheetIdMaximum = DrawingHelpers.numOfSheetTypes;
        networkError = false;
        serverTaskRunning = false;
        // The category set is chosen by the prefix of the app_id string resource; buildCategories
        // also creates the empty template list, so it must run before the loop below adds to it.
        if (App.getContext().getResources().getString(R.string.app_id).startsWith("YOUR_BOTHER_APP_ID"))
            buildCategories(botherCATs);
        else if (App.getContext().getResources().getString(R.string.app_id).startsWith("YOUR_LOVE_APP_ID"))
            buildCategories(loveCATs);
        else
            buildCategories(businesscardCATs);

        // Only rows whose first column, the drawable id, is nonzero become templates; the row
        // index is the template id and the remaining columns are mask, hue and the x, y, width,
        // height of the writable area.
        for (int i = 0; i < DrawingHelpers.templates.length; i++) {
            if (DrawingHelpers.templates[i][0] != 0)
                sheetTemplates.add(new Template(i, DrawingHelpers.templates[i][0], DrawingHelpers.templates[i][1], DrawingHelpers.templates[i][2], DrawingHelpers.templates[i][3],
                        DrawingHelpers.templates[i][4], DrawingHelpers.templates[i][5], DrawingHelpers.templates[i][6]));
        }
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        // The old key is removed on every start; only approvedTemplatePath, written after a
        // successful preview download or category save, is reused.
        sp.edit().remove("templatePath").commit();
        templatePath = sp.getString("approvedTemplatePath", null);
        StatFs stat;
        long avail;
        // A path is picked again when none was approved or the approved one ends in "emulated":
        // the internal sdcard when known, else the external sdcard when app storage has under 50
        // MB free, else the app files directory.
        if (templatePath == null || templatePath.endsWith("emulated")) {
            stat = new StatFs(App.getContext().getFilesDir().getPath());
            // Free space in MB without overflow: 1,048,576 free blocks of 4,096 bytes give
            // (1048576>>12)=256 times (4096>>8)=16, that is 4,096 MB; fewer than 4,096 free blocks
            // count as 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                avail = (stat.getAvailableBlocksLong() >> 12) * (stat.getBlockSizeLong() >> 8);
            else
                avail = (stat.getAvailableBlocks() >> 12) * (stat.getBlockSize() >> 8);
            if (DataAdapter.internalSdcard != null)
                templatePath = DataAdapter.internalSdcard + File.separator + "bothermenotesadfree";
            else if (DataAdapter.externalSdcard != null && avail < 50)
                templatePath = DataAdapter.externalSdcard + File.separator + "bothermenotesadfree";
            else
                templatePath = App.getContext().getFilesDir().getPath();
        }

        // Reset so that a failing mkdirs or StatFs leaves 0 and the low-space warning below is
        // logged.
        avail = 0;
        try {
            new File(templatePath).mkdirs();
            stat = new StatFs(templatePath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                avail = (stat.getAvailableBlocksLong() >> 12) * (stat.getBlockSizeLong() >> 8);
            else
                avail = (stat.getAvailableBlocks() >> 12) * (stat.getBlockSize() >> 8);
        } catch (Exception ex) {
            Log.d(TAG, "static(): " + ex);
        }
        if (avail < 50)
            Log.d(TAG, "attention: less then 50MB free in your template path");
        
        // The cached category list is applied over the built-in one; text that contains '<' is
        // ignored.
        File catcache = new File(templatePath + "/cat.txt");
        String catStr = "";
        if (catcache.exists()) {
            try {
                // The buffer is sized from the file length in bytes, which is at least the number
                // of chars read; n limits the string to what was actually read.
                char[] buf = new char[(int) catcache.length()];
                BufferedReader rd = new BufferedReader(new FileReader(catcache), 8192);
                int n = rd.read(buf);
                rd.close();
                catStr = new String(buf, 0, n);
            } catch (Exception ex) {
                Log.d(TAG, "static(LoadCat): " + ex);
            }
        }
        if (catStr.length() > 0 && !catStr.contains("<")) {
            try {
                // A parse failure leaves sheetCategories as it was and deletes the cache, so the
                // next server task sees no cat.txt and downloads it again.
                updateCategories(catStr);
            } catch (Exception e) {
                catcache.delete();
            }
        }

        // Applied after the built-in rows were added, so ids already present get their url and
        // name updated instead of being added twice.
        catcache = new File(templatePath + "/pics.txt");
        catStr = "";
        if (catcache.exists()) {
            try {
                char[] buf = new char[(int) catcache.length()];
                BufferedReader rd = new BufferedReader(new FileReader(catcache), 8192);
                rd.read(buf);
                rd.close();
                catStr = new String(buf);
            } catch (Exception ex) {
                Log.d(TAG, "static(LoadPics): " + ex);
            }
        }
        if (catStr.length() > 0 && !catStr.startsWith("<")) {
            try {
                updatePics(catStr);
            } catch (Exception e) {
                // Lines parsed before the bad one stay applied; deleting the file forces a fresh
                // download on the next server run.
                catcache.delete();
            }
        }

        catcache = new File(templatePath + "/flowerb.html");
        String htmlStr = "";
        if (catcache.exists()) {
            try {
                char[] buf = new char[(int) catcache.length()];
                BufferedReader rd = new BufferedReader(new FileReader(catcache), 8192);
                int n = rd.read(buf);
                rd.close();
                htmlStr = new String(buf, 0, n);
            } catch (Exception ex) {
                Log.d(TAG, "static(LoadHtml): " + ex);
            }
        }
        // The cached banner is used only if non-empty and ending with '>'; otherwise the
        // compiled-in snippet stays.
        if (htmlStr.length() > 0 && htmlStr.endsWith(">"))
            html1800flowers = htmlStr;
    }
    
    /**
     * Replaces both lists, so calling it after templates were added would drop them all.
     */
    static void buildCategories(String CATs) {
        sheetCategories = new ArrayList<Category>();
        sheetTemplates = new ArrayList<Template>();
        updateCategories(CATs);
    }
    
    /**
     * Builds the new list aside and assigns it only at the end, so a NumberFormatException from a
     * bad id leaves the previous categories in place for the caller to handle.
     */
    static void updateCategories(String catStr) {
        // Runs of CR and LF split lines, so blank lines and CRLF endings produce no empty entries.
        String[] lines = catStr.split("[\\r\\n]+");
        ArrayList<Category> newSheetCategories = new ArrayList<Category>();
        ArrayList<Integer> sheets;
        for (String l : lines) {
            String[] entries = l.split(",");
            // Lines with fewer than four fields, that is without at least one template id, are
            // skipped.
            if (entries.length > 3) {
                int catId = Integer.parseInt(entries[0]);
                sheets = new ArrayList<Integer>();
                for (int i = 3; i < entries.length; i++)
                    sheets.add(Integer.parseInt(entries[i]));
                Category c = new Category(catId, entries[1], entries[2], sheets);
                // Icons are looked up by category id, e.g. Reminders (25) gets
                // R.drawable.reminder; an id past the end of CATicons keeps resourceId 0.
                if (catId < CATicons.length)
                	c.resourceId = CATicons[catId];
                newSheetCategories.add(c);
            }
        }
        sheetCategories = newSheetCategories;
    }
    
    
    /**
     * Each line is id,url,hue,x,y,width,height,name; e.g. "300,a.png,0,10,20,300,400,Card" adds
     * template 300 with its writable area at 10,20 of size 300x400 and raises sheetIdMaximum to at
     * least 301.
     */
    static void updatePics(String picStr) {
        String[] lines = picStr.split("[\\r\\n]+");
        for (String l : lines) {
            String[] entries = l.split(",");
            // Lines with any other field count are skipped, so a name containing a comma drops
            // that line.
            if (entries.length == 8) {
                int sheetId = Integer.parseInt(entries[0]);
                Template t = null;
                for (int i = 0; i < sheetTemplates.size(); i++) {
                    if (sheetTemplates.get(i).id == sheetId) {
                        t = sheetTemplates.get(i);
                        break;
                    }
                }
                if (t == null) {
                    int hue = Integer.parseInt(entries[2]);
                    int x = Integer.parseInt(entries[3]);
                    int y = Integer.parseInt(entries[4]);
                    int w = Integer.parseInt(entries[5]);
                    int h = Integer.parseInt(entries[6]);
                    Template newT = new Template(sheetId, entries[1], hue, x, y, w, h, entries[7]);
                    sheetTemplates.add(newT);
                } else {
                    // For a known id only url and name change; hue and writable area keep their
                    // current values, and a built-in template given a url can then be downloaded
                    // by downloadTemplate.
                    t.url = entries[1];
                    t.name = entries[7];
                }
            }
        }
    }

    /**
     * Runs at most one server refresh at a time; the flag is cleared in onPostExecute, so a call
     * made after that starts a new task.
     */
    static void actualizeCategories(Context context) {
        if (!serverTaskRunning) {
            serverTaskRunning = true;
            FromServerTask t = new FromServerTask(context);
            App.startAsyncTask(t);
        }
    }

    // download category or template previews for selection in list
    static String downloadPreview(String img, int id) {
        // Returns null on success or when the preview is already cached, otherwise a message for
        // the user; callers pass category id + 1000 for category previews, e.g. category 25 gives
        // T1025_preview.png, keeping them apart from template previews.
        String err = null;
        File dl = new File(templatePath + "/T" + id + "_preview.png");
        try {
            if (!dl.getParentFile().exists())
                dl.getParentFile().mkdirs();
            // An existing file is never re-downloaded, so a changed server preview is only picked
            // up after the local file is deleted.
            if (!dl.exists()) {
                URL myURL = new URL("http://www.template-server.example/templates/images/joomgallery/appthumbs/" + img);
                HttpURLConnection connection = (HttpURLConnection) myURL.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoOutput(true);
                // 8-second connect and read timeouts; a timeout lands in the catch and becomes the
                // returned message.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.connect();
                InputStream is = connection.getInputStream();
                // the open list reads previews meanwhile (and deletes one it can't decode): it gets the whole file
                FileOutputStream fos = new FileOutputStream(dl.getPath() + ".part");
                int read = 0;
                byte[] buf = new byte[8192];
                while ((read = is.read(buf)) != -1)
                    fos.write(buf, 0, read);
                fos.close();
                // The rename happens only after the whole body is written, so readers never see a
                // partial T<id>_preview.png.
                new File(dl.getPath() + ".part").renameTo(dl);
                is.close();
                connection.disconnect();
    
                // Recording the path as approved makes the next start reuse this directory instead
                // of choosing again.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
                sp.edit().putString("approvedTemplatePath", templatePath).commit();
            }
        } catch (Exception e) {
            Log.d(TAG, "downloadPreview(): " + e);
            err = "Unable to download template preview: " + e;
        }
        return err;
    }
    
    // download WHOLE TEMPLATE from server if we do not have it on the phone
    static String downloadTemplate(int id) {
        // Returns null on success, when nothing needs downloading, when the id is unknown or has
        // no url, and also when only the mask failed after the main image arrived.
        String err = null;
        Template template = null;
        for (int i = 0; i < sheetTemplates.size(); i++) {
            if (sheetTemplates.get(i).id == id) {
                template = sheetTemplates.get(i);
                break;
            }
        }
        boolean downloadedT = false;
        if (template != null && template.url != null && template.url.length() > 0) {
            File dlmask = new File(templatePath + "/T" + id + "_mask.png");
            try {
                // hasMask is refreshed from disk before anything else, so a mask downloaded in an
                // earlier run is found even when the main image already exists.
                template.hasMask = dlmask.exists();

                File dl = new File(templatePath + "/T" + id + ".png");
                if (!dl.getParentFile().exists())
                    dl.getParentFile().mkdirs();
                // Both downloads happen only when the main image is missing; an existing T<id>.png
                // means no mask fetch either.
                if (!dl.exists()) {
                    URL myURL = new URL("http://www.template-server.example/templates/images/joomgallery/details/" + template.url);
                    HttpURLConnection connection = (HttpURLConnection) myURL.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.connect();
                    InputStream is = connection.getInputStream();
                    // a broken download leaves no template behind
                    FileOutputStream fos = new FileOutputStream(dl.getPath() + ".part");
                    int read = 0;
                    byte[] buf = new byte[8192];
                    while ((read = is.read(buf)) != -1)
                        fos.write(buf, 0, read);
                    fos.close();
                    new File(dl.getPath() + ".part").renameTo(dl);
                    is.close();
                    connection.disconnect();
                    // Marks the main image as saved so a later failure in the mask request is
                    // logged but not reported.
                    downloadedT = true;
                    
                    dlmask = new File(templatePath + "/T" + id + "_mask.png");
                    // The mask comes from the framemasks folder under the same url and is written
                    // straight to its final name, without a .part step.
                    if (!template.hasMask) {
                        myURL = new URL("http://www.template-server.example/templates/images/joomgallery/framemasks/" + template.url);
                        connection = (HttpURLConnection) myURL.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setDoOutput(true);
                        connection.setConnectTimeout(8000);
                        connection.setReadTimeout(8000);
                        connection.connect();
                        is = connection.getInputStream();
                        int maskDataSize = 0;
                        fos = new FileOutputStream(dlmask);
                        while ((read = is.read(buf)) != -1) {
                            fos.write(buf, 0, read);
                            maskDataSize += read;
                        }
                        fos.close();
                        is.close();
                        connection.disconnect();
                        // Responses under 100 bytes are taken as no mask: the file is deleted and
                        // hasMask stays false.
                        if (maskDataSize < 100)
                            dlmask.delete();
                        else
                            template.hasMask = true;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "downloadTemplate(): " + e);
                if (!downloadedT)
                    err = "Unable to download a template: " + e;
            }
        }
        return err;
    }

    /**
     * True when the template's drawable decodes to at least masterSize[0] wide at high density, or
     * when T<id>.png exists on disk; an unknown id gives false.
     */
    public static boolean isSheetAvailable(Context context, int id) {
        Template template = null;
        for (int i = 0; i < sheetTemplates.size(); i++) {
            if (sheetTemplates.get(i).id == id) {
                template = sheetTemplates.get(i);
                break;
            }
        }
        if (template == null) {
            return false;
        }
        boolean resourceExists = false;
        if (template.resourceId != 0) {
            Options opts = new Options();
            opts.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
            // Only the bounds are decoded, so outWidth is filled without allocating the bitmap.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), template.resourceId, opts);
            if (opts.outWidth >= DrawingHelpers.masterSize[0])
                resourceExists = true;
        }
        File file;
        if (resourceExists)
            return true;
        else {
            file = new File(templatePath + "/T" + id + ".png");        
            // Existence alone counts; a corrupt file is only removed later, when getSheetBitmap
            // fails to decode it.
            return file.exists();
        }
    }

    public static Bitmap getSheetBitmap(Context context, int sheetType) {
        return getSheetBitmap(context, sheetType, false);
    }    

    /**
     * With hq set the template is downloaded first on the calling thread, so this can block for
     * the network timeouts.
     */
    public static Bitmap getSheetBitmap(Context context, int sheetType, boolean hq) {
        if (hq)
            downloadTemplate(sheetType);
        // An unknown id falls back to the first template rather than returning null.
        Template template = sheetTemplates.get(0);
        for (int i = 0; i < sheetTemplates.size(); i++) {
            if (sheetTemplates.get(i).id == sheetType) {
                template = sheetTemplates.get(i);
                break;
            }
        }
        Bitmap bmp = null;
        if (template.resourceId != 0) {
            Options opts = new Options();
            opts.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
            try {
                bmp = BitmapFactory.decodeResource(context.getResources(), template.resourceId, opts);
            } catch (Throwable e) {
               // OutOfMemoryError or SecurityException
            }
        }
        // A resource narrower than masterSize[0], or one that failed to decode, is replaced by the
        // downloaded T<id>.png.
        if (bmp == null || bmp.getWidth() < DrawingHelpers.masterSize[0]) {
            try {
                bmp = BitmapFactory.decodeFile(templatePath + "/T" + template.id + ".png");
            } catch (Throwable e) {
               // OutOfMemoryError or SecurityException
            }
        }
        // An undecodable or missing file is deleted, so isSheetAvailable reports false and the
        // next server run downloads the template again.
        if (bmp == null)
            new File(templatePath + "/T" + template.id + ".png").delete();
        return bmp;
    }

    public static Bitmap getPreviewCore(Context context, int sheetType) {
        Options opts = new Options();
        Bitmap bmp = null;
        // Declaring the input density as HIGH with inScaled false returns the preview at its
        // stored pixel size.
        opts.inDensity = DisplayMetrics.DENSITY_HIGH;
        opts.inScaled = false;
        File file = new File(templatePath + "/T" + sheetType + "_preview.png");
        if (file.exists()) {
            bmp = BitmapFactory.decodeFile(templatePath + "/T" + sheetType + "_preview.png", opts);
            // An undecodable preview is deleted so that downloadPreview or getPreviewBitmap can
            // recreate it.
            if (bmp == null)
                file.delete();
        }
        return bmp;
    }
    
    // uses the cached preview, else scales the template down to 96x85 and caches that
    public static Bitmap getPreviewBitmap(Context context, int sheetType) {
        // Unknown ids use the first template, as in getSheetBitmap.
        Template template = sheetTemplates.get(0);
        for (int i = 0; i < sheetTemplates.size(); i++) {
            if (sheetTemplates.get(i).id == sheetType) {
                template = sheetTemplates.get(i);
                break;
            }
        }
        Bitmap result = null;
        try {
            result = getPreviewCore(context, template.id);
        } catch (Throwable e){
          // OutOfMemoryError or SecurityException
        }
        // Without a cached preview the full template is decoded, from its resource when it has
        // one, otherwise from T<id>.png without scaling.
        if (result == null) {
            Bitmap bmp = null;
            Options opts = new Options();
            opts.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
            try {
                if (template.resourceId != 0)
                    bmp = BitmapFactory.decodeResource(context.getResources(), template.resourceId, opts);
                else {
                    opts.inDensity = DisplayMetrics.DENSITY_HIGH;
                    opts.inScaled = false;
                    bmp = BitmapFactory.decodeFile(templatePath + "/T" + template.id + ".png", opts);
                }
            } catch (Throwable e){
              // OutOfMemoryError or SecurityException
            }
            File file = new File(templatePath + "/T" + template.id + "_preview.png");
            if (bmp != null) {
                Options opts2 = new Options();
                // Only bitmaps wider than 96 pixels are scaled and cached; narrower ones are
                // returned as they are and no preview file is written.
                if (bmp.getWidth() > 96) {
                    if (!file.getParentFile().exists())
                        file.getParentFile().mkdirs();
                    // Width and height are forced to 96x85 regardless of aspect, e.g. a 600x800
                    // template becomes 96x85.
                    result = Bitmap.createScaledBitmap(bmp, 96, 85, true);
                    try {
                        FileOutputStream fos = new FileOutputStream(file);
                        result.compress(CompressFormat.PNG, 100, fos);
                        fos.close();
                    } catch (Exception e) {
                        Log.d(TAG, "getPreviewBitmap(): " + e);
                    }
                    opts2.inDensity = DisplayMetrics.DENSITY_HIGH;
                    opts2.inScaled = false;
                    // The returned bitmap is the one decoded back from the saved PNG, so its
                    // density handling matches getPreviewCore.
                    result = BitmapFactory.decodeFile(file.getPath(), opts2);
                } else
                    result = bmp;
            }
        }
        return result;
    }
    
    /**
     * A built-in mask resource is tried first; only when decoding it throws does the code fall
     * through to T<id>_mask.png, whose undecodable copy is deleted.
     */
    public static Bitmap getMaskBitmap(Context context, int sheetType) {
        Template template = sheetTemplates.get(0);
        for (int i = 0; i < sheetTemplates.size(); i++) {
            if (sheetTemplates.get(i).id == sheetType) {
                template = sheetTemplates.get(i);
                break;
            }
        }
        Options opts = new Options();
        opts.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
        Bitmap bmp = null;
        if (template.maskId != 0) {
            try {
                bmp = BitmapFactory.decodeResource(context.getResources(), template.maskId, opts);
                // The decoded resource is returned even if it is null, so the file is not
                // consulted in that case.
                return bmp;
            } catch(Throwable e){}
        }
        bmp = null;
        try {
            File file = new File(templatePath + "/T" + template.id + "_mask.png");
            if (file.exists()) {
                bmp = BitmapFactory.decodeFile(templatePath + "/T" + template.id + "_mask.png", opts);
                if (bmp == null)
                    file.delete();
            }
        } catch(Throwable e){}
        return bmp;
    }

    /**
     * Upper bound for template ids seen so far, e.g. for sizing arrays indexed by id.
     */
    public static int getSheetIdLimit() {
        return sheetIdMaximum;
    }
    
    /**
     * This and the next four getters scan sheetTemplates by id and return the first template's
     * value when the id is unknown.
     */
    public static int getWritableAreaX(int sheetType) {
        for (int i = 0; i < sheetTemplates.size(); i++) {
            if (sheetTemplates.get(i).id == sheetType)
                return sheetTemplates.get(i).writableAreaX;
        }
        return sheetTemplates.get(0).writableAreaX;
    }
    
    public static int getWritableAreaY(int sheetType) {
        for (int i = 0; i < sheetTemplates.size(); i++) {
            if (sheetTemplates.get(i).id == sheetType)
                return sheetTemplates.get(i).writableAreaY;
        }
        return sheetTemplates.get(0).writableAreaY;
    }
    
    public static int getWritableAreaWidth(int sheetType) {
        for (int i = 0; i < sheetTemplates.size(); i++) {
            if (sheetTemplates.get(i).id == sheetType)
                return sheetTemplates.get(i).writableAreaWidth;
        }
        return sheetTemplates.get(0).writableAreaWidth;
    }

    public static int getWritableAreaHeight(int sheetType) {
        for (int i = 0; i < sheetTemplates.size(); i++) {
            if (sheetTemplates.get(i).id == sheetType)
                return sheetTemplates.get(i).writableAreaHeight;
        }
        return sheetTemplates.get(0).writableAreaHeight;
    }

    public static int getHueValue(int sheetType) {
        for (int i = 0; i < sheetTemplates.size(); i++) {
            if (sheetTemplates.get(i).id == sheetType)
                return sheetTemplates.get(i).hue;
        }
        return sheetTemplates.get(0).hue;
    }
    
    /**
     * Returns the template's pixel width: masterSize[0] for an unknown id, the resource's width
     * when it reaches masterSize[0], otherwise the width read from T<id>.png.
     */
    public static int getSheetWidth(int sheetType) {
        Template template = null;
        for (int i = 0; i < sheetTemplates.size(); i++) {
            if (sheetTemplates.get(i).id == sheetType) {
                template = sheetTemplates.get(i);
                break;
            }
        }
        if (template == null)
            return DrawingHelpers.masterSize[0];
        Options opts = new Options();
        opts.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
        // Bounds-only decoding fills outWidth without loading pixels; the same Options object is
        // reused for the file decode.
        opts.inJustDecodeBounds = true;
        if (template.resourceId != 0) {
            try {
                BitmapFactory.decodeResource(App.getContext().getResources(), template.resourceId, opts);
            } catch(Throwable e){}
        }
        // A template without a resource leaves outWidth at 0, which is below masterSize[0] and so
        // sends it to the file.
        if (opts.outWidth < DrawingHelpers.masterSize[0]) {
            try {
                FileInputStream fis = new FileInputStream(templatePath + "/T" + template.id + ".png");
                BitmapFactory.decodeStream(fis, null,  opts);
                fis.close();
            } catch(Throwable e) {
                e.printStackTrace();
            }
        }
        // When neither source decodes, whatever outWidth holds is returned, giving no usable
        // width.
        return opts.outWidth;
    }
    
    /**
     * Background refresh of the server data: category list, category previews, pics.txt, the
     * banner HTML, and templates missing for stored notes, in that order; each step writes its
     * cache and timestamps to preferences before updating the shared lists.
     */
    private static class FromServerTask extends AsyncTask<Void, Void, Boolean> {
        private final static String TAG = "FromServerTask";
        private Context context;
        
        public FromServerTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            Log.d(TAG, "onPreExecute()");
            // Cleared on the main thread before the background work, so the toast only reflects
            // this run.
            networkError = false;
        }
        
        protected Boolean doInBackground(Void... notUsed) {
            Log.d(TAG, "doInBackground()");
            
            long last = 0, lastCat = 0, lastPics = 0, lastHtml = 0, catModTime = 0, modTime = 0, htmModTime = 0, now;
            int catSize = 0, size = 0, htmSize = 0, catModSize = 0, modSize = 0, htmModSize = 0;
            boolean newCats = false;
            int read = 0;
            int len;
            byte[] buf = new byte[8192];
            
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // The 12-hour timer shared by the category list and the banner; a value of 0 also
            // clears an older preference key.
            last = sp.getLong("lastCategoryCheckTime", 0);
            if (last == 0)
                sp.edit().remove("lastCategoryUpdateTime").commit();
            lastCat = sp.getLong("lastCatTime", 0);
            lastPics = sp.getLong("lastPicsTime", 0);
            lastHtml = sp.getLong("lastHtmlTime", 0);
            // Stored Content-Length values of the last accepted downloads; a different server size
            // forces a reload even when Last-Modified is not newer.
            catSize = sp.getInt("lastCatSize", 0);
            size = sp.getInt("lastPicsSize", 0);
            htmSize = sp.getInt("lastHtmlSize", 0);

            now = System.currentTimeMillis();

            File catcache = new File(templatePath + "/cat.txt");
            // Refetched when no cat.txt exists or at least 12 hours have passed, e.g. a check 13
            // hours ago triggers one, a check 11 hours ago does not.
            if (!catcache.exists() || now - last >= DateUtils.HOUR_IN_MILLIS * 12) {
                // Without a cache file the stored time and size are reset so the download is not
                // skipped.
                if (!catcache.exists()) {
                    lastCat = 0;
                    catSize = 0;
                }
                String catStr = "";
                read = 0;
                try {
                    URL myURL;
                    // English locales get their own category list file.
                    if ("en".equals(context.getResources().getConfiguration().locale.getLanguage()))
                        myURL = new URL("http://www.template-server.example/templates/cat_bothermenotesadfree_en_prem.txt");
                    else
                        myURL = new URL("http://www.template-server.example/templates/cat_bothermenotesadfree_prem.txt");
                    HttpURLConnection connection = (HttpURLConnection) myURL.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.connect();
                    catModTime = connection.getHeaderFieldDate("Last-Modified", 0); 
                    catModSize = connection.getHeaderFieldInt("Content-Length", 0);                    
                    // e.g. a cached size of 1,200 against 1,250 from the server sets lastCat to 0,
                    // so any positive Last-Modified counts as newer.
                    if (catModSize != catSize) // size changed: force reload
                        lastCat = 0;
                    // The body is read only when the server copy is newer; otherwise read stays 0
                    // and the check below empties catStr.
                    if (catModTime > lastCat) {
                        InputStream readStream = connection.getInputStream();
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        while ((len = readStream.read(buf)) != -1) {
                            read += len;
                            bytes.write(buf, 0, len);
                        }
                        catStr = bytes.toString("UTF-8");
                        readStream.close();
                        connection.disconnect();
                    }
                } catch (Exception ex) {
                    networkError = true;
                }
                // A body whose byte count differs from Content-Length is discarded, e.g. 1,100
                // bytes against 1,250 leave the cache untouched.
                if (read != catModSize)
                    catStr = "";

                if (catStr.length() > 0 && !catStr.contains("<")) {
                    // Turns true whenever a list is accepted, because a non-empty catStr is only
                    // produced when catModTime > lastCat; that flag drives the pics.txt refresh
                    // below.
                    if (catModTime > lastCat)
                        newCats = true;
                    else
                        newCats = false;
                    try {
                        if (!catcache.getParentFile().exists())
                            catcache.getParentFile().mkdirs();
                        BufferedWriter out = new BufferedWriter(new FileWriter(templatePath + "/cat.txt"),8192);
                        out.write(catStr);
                        out.close();
                        // Time, size and directory are stored only after the file is written, so a
                        // failed write keeps the old values and the download is repeated.
                        sp.edit().putLong("lastCatTime", catModTime).putInt("lastCatSize", catModSize).putString("approvedTemplatePath", templatePath).commit();
                    } catch (Exception e) {
                        Log.d(TAG, "doInBackground(SaveCat): " + e);
                    }
                    // Applied even if saving failed; a parse exception here is not caught in this
                    // method.
                    updateCategories(catStr);
                }
                // The check time advances only without network errors, so a failed run retries on
                // the next call instead of waiting 12 hours.
                if (!networkError)
                    sp.edit().putLong("lastCategoryCheckTime", now).commit();
            }
            // Runs every time; downloadPreview skips previews already on disk, and categories with
            // an icon resource or no url are skipped.
            for (int i=0; i < sheetCategories.size(); i++) {
                if (sheetCategories.get(i).resourceId == 0 && sheetCategories.get(i).url != null) {
                    downloadPreview(sheetCategories.get(i).url, sheetCategories.get(i).id + 1000);
                }
            }
            
            catcache = new File(templatePath + "/pics.txt");
            // Pictures are refreshed only when the file is missing or a new category list was
            // accepted in this run.
            if (!catcache.exists() || newCats) {
                if (!catcache.exists()) {
                    lastPics = 0;
                    size = 0;
                }
                String str = "";
                read = 0;
                try {
                    URL myURL = new URL("http://www.template-server.example/templates/pics.txt");
                    HttpURLConnection connection = (HttpURLConnection) myURL.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.connect();
                    modTime = connection.getHeaderFieldDate("Last-Modified", 0); 
                    modSize = connection.getHeaderFieldInt("Content-Length", 0);                    
                    // Same rules as for the categories: a changed size forces the reload, and a
                    // byte count differing from Content-Length discards the body.
                    if (modSize != size) // size changed: force reload
                        lastPics = 0;
                    if (modTime > lastPics) {
                        InputStream readStream = connection.getInputStream();
                        while ((len = readStream.read(buf)) != -1) {
                            read += len;
                            str += new String(buf, 0, len, "UTF-8");
                        }
                        readStream.close();
                    }
                    connection.disconnect();
                } catch (Exception ex) {
                    networkError = true;
                }
                if (read != modSize)
                    str = "";

                // Text starting with '<' is rejected; updatePics then adds new templates and
                // updates existing ones.
                if (str.length() > 0 && !str.startsWith("<")) {
                    try {
                        BufferedWriter out = new BufferedWriter(new FileWriter(templatePath + "/pics.txt"),8192);
                        out.write(str);
                        out.close();
                        sp.edit().putLong("lastPicsTime", modTime).putInt("lastPicsSize", modSize).commit();
                    } catch (Exception e) {
                        Log.d(TAG, "doInBackground(SavePics): " + e);
                    }
                    updatePics(str);
                }
            }
            
            // The banner is refreshed only when that location check passes, on the same 12-hour
            // timer as the categories.
            if (NoteManagerActivity.eitherSimOrTowerIsInUSorCanada()) {
                catcache = new File(templatePath + "/flowerb.html");
                if (!catcache.exists() || now - last >= DateUtils.HOUR_IN_MILLIS * 12) {
                    boolean existingHtml = catcache.exists();
                    try {
                        if (!existingHtml) {
                            lastHtml = 0;
                            htmSize = 0;
                        }
                        URL myURL = new URL("http://www.template-server.example/templates/flowerb.html");
                        HttpURLConnection connection = (HttpURLConnection) myURL.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setDoOutput(true);
                        connection.setConnectTimeout(8000);
                        connection.setReadTimeout(8000);
                        connection.connect();
                        htmModTime = connection.getHeaderFieldDate("Last-Modified", 0); 
                        htmModSize = connection.getHeaderFieldInt("Content-Length", 0);                    
                        if (htmModSize != htmSize) // size changed: force reload
                            lastHtml = 0;
                        // With no cached file the body is read even if Last-Modified is not newer.
                        if (!existingHtml || htmModTime > lastHtml) {
                            String htmlStr = "";
                            read = 0;
                            InputStream readStream = connection.getInputStream();
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            while ((len = readStream.read(buf)) != -1) {
                                read += len;
                                bytes.write(buf, 0, len);
                            }
                            htmlStr = bytes.toString("UTF-8");
                            readStream.close();    
                            htmlStr = htmlStr.trim();
                            // The trimmed text is accepted only when the byte count matches
                            // Content-Length and it ends with '>'; the shared banner is replaced
                            // even when saving the file failed.
                            if (read == htmModSize && htmlStr.length() > 0 && htmlStr.endsWith(">")) {
                                try {
                                    BufferedWriter out = new BufferedWriter(new FileWriter(templatePath + "/flowerb.html"),8192);
                                    out.write(htmlStr);
                                    out.close();
                                    sp.edit().putLong("lastHtmlTime", htmModTime).putInt("lastHtmlSize", htmModSize).commit();
                                } catch (Exception e) {
                                    Log.d(TAG, "doInBackground(SaveHtml): " + e);
                                }
                                html1800flowers = htmlStr;
                            }
                        }
                        connection.disconnect();
                    } catch (Exception ex) {
                        networkError = true;
                    }
                }
            }
            
            // download templates still missing for existing notes
            DataAdapter dba = new DataAdapter();
            // Every stored note whose sheet is neither a wide-enough resource nor a file on disk
            // gets its template downloaded here, one after another.
            dba.open(true);
            Cursor c = dba.fetchAllBotherMeNotes();
            // For an empty cursor isAfterLast is already true after moveToFirst, so the loop does
            // not run.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                DataAdapter.BotherMeNoteInfo info = DataAdapter.createBotherMeNoteInfoFromCursor(c);
                // A null info is skipped; downloadTemplate quietly returns for ids unknown to
                // sheetTemplates or without a url.
                if (info != null && !isSheetAvailable(context, info.getSheetType()))
                    downloadTemplate(info.getSheetType());
                c.moveToNext();
            }
            c.close();
            dba.close();
            
            return true;
        }
        
        /**
         * Runs on the main thread after doInBackground; it shows a long toast if any request
         * failed, then clears the running flag so actualizeCategories can start another task.
         */
        protected void onPostExecute(Boolean valid) {
            if (networkError)
                Toast.makeText(App.getContext(), App.getContext().getResources().getString(android.R.string.dialog_alert_title) + ": " + App.getContext().getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
            Log.d(TAG, "onPostExecute(): FromServerTask finished.");
            serverTaskRunning = false;
        }
    }
}
