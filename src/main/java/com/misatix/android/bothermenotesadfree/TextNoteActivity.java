/*
 * Edits the text of one stored note, picked by the EXTRA_ID long in the launching intent, drawn
 * over a background image built from the note's sheet template. onCreate builds the view through
 * onConfigurationChanged, which loads the note's style and text from DataAdapter unless saved
 * instance state already supplied them. renewBackground then scales the sheet bitmap to the screen
 * and fits text size, padding and line count to the sheet's writable area. Chooser activities
 * return sheet, hue, paint color, font and wallpaper choices through onActivityResult, which
 * updates the shared style fields and sets modified. Saving runs CommitChangesTask, which writes
 * those fields and the text back, renders the note, sets the result and finishes, while the
 * finishing flag blocks a second save or a discard.
 */
package com.misatix.android.bothermenotesadfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.amazon.android.Kiwi;
import com.misatix.android.bothermenotesadfree.DataAdapter.BotherMeNoteInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class TextNoteActivity extends Activity implements TextWatcher,
        OnFocusChangeListener {
    /**
     * Row id of the note being edited, read from EXTRA_ID in onCreate and again in onResume; it is
     * -1 when the intent has no such extra.
     */
    private long id;

    /**
     * Set once a save has started, so later save, always-on-top, Back or discard requests are
     * ignored until onResume clears it.
     */
    private boolean finishing;

    /**
     * Kept in the saved-state bundle so that a rotation does not open the paint color chooser a
     * second time.
     */
    private boolean alreadyAskedForPaintColor = false;

    /**
     * Static, so it is shared by every instance in the process: once one editor has opened the
     * sheet chooser, later EXTRA_ASK_SHEET requests are skipped while the process lives.
     */
    private static boolean alreadyAskedForSheet = false;

    private EditText textField;

    /**
     * Request codes for startActivityForResult; onActivityResultTextNoteActivity switches on them
     * to know which chooser answered.
     */
    private static final int CHOOSE_COLOR = 1901;

    private static final int CHOOSE_PAINT_COLOR = 1902;

    private static final int CHOOSE_SHEET = 1903;

    private static final int CHOOSE_FONT = 1904;

    private static final int CHOOSE_WALLPAPER_DETAILS = 1905;

    /**
     * Keys under which onSaveInstanceState stores the editing state that onCreateTextNoteActivity
     * restores.
     */
    private static final String BUNDLE_STRING = "String";

    private static final String BUNDLE_COLOR = "Color";

    private static final String BUNDLE_ASKED_COLOR = "AskedColor";

    private static final String BUNDLE_SOLID_COLOR = "HasSolidColor";

    private static final String BUNDLE_HUE = "Hue";

    private static final String BUNDLE_SHEET = "Sheet";

    private static final String BUNDLE_FONT = "Font";

    private static final String BUNDLE_SIZE = "Size";

    private static final String BUNDLE_ALIGN = "Align";

    private static final String BUNDLE_FONTPATH = "FontPath";

    private Button saveButton;

    private DataAdapter dataAdapter;

    /**
     * Static handler, used here to post autoMenu shortly after the window is attached.
     */
    private static Handler myHandler = new Handler();

    /**
     * -1 means no sheet is known yet; onConfigurationChanged then picks a default sheet and that
     * sheet's hue.
     */
    private int sheetType = -1;

    private int hue = -1;

    private boolean hasSolidColor = false;

    /**
     * The style fields below are shared by the chooser results, renewBackground and
     * CommitChangesTask, which saves them to the note.
     */
    int paintColor = Color.BLACK;

    int fontType = 0;

    /**
     * 30 is the reference size: renewBackground scales each font's extra line offset by fontSize /
     * 30.
     */
    int fontSize = 30;

    int fontAlign = Gravity.CENTER_HORIZONTAL;

    String fontPath = null;

    private boolean hasPhoto = false;

    /**
     * null means no text has been loaded yet, which triggers the database read in
     * onConfigurationChanged; afterTextChanged keeps it current.
     */
    private String noteText = null;

    private static final String TAG = "TextNoteActivity";

    /**
     * Set true by any text edit or accepted chooser result; it enables the save button and makes
     * Back save.
     */
    boolean modified = false;

    private Context context;

    /**
     * Runs from onCreate before Kiwi.onCreate. Saved state is restored before the layout is built,
     * so onConfigurationChanged sees a non-null noteText and skips reloading the note from the
     * database, which keeps unsaved edits across recreation.
     */
    @SuppressLint("NewApi")
    protected void onCreateTextNoteActivity(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        context = this;
        dataAdapter = new DataAdapter();

        id = getIntent().getLongExtra("EXTRA_ID", -1);

        if (savedInstanceState != null) {

            noteText = savedInstanceState.getString(BUNDLE_STRING);
            alreadyAskedForPaintColor = savedInstanceState
                    .getBoolean(BUNDLE_ASKED_COLOR);
            paintColor = savedInstanceState.getInt(BUNDLE_COLOR);
            hue = savedInstanceState.getInt(BUNDLE_HUE);
            hasSolidColor = savedInstanceState.getBoolean(BUNDLE_SOLID_COLOR);
            sheetType = savedInstanceState.getInt(BUNDLE_SHEET);
            fontType = savedInstanceState.getInt(BUNDLE_FONT);
            fontSize = savedInstanceState.getInt(BUNDLE_SIZE);
            fontAlign = savedInstanceState.getInt(BUNDLE_ALIGN);
            fontPath = savedInstanceState.getString(BUNDLE_FONTPATH);
        }

        // Passing null reuses the layout-building code of onConfigurationChanged; the null check
        // there skips the super call.
        onConfigurationChanged(null);

        if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB)
            getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Sets the text field's background to the note's sheet image and fits font, padding and line
     * limit to it. The sheet image is cached in the note's sheet file: when the file exists it is
     * decoded, otherwise it is composed from the template sheet and mask plus the stored note and
     * written as PNG for next time. Any Throwable is caught and only logged, so a failure part way
     * leaves whatever was already applied.
     */
    @SuppressLint("NewApi")
	public void renewBackground() {
        try {
            File file = dataAdapter.getSheetFile(id);
            Bitmap bmp;
            if (file.exists()) {
                byte[] buffer = new byte[(int) file.length()];
                FileInputStream in = dataAdapter.openSheetFileInput(id);
                in.read(buffer);
                in.close();
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                        buffer);
                bmp = BitmapFactory.decodeStream(byteArrayInputStream);
            } else {
                Bitmap sheetBmp = TemplateManager.getSheetBitmap(this,
                        sheetType);
                Bitmap maskBmp = TemplateManager.getMaskBitmap(this, sheetType);
                // The note row is fetched because DrawingHelpers.getSheetBitmap takes the stored
                // note along with the template bitmaps.
                dataAdapter.open(true);
                BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(id);
                dataAdapter.close();
                bmp = DrawingHelpers.getSheetBitmap(dataAdapter, sheetBmp,
                        maskBmp, note);
                FileOutputStream out = dataAdapter.openSheetFileOutput(id);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            }
            int width, height;
            if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB_MR2) {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                width = size.x;
                height = size.y;
            } else {
                width = getWindowManager().getDefaultDisplay().getWidth();
                height = getWindowManager().getDefaultDisplay().getHeight();
            }
            // In landscape the background gets 70% of the screen width. For example, a 1920x1080
            // display gives width 1344, and a 480-pixel-wide sheet then gets scaleFactor 2.8.
            if (width > height)
                width *= 0.7;
            double scaleFactor = (double) width / bmp.getWidth();
            View noteEditLeft = findViewById(R.id.noteEditLeft);
            // When the left edit pane is tall (over 100 px and over a third of its width) and
            // reaches to within 128 px of the screen bottom, the sheet is fitted inside that pane
            // instead. It uses the smaller of the two axis ratios so the sheet fits both ways.
            if (noteEditLeft.getHeight() > 100
                    && noteEditLeft.getHeight() > noteEditLeft.getWidth() / 3
                    && noteEditLeft.getBottom() > height - 128) {
                double widthScale = (double) noteEditLeft.getWidth()
                        / bmp.getWidth();
                double heightScale = (double) noteEditLeft.getHeight()
                        / bmp.getHeight();
                scaleFactor = Math.min(widthScale, heightScale);
            }
            // From here width and height hold the scaled bitmap size, not the screen size; the
            // padding below is measured from them.
            height = (int) (bmp.getHeight() * scaleFactor);
            width = (int) (bmp.getWidth() * scaleFactor);
            Bitmap bMapScaled = Bitmap.createScaledBitmap(bmp, width, height,
                    false);
            Drawable frame = new BitmapDrawable(getResources(), bMapScaled);
            if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
                textField.setBackground(frame);
            } else {
                textField.setBackgroundDrawable(frame);
            }
            // An index equal to typeFace.length selects a user font file at fontPath. Lower
            // indexes load a bundled asset, and a null entry means the system default.
            if (fontType == DrawingHelpers.typeFace.length) {
                if (fontPath != null) {
                    Typeface custom_font = Typeface.createFromFile(fontPath);
                    if (custom_font != null)
                        textField.setTypeface(custom_font);
                }
            } else {
                if (DrawingHelpers.typeFace[fontType] != null) {
                    Typeface custom_font = Typeface.createFromAsset(
                            getAssets(), DrawingHelpers.typeFace[fontType]);
                    textField.setTypeface(custom_font);
                } else {
                    textField.setTypeface(null);
                }
			}

			// Only font types that have a multiplier entry get extra line spacing; the others keep
			// the default spacing.
			if (fontType < DrawingHelpers.lineSpaceMult.length) {
				textField.setLineSpacing(0f, DrawingHelpers.lineSpaceMult[fontType]);
			}
            // fontSize is in sheet pixels. Scaling to screen pixels and dividing by density gives
            // sp units, rounded by adding 0.5. For example, size 30, scale 2.8 and density 2 give
            // 30*2.8/2 + 0.5 = 42.5, so 42.
            textField
                    .setTextSize((int) (fontSize * scaleFactor
                            / getResources().getDisplayMetrics().density + 0.5));
            textField.setGravity(fontAlign);
            // Padding confines the text to the template's writable rectangle, scaled to the
            // screen. For example, with scale 2, a 960-pixel-wide scaled bitmap, writable X 40 and
            // writable width 400, left is 80 and right is 960 - 880 = 80.
            int left = (int) (TemplateManager.getWritableAreaX(sheetType) * scaleFactor);
            // The top edge is raised by the font's lineSpaceAdd offset scaled by fontSize / 30, so
            // at size 60 the offset counts double. The bottom edge below adds 4 sheet pixels past
            // the writable area.
            int top = (int) ((TemplateManager.getWritableAreaY(sheetType) - (fontType<DrawingHelpers.lineSpaceAdd.length ? DrawingHelpers.lineSpaceAdd[fontType] : 0) * fontSize / 30) * scaleFactor);
            int right = width
                    - (int) ((TemplateManager.getWritableAreaX(sheetType) + TemplateManager
                            .getWritableAreaWidth(sheetType)) * scaleFactor);
            int bottom = height
                    - (int) ((TemplateManager.getWritableAreaY(sheetType) + TemplateManager
                            .getWritableAreaHeight(sheetType) + 4) * scaleFactor);
            textField.setPadding(left, top, right, bottom);
            // Line height is measured with a Paint set up like the field, then multiplied by the
            // font's multiplier, to cap how many lines the writable area holds.
            Paint paint = new Paint();
            paint.setTextSize(textField.getTextSize());
            paint.setTypeface(textField.getTypeface());
			float lineSpacing = paint.getFontSpacing();
			if (fontType < DrawingHelpers.lineSpaceMult.length) {
				lineSpacing *= DrawingHelpers.lineSpaceMult[fontType];
			}
            // The height uses the same offset and +4 as the padding. For example, writable height
            // 300, no offset, scale 2 and line spacing 50 give 304 * 2 / 50 = 12.16, truncated to
            // 12 lines.
            int height_max = TemplateManager.getWritableAreaHeight(sheetType)
					+ (fontType < DrawingHelpers.lineSpaceAdd.length ? DrawingHelpers.lineSpaceAdd[fontType] : 0) * fontSize / 30 + 4;
            int max_lines = (int) (height_max * scaleFactor / lineSpacing);
            textField.setMaxLines(max_lines);
        } catch (Throwable ex) {
            Log.d(TAG, "renewBackground(): " + ex);
        }
    }

    /**
     * Rebuilds the whole layout each time, so view references, listeners and the field's text,
     * color and gravity are set up again from the fields. onCreate uses the same code to build the
     * first layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig != null) {
            Log.d(TAG, "onConfigurationChanged()");
            super.onConfigurationChanged(newConfig);
        }
        setContentView(R.layout.note_edit);
        View textView = findViewById(R.id.editTextField);

        // When the window's visible frame is more than 128 px shorter than the root view, the view
        // found under the fixed id adMobId is removed from the vertical layout.
        final View activityRootView = findViewById(R.id.noteEditVerti);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        activityRootView.getWindowVisibleDisplayFrame(r);
                        int heightDiff = activityRootView.getRootView()
                                .getHeight() - (r.bottom - r.top);
                        if (heightDiff > 128) { // if more than 128 pixels, its
                                                // probably a keyboard...
                            final int adMobId = 1051238947;
                            View adMob = findViewById(adMobId);
                            if (adMob != null) {
                                LinearLayout main = (LinearLayout) findViewById(R.id.noteEditVerti);
                                if (main != null)
                                    main.removeView(adMob);
                            }
                        }
                    }
                });
        // Focus changes are what call renewBackground after the layout is built, so the sheet
        // image and text fitting follow focus.
        textView.setOnFocusChangeListener(this);
        textField = (EditText) textView;
        saveButton = (Button) findViewById(R.id.saveButton);

        // Without a restored or chosen sheet, a default is taken from the app_id string resource:
        // ids starting with one fixed prefix use sheet 1, all others use sheet 0. A stored note
        // found below overrides this.
        if (sheetType == -1) {
            String appId = getResources().getString(R.string.app_id);
            sheetType = appId.startsWith("30303097980193") ? 1 : 0;
            hue = TemplateManager.getHueValue(sheetType);
        }
        // The database is read only when no text was restored, and the adapter is closed on both
        // branches.
        if (noteText == null) {
            dataAdapter.open(true);
            BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(id);
            if (note != null) {
                sheetType = note.getSheetType();
                hue = note.getHueValue();
                hasSolidColor = note.hasSolidColor();
                paintColor = note.getPaintColor();
                noteText = note.getText();
                fontType = note.getFontType();
                fontSize = note.getFontSize();
                fontAlign = note.getFontAlign();
                fontPath = note.getFontPath();
                hasPhoto = note.hasPhoto();
                dataAdapter.close();
                // An expiration time of 0 marks a note saved without the aging effect, so the
                // checkbox is cleared to match; CommitChangesTask writes 0 whenever the box is
                // unchecked.
                if (note.getExpirationTime() == 0) {
                    CheckBox agingEffect = (CheckBox) findViewById(R.id.agingEffectCheckBox);
                    if (agingEffect != null)
                        agingEffect.setChecked(false);
                }
            } else
                dataAdapter.close();
        }
        // setText runs before the text watcher is added, so filling in the loaded text does not
        // mark the note modified, and the save button starts disabled unless modified was already
        // set.
        textField.setGravity(fontAlign);
        textField.setTextColor(paintColor);
        textField.setText(noteText);
        updateSaveButton();
        textField.addTextChangedListener(this);
    }

    /**
     * The text is read from the current view rather than from noteText. A RuntimeException while
     * filling the bundle is printed, and the bundle keeps the keys written before it.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        Log.d(TAG, "onSaveInstanceState()");

        try {
            EditText textField = (EditText) findViewById(R.id.editTextField);
            bundle.putString(BUNDLE_STRING, textField.getText().toString());
            bundle.putBoolean(BUNDLE_ASKED_COLOR, alreadyAskedForPaintColor);
            bundle.putInt(BUNDLE_COLOR, paintColor);
            bundle.putInt(BUNDLE_HUE, hue);
            bundle.putBoolean(BUNDLE_SOLID_COLOR, hasSolidColor);
            bundle.putInt(BUNDLE_SHEET, sheetType);
            bundle.putInt(BUNDLE_FONT, fontType);
            bundle.putInt(BUNDLE_SIZE, fontSize);
            bundle.putInt(BUNDLE_ALIGN, fontAlign);
            bundle.putString(BUNDLE_FONTPATH, fontPath);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears finishing and re-reads id. Then at most one chooser opens: the sheet chooser when
     * EXTRA_ASK_SHEET is set and no editor has asked yet, otherwise the paint color chooser when
     * the text is empty and it was not asked before.
     */
    protected void onResumeTextNoteActivity() {
        super.onResume();
        Log.d(TAG, "onResume()");

        finishing = false;

        id = getIntent().getLongExtra("EXTRA_ID", -1);

        boolean askForSheet = getIntent().getBooleanExtra(
                "EXTRA_ASK_SHEET", false);

        if (askForSheet && !alreadyAskedForSheet) {
            AskSheetType();
        } else if ((noteText == null || noteText.length() == 0)
                && !alreadyAskedForPaintColor) {
            AskPaintColor();
        }
    }

    /**
     * Opens the options menu automatically only while the preference autoOpenDrawOptions is true,
     * and switches it off after the first run whether or not the menu opened. It opens when
     * DetectHomeScreen reports a supported home screen or the display is narrower than 500 dp in
     * pixels, for example 1000 px at density 2.
     */
    private Runnable autoMenu = new Runnable() {

        @Override
        public void run() {
            SharedPreferences defaultPrefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            if (defaultPrefs.getBoolean("autoOpenDrawOptions", true)) {
                Resources r = getResources();
                float px = 500 * r.getDisplayMetrics().density;
                if (DetectHomeScreen.hasSupportedHome()
                        || getWindowManager().getDefaultDisplay().getWidth() < px)
                    openOptionsMenu();
                defaultPrefs.edit().putBoolean("autoOpenDrawOptions", false)
                        .commit();
            }
        }
    };

    /**
     * Posting with a delay makes autoMenu run after onAttachedToWindow has returned.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        myHandler.postDelayed(autoMenu, 100);
    }

    /**
     * Passes the current sheet and id, and the chosen sheet comes back as the result code under
     * CHOOSE_SHEET. Setting the static flag stops onResume from asking again.
     */
    void AskSheetType() {
        Intent askSheetTypeIntent = new Intent(this, ChooseSheetActivity.class);
        askSheetTypeIntent.putExtra("EXTRA_SHEET",
                sheetType);
        askSheetTypeIntent.putExtra("EXTRA_ID", id);
        startActivityForResult(askSheetTypeIntent, CHOOSE_SHEET);
        alreadyAskedForSheet = true;
    }

    /**
     * The chosen color comes back as the result code under CHOOSE_PAINT_COLOR, and EXTRA_FOR_TEXT
     * is passed as true to the chooser.
     */
    void AskPaintColor() {
        Intent askPaintColorIntent = new Intent(this,
                ChoosePaintColorActivity.class);
        askPaintColorIntent.putExtra("EXTRA_COLOR",
                paintColor);
        askPaintColorIntent.putExtra("EXTRA_FOR_TEXT", true);

        startActivityForResult(askPaintColorIntent, CHOOSE_PAINT_COLOR);
        alreadyAskedForPaintColor = true;
    }

    protected void onPauseTextNoteActivity() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }

    /**
     * Clearing the focus listener stops later focus changes from calling renewBackground on a
     * destroyed activity.
     */
    protected void onDestroyTextNoteActivity() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        textField.setOnFocusChangeListener(null);
    }

    /**
     * Results without a data intent are ignored entirely, even when the result code carries a
     * choice. For color, paint color and sheet the result code itself is the chosen value; font
     * and wallpaper results count only with RESULT_OK.
     */
    protected void onActivityResultTextNoteActivity(int requestCode,
            int resultCode, Intent data) {

        if (data == null)
            return;

        Log.d(TAG, "onActivityResult(" + requestCode + ")");

        switch (requestCode) {
        case CHOOSE_COLOR:
            hue = resultCode;
            Bundle extras2 = data.getExtras();
            hasSolidColor = extras2.getBoolean(
                    "EXTRA_SOLID_COLORS", false);
            renewBackground();
            modified = true;
            break;
        case CHOOSE_PAINT_COLOR:
            paintColor = resultCode;
            textField.setTextColor(paintColor);
            modified = true;
            break;
        // A new sheet resets hue to that sheet's default and drops the solid color setting.
        case CHOOSE_SHEET:
            sheetType = resultCode;
            hue = TemplateManager.getHueValue(sheetType);
            hasSolidColor = false;
            renewBackground();
            modified = true;
            break;
        case CHOOSE_FONT:
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                fontType = extras.getInt("EXTRA_FONT", 0);
                fontSize = extras.getInt("EXTRA_SIZE", 30);
                fontAlign = extras.getInt("EXTRA_ALIGN",
                        Gravity.CENTER_HORIZONTAL);
                fontPath = extras
                        .getString("EXTRA_FONTPATH");
                renewBackground();
                modified = true;
            }
            break;
        case CHOOSE_WALLPAPER_DETAILS:
            if (resultCode == RESULT_OK) {
                modified = true;
                Bundle extras = data.getExtras();
                // When the wallpaper was set with tiles, the ourWallPaperPix preference is reset
                // to a fixed value.
                int wallpaperTiles = extras.getInt("EXTRA_TILES", 0);
                if (wallpaperTiles > 0) {
                    final SharedPreferences sharedPreferences = PreferenceManager
                            .getDefaultSharedPreferences(App.getContext());
                    sharedPreferences.edit()
                            .putInt("ourWallPaperPix", 0xffffff)
                            .commit();
                }
            }
            break;
        default:
            break;
        }
        if (modified)
            updateSaveButton();
    }

    /**
     * The wallpaper items are removed when DetectHomeScreen reports no supported home screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu()");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.text_menu, menu);
        if (!DetectHomeScreen.hasSupportedHome()) {
            menu.removeItem(R.id.text_restoreWallPaper);
            menu.removeItem(R.id.text_setWallPaper);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Restore is offered only when this note is the one recorded as the wallpaper; an id of -1
        // never matches.
        long oldId = sharedPreferences.getLong(WallpaperActivity.WALLPAPER_ID, -1);
        MenuItem menuItem = menu.findItem(R.id.text_restoreWallPaper);
        if (menuItem != null)
            menuItem.setVisible(id != -1 && oldId == id);
        menuItem = menu.findItem(R.id.text_changeColor);
        if (menuItem != null) {
            boolean hasMask = TemplateManager.getMaskBitmap(this, sheetType) != null;
            // Sheet color is hidden for a photo note whose sheet has no mask, and also when hue is
            // 360.
            menuItem.setVisible(!(hasPhoto && !hasMask) && hue != 360);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressLint("ServiceCast")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected()");
        switch (item.getItemId()) {
        case R.id.text_changeFont:
            Intent fontIntent = new Intent(this, ChooseFontActivity.class);
            fontIntent.putExtra("EXTRA_FONT", fontType);
            fontIntent.putExtra("EXTRA_SIZE", fontSize);
            fontIntent.putExtra("EXTRA_ALIGN", fontAlign);
            fontIntent.putExtra("EXTRA_FONTPATH", fontPath);
            startActivityForResult(fontIntent, CHOOSE_FONT);
            break;

        case R.id.text_paintColor:
            AskPaintColor();
            break;

        case R.id.text_changeSheet:
            AskSheetType();
            break;

        case R.id.text_changeColor:
            Intent colorIntent = new Intent(this, ChooseSheetColorActivity.class);
            colorIntent.putExtra("EXTRA_HUE", hue);
            colorIntent.putExtra("EXTRA_ID", id);
            colorIntent.putExtra("EXTRA_SOLID_COLORS",
                    hasSolidColor);
            startActivityForResult(colorIntent, CHOOSE_COLOR);
            break;
            
        // Forgets the recorded wallpaper note and tile count, then clears the system wallpaper; an
        // IOException from clear is ignored.
        case R.id.text_restoreWallPaper:
        	SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
        	sharedPreferences.edit().putLong(WallpaperActivity.WALLPAPER_ID, -1)
                    .putInt(WallpaperActivity.WALLPAPER_TILES, 0).commit();
            WallpaperManager wpm = (WallpaperManager)getSystemService(Context.WALLPAPER_SERVICE);
            try {
                wpm.clear();
            } catch (IOException e) {
            }
        	break;
        	
        case R.id.text_setWallPaper:
            Intent wallpaperIntent = new Intent(this, WallpaperActivity.class);
            wallpaperIntent.putExtra("EXTRA_ID", id);
            startActivityForResult(wallpaperIntent, CHOOSE_WALLPAPER_DETAILS);
            break;
            
        // The action bar's up arrow discards, the same as the discard button.
        case android.R.id.home:
            onDiscardButtonClick(null);
            break;
        default:
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Always-on-top and save differ only in the flag passed to CommitChangesTask, which reaches
     * the caller as EXTRA_ALWAYS_ONTOP. finishing stops a second task from starting while one
     * runs.
     */
    public void onAlwaysOnTopClick(View v) {
        Log.d(TAG, "onAlwaysOnTopClick()");
        if (!finishing) {
            finishing = true;
            CommitChangesTask commitChangesTask = new CommitChangesTask(true);
            App.startAsyncTask(commitChangesTask);
        }
    }

    public void onSaveButtonClick(View v) {
        Log.d(TAG, "onSaveButtonClick()");
        if (!finishing) {
            finishing = true;
            CommitChangesTask commitChangesTask = new CommitChangesTask(false);
            App.startAsyncTask(commitChangesTask);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// Back saves only when something changed. While a save runs the key is kept, so the
    		// task's onPostExecute sets the result and finishes.
    		if (modified && !finishing) {
    		    finishing = true;
    		    CommitChangesTask commitChangesTask = new CommitChangesTask(false);
    		    App.startAsyncTask(commitChangesTask);
    		}
    		if (finishing)
    		    return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Does nothing while a save is running, so the save task alone sets the result and finishes.
     */
    public void onDiscardButtonClick(View v) {
        Log.d(TAG, "onDiscardButtonClick()");
        if (!finishing) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void updateSaveButton() {
        saveButton.setEnabled(modified);
    }

    /**
     * Every edit marks the note modified and copies the text into noteText, which
     * onConfigurationChanged shows again after rebuilding the layout.
     */
    @Override
    public void afterTextChanged(Editable s) {
        modified = true;
        updateSaveButton();
        noteText = s.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        // nothing to do
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // nothing to do
    }

    /**
     * Each gain or loss of focus rebuilds the background and refits the text.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        renewBackground();
    }

    /**
     * Kiwi gets each result first, and only results for which it returns false reach the note's
     * handler.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!Kiwi.onActivityResult(this, requestCode, resultCode, data))
            onActivityResultTextNoteActivity(requestCode, resultCode, data);
    }

    /**
     * The note setup runs before Kiwi.onCreate. The lifecycle overrides below likewise run the
     * note's code first and then Kiwi's.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        onCreateTextNoteActivity(savedInstanceState);
        Kiwi.onCreate(this, true);
    }

    /**
     * The dialog comes from Kiwi when it supplies one for the id, otherwise from the platform
     * default.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dlg = Kiwi.onCreateDialog(this, id);
        if (dlg != null)
            return dlg;
        else
            return super.onCreateDialog(id);
    }

    /**
     * Kiwi receives only the id, and args go only to the fallback.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        Dialog dlg = Kiwi.onCreateDialog(this, id);
        if (dlg != null)
            return dlg;
        else
            return super.onCreateDialog(id, args);
    }

    @Override
    public void onDestroy() {
        onDestroyTextNoteActivity();
        Kiwi.onDestroy(this);
    }

    @Override
    public void onPause() {
        onPauseTextNoteActivity();
        Kiwi.onPause(this);
    }

    @Override
    public void onResume() {
        onResumeTextNoteActivity();
        Kiwi.onResume(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Kiwi.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Kiwi.onStop(this);
    }

    /**
     * Saves the note off the UI thread. onPreExecute shows a progress dialog and copies the text,
     * doInBackground writes the style and text to the stored note and renders it, and
     * onPostExecute reports the outcome, sets the result and finishes the activity.
     */
    private class CommitChangesTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;

        private String errorMsg = null;

        String text;

        /**
         * May be forced to true in doInBackground on the first save.
         */
        private boolean alwaysOnTop;

        public CommitChangesTask(boolean alwaysOnTop) {
            this.alwaysOnTop = alwaysOnTop;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(TextNoteActivity.this, null,
                    getResources().getString(R.string.saving), true);
            // The text is captured here on the UI thread, and doInBackground works from this copy.
            EditText textField = (EditText) findViewById(R.id.editTextField);
            text = textField.getText().toString();

        }

        @SuppressLint("WorldReadableFiles")
        @Override
        protected Boolean doInBackground(Void... params) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            SharedPreferences defaultPrefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // The first save recorded in the default preferences is forced to always-on-top once,
            // tracked by forcedAlwaysOnTopOnce.
            if (!defaultPrefs.getBoolean("forcedAlwaysOnTopOnce", false)) {
                alwaysOnTop = true;
                defaultPrefs.edit().putBoolean("forcedAlwaysOnTopOnce", true)
                        .commit();
            }

            dataAdapter.open(false);
            BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(id);
            boolean valid = false;

            // Each save stamps the current time as the creation time.
            long creationTime = System.currentTimeMillis();
            long expirationTime = 0;
            final int AGING_EFFECT_DAYS = 7;

            CheckBox agingEffect = (CheckBox) findViewById(R.id.agingEffectCheckBox);
            // With aging enabled the note expires 7 days from now. Otherwise expiration stays 0,
            // which onConfigurationChanged reads back as an unchecked box.
            if (agingEffect != null && agingEffect.isChecked()) {
                Calendar time = Calendar.getInstance();
                time.add(Calendar.DAY_OF_YEAR, AGING_EFFECT_DAYS);
                expirationTime = time.getTimeInMillis();
            }

            // Rendering runs only after the database update succeeded, and errorMsg names
            // whichever step failed first.
            if (note != null) {
                note.setCreationTime(creationTime);
                note.setExpirationTime(expirationTime);
                note.setSheetType(sheetType);
                note.setHueValue(hue);
                note.setSolidColor(hasSolidColor);
                note.setPaintColor(paintColor);
                note.setFontType(fontType);
                note.setFontSize(fontSize);
                note.setFontAlign(fontAlign);
                note.setFontPath(fontPath);
                note.setText(text);
                if (dataAdapter.updateBotherMeNote(note))
                    valid = true;
                else {
                    valid = false;
                    errorMsg = "Updating note in database failed.";
                }
                if (valid) {
                    Bitmap bmp = DrawingHelpers.renderAndSaveNoteAndPreview(
                            TextNoteActivity.this, dataAdapter, note);
                    if (bmp == null)
                        valid = false;
                    else
                        valid = true;
                    if (!valid)
                        errorMsg = "renderAndSaveNoteAndPreview failed.";
                }
            } else {
                valid = false;
                errorMsg = "Getting note to modify from database failed.";
            }

            // The adapter is closed on each path that returns normally.
            dataAdapter.close();

            return valid;
        }

        @Override
        protected void onPostExecute(Boolean valid) {
            Log.d(TAG, "onPostExecute()");

            // Dismiss the progress dialog
            try {
                // Dismiss errors are swallowed so the result is still set and the activity still
                // finishes.
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
            }

            if (!valid) {
                Toast.makeText(
                        App.getContext(),
                        App.getContext().getResources()
                                .getString(android.R.string.dialog_alert_title)
                                + ": " + errorMsg, Toast.LENGTH_LONG).show();
            }

            Intent resultIntent = new Intent(context, TextNoteActivity.class);
            resultIntent.putExtra("EXTRA_ALWAYS_ONTOP", alwaysOnTop);
            resultIntent.putExtra("EXTRA_ID", id);
            // Failure uses result code 2, which differs from RESULT_OK (-1) and RESULT_CANCELED
            // (0), and carries the same extras as success.
            setResult(valid ? RESULT_OK : 2, resultIntent);

            // UpdateService is started with ACTION_UPDATE after either outcome, before finishing.
            startService(new Intent(UpdateService.ACTION_UPDATE, null, context,
                        UpdateService.class));

            finish();
        }
    }
}
