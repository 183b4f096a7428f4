/*
 * Lets the user pick a font face, a size and an alignment, shows the choice on a sample text view,
 * and returns the settings to the caller as RESULT_OK extras. Settings come from the saved
 * instance state or from the EXTRA_FONT, EXTRA_SIZE, EXTRA_ALIGN and EXTRA_FONTPATH extras, and
 * leave under the same extra keys. The face list holds the DrawingHelpers font names plus one
 * final slot for a user-picked TTF file. Picking that slot opens a file picker, and its result
 * fills customFontPath. After each change, UpdateFontsList and updateExampleText rerun to keep the
 * spinner and preview in line with the fields, and lifecycle, result and dialog callbacks are also
 * passed to Kiwi.
 */
package com.misatix.android.bothermenotesadfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amazon.android.Kiwi;

import java.util.ArrayList;
import java.util.List;

public class ChooseFontActivity extends Activity {

	// Logging
	private static final String TAG = "ChooseFontActivity";
	
	// Requests id
    private static final int FILE_SELECT_CODE = 1929;
    
    // Bundle
    private static final String BUNDLE_FONT_TYPE = "FontType";
	/**
	 * These keys are used only for the saved instance state; the launch and result intents use the
	 * separate EXTRA_ names.
	 */
	private static final String BUNDLE_FONT_SIZE = "FontSize";
	private static final String BUNDLE_FONT_ALIGN = "FontAlign";
	private static final String BUNDLE_FONT_PATH = "FontPath";
	
	// Font sizes
	public static final int fontSizes[] = {10, 12, 15, 18, 20, 24, 30, 36, 42, 48, 54, 60, 72, 84, 96, 108};

    /**
     * fontType indexes the face list: 0 is the system default, higher indexes are asset fonts, and
     * the index equal to DrawingHelpers.fontName.length is the custom file slot.
     */
    int fontType, fontSize;
    /**
     * Stays false until the face spinner has its first selection, so the face listener ignores the
     * events raised while onCreate builds the list.
     */
    boolean manualChange = false;
    private int fontAlign = Gravity.CENTER_HORIZONTAL;
    /**
     * Absolute filesystem path of the chosen TTF, or null when none is chosen; every fallback to
     * the default font sets it back to null.
     */
    String customFontPath = null;
    
    // Font face
	private Spinner faceSpinner;
	private ArrayAdapter<String> faceAdapter;
	private ArrayAdapter<String> sizeAdapter;
    
    /**
     * Rebuilds the preview from fontType, fontSize, customFontPath and fontAlign. It must run
     * after any of them changes, and it may itself reset fontType and customFontPath when the
     * custom file cannot be loaded.
     */
    void updateExampleText()
    {
		TextView tv = (TextView)findViewById(R.id.example);
		Typeface tf = null;
		
		// This is the custom slot; while no path is chosen yet, the current typeface is left
		// unchanged.
		if (fontType == DrawingHelpers.typeFace.length)
		{
			if (customFontPath != null)
			{
				try
			    {
					tf = Typeface.createFromFile(customFontPath);
			    }
				catch (Exception e)
			    {
					// If the ttf file isn't accessible anymore we use the default font instead
					customFontPath = null;
					// tf stays null, so the setTypeface call below shows the default face.
					// fontType is now 0, so the label falls through to fontName[0]. The list is
					// rebuilt so its last entry reverts to the prompt.
					fontType = 0;
					Toast.makeText(this, "The chosen file is not a valid font. Using system default instead.", Toast.LENGTH_SHORT).show();
					UpdateFontsList();
			    }
				
				tv.setTypeface(tf);
			}
		}
		else
		{
			if (fontType > 0)
			{
				// The asset path is taken from the same index in DrawingHelpers.typeFace.
				tf = Typeface.createFromAsset(getAssets(), DrawingHelpers.typeFace[fontType]);
		        tv.setTypeface(tf);
			}
	        else
	        {
	        	tv.setTypeface(null);
	        }
		}
		
		// The one-argument setTextSize takes scaled pixels, so fontSize 30 gives 30sp.
		tv.setTextSize(fontSize);
		
		if (fontType == DrawingHelpers.fontName.length)
		{
			if (customFontPath != null)
			{
				// Shows only the file name: for /sdcard/fonts/a.ttf, the text after the last slash
				// is a.ttf. A path without a slash gives -1 + 1 = 0, so the whole string is shown.
				tv.setText(customFontPath.substring(customFontPath.lastIndexOf("/") + 1));
			}
			else
			{
				tv.setText("...no ttf chosen");
			}
		}
		else
		{
			tv.setText(DrawingHelpers.fontName[fontType]);
		}
		
		tv.setGravity(fontAlign);
    }
    
	/**
	 * Builds a fresh adapter on each call, so the last entry can switch between the picked file
	 * name and the prompt. fontType must already be within 0..fontName.length before the selection
	 * is restored.
	 */
	void UpdateFontsList()
	{
	    List<String> fontList = new ArrayList<String>();
	    faceAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, fontList);
	  	for (int i = 0; i < DrawingHelpers.fontName.length; i++)
	  	{
	  		faceAdapter.add(DrawingHelpers.fontName[i]);
	  	}
	  	if (customFontPath != null)
	  	{
	  		faceAdapter.add(customFontPath.substring(customFontPath.lastIndexOf("/") + 1));
	  	}
	  	else
	  	{
	  		faceAdapter.add("..choose your own");
	  	}
	  	faceSpinner.setAdapter(faceAdapter);
	  	// When manualChange is true, this selection does not re-enter the listener's logic,
	  	// because the position equals fontType.
	  	faceSpinner.setSelection(fontType); 
	}

    /**
     * This is the body of onCreate, which runs it before Kiwi.onCreate. Saved state wins over the
     * intent extras, so a recreated activity keeps unsaved edits. On a first launch, missing
     * extras default to face 0, size 30 and centred text.
     */
    @SuppressLint("NewApi")
	protected void onCreateChooseFontActivity(Bundle savedInstanceState)
    {       
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "onCreate()");
        
        setContentView(R.layout.choose_font);
        
        if (savedInstanceState != null)
        {
        	fontType = savedInstanceState.getInt(BUNDLE_FONT_TYPE);
        	fontSize = savedInstanceState.getInt(BUNDLE_FONT_SIZE);
        	fontAlign = savedInstanceState.getInt(BUNDLE_FONT_ALIGN);
        	customFontPath = savedInstanceState.getString(BUNDLE_FONT_PATH);
        }
        else
        {
        	Bundle extras = getIntent().getExtras();
			fontType = extras.getInt("EXTRA_FONT", 0);
			fontSize = extras.getInt("EXTRA_SIZE", 30);
			fontAlign = extras.getInt("EXTRA_ALIGN", Gravity.CENTER_HORIZONTAL);
        	customFontPath = extras.getString("EXTRA_FONTPATH");	
        }
        
    	// Only centre and right are matched here; any other gravity value, including Gravity.LEFT,
    	// checks the left button.
    	switch (fontAlign)
    	{
    		case Gravity.CENTER_HORIZONTAL:
    			{
    				ToggleButton btn = (ToggleButton)findViewById(R.id.alignCenter);
    				btn.setChecked(true);
    			}
    			break;
    		case Gravity.RIGHT:
    			{
    				ToggleButton btn = (ToggleButton)findViewById(R.id.alignRight);
    				btn.setChecked(true);
    			}
    			break;
    		default:
    			{
    				ToggleButton btn = (ToggleButton)findViewById(R.id.alignLeft);
    				btn.setChecked(true);
    			}
    			break;
    	}
                
        faceSpinner = (Spinner) findViewById(R.id.fontface);
     
        UpdateFontsList();
     
        faceSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        	{
        		Log.d(TAG, "onFaceItemSelected()");
        		
        		// Skips setup events and reselection of the current face.
        		if (fontType != position && manualChange)
        		{
        			fontType = position;
        			
        			// fontType is set to the custom slot before the picker opens. If no font comes
        			// back, the picker failure path or the result handler sets it back to 0.
        			if (position == DrawingHelpers.fontName.length )
        			{
        				showFileChooser();
        			}
        			else
        			{
        				// Leaving the custom slot drops the stored path and rebuilds the list, so
        				// the last entry shows the prompt again.
        				if (customFontPath != null)
            			{
        					customFontPath = null;
        					UpdateFontsList();
            			}
        				
        				updateExampleText();
        			}
        		}
        	}

        	@Override
        	public void onNothingSelected(AdapterView<?> adapterView)
        	{
                return;
        	}
        });      
        
        // The listener ignores this selection because the position already equals fontType.
        // manualChange is set only after this line, so later user picks are handled.
        faceSpinner.setSelection(fontType);
        
        manualChange = true;
        
        Spinner sizeSpinner = (Spinner) findViewById(R.id.fontsize);
        List<String> sizeList = new ArrayList<String>();
        sizeAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, sizeList);
	  	for (int i = 0; i < fontSizes.length; i++)
	  	{
	  		// Sizes are stored as strings, so the listener parses them back and the initial
	  		// selection is looked up by the same string form.
	  		sizeAdapter.add("" + fontSizes[i]);
	  	}
	  	sizeSpinner.setAdapter(sizeAdapter);
	  	sizeSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        	{
        		Log.d(TAG, "onSizeItemSelected()");
        		
        		// For example, position 6 holds "30", which becomes fontSize 30.
        		fontSize = Integer.parseInt(parent.getItemAtPosition(position).toString());
        		updateExampleText();
        	}

        	@Override
        	public void onNothingSelected(AdapterView<?> adapterView)
        	{
                return;
        	}
        });
	  	// The default size 30 is found at index 6. The size listener is already attached, so the
	  	// selection it reports draws the preview with the chosen size.
	  	sizeSpinner.setSelection(sizeAdapter.getPosition("" + fontSize));
        
	  	// The up arrow is enabled only from Honeycomb on, and onOptionsItemSelected handles it.
	  	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }
	
	/**
	 * Stores the four working fields so that onCreateChooseFontActivity can restore unsaved edits
	 * when the activity is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		Log.d(TAG, "onSaveInstanceState()");
		
		try
		{
			outState.putInt(BUNDLE_FONT_TYPE, fontType);
			outState.putInt(BUNDLE_FONT_SIZE, fontSize);
			outState.putInt(BUNDLE_FONT_ALIGN, fontAlign);
			outState.putString(BUNDLE_FONT_PATH, customFontPath);
		}
		catch(RuntimeException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
     * Select a custom font.
     */
	final void showFileChooser()
	{
		// Create a SAMSUNG intent
	    Intent samsungIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
	    // The PICK_DATA action gets its filter from a CONTENT_TYPE extra. The generic GET_CONTENT
	    // picker uses setType with the TrueType MIME type and CATEGORY_OPENABLE, so only openable
	    // content is offered.
	    samsungIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    samsungIntent.putExtra("CONTENT_TYPE", "application/*");

	    // Create a regular intent
	    Intent regularIntent = new Intent(Intent.ACTION_GET_CONTENT);
	    regularIntent.addCategory(Intent.CATEGORY_OPENABLE);
	    regularIntent.setType("application/x-font-ttf");
	    
	    // By default we use the SAMSUNG intent
	    // But if the device has no TTF file manager available like SAMSUNG we use the regular intent instead 
	    Intent intent = null;
	    
	    // The PICK_DATA intent is tried only on Ice Cream Sandwich and later, and only if
	    // something resolves it. When both intents resolve, a chooser lists samsungIntent with
	    // regularIntent added as an extra initial option.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
	    		&& getPackageManager().resolveActivity(samsungIntent, 0) != null)
	    {
		    if (getPackageManager().resolveActivity(regularIntent, 0) != null)
		    {
		    	// Both are found, so let the user choose
		    	intent = Intent.createChooser(samsungIntent, "Select a custom ttf font");
		    	intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { regularIntent });
		    }
		    else
		    {
		    	// Keep the default SAMSUNG intent
		    	intent = samsungIntent;
		    }
	    }
	    else
	    {
	    	// Without samsungIntent, the generic picker is used only if it resolves. Otherwise
	    	// intent stays null and the toast below is shown.
	    	if (getPackageManager().resolveActivity(regularIntent, 0) != null)
		    {
	    		// Use the regular intent instead
	    		intent = Intent.createChooser(regularIntent, "Select a custom ttf font");
		    }
	    }
	    
	    // Be sure a file manager is installed
	    if (intent != null)
	    {
	    	try
			{
	    		// The return skips the fallback below; an ActivityNotFoundException falls through
	    		// to it.
	    		startActivityForResult(intent, FILE_SELECT_CODE);
	    		return;
			}
			catch (ActivityNotFoundException ex)
			{
			}
	    }
	    
	    // If we are here, no TTF file manager is installed
	    Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
		// Moves back to the system default, so fontType no longer points at the custom slot that
		// the face listener set.
		customFontPath = null;
		fontType = 0;
		UpdateFontsList();
	}

	/**
	 * Handles the picker result once Kiwi has declined it. Success stores a filesystem path and
	 * refreshes the list and preview. Cancellation or an unresolvable URI resets to the default
	 * font with a toast.
	 */
	protected void onActivityResultChooseFontActivity(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult(): " + requestCode);

	    switch (requestCode)
	    {
		    case FILE_SELECT_CODE:
		    	if (resultCode == RESULT_OK)
		    	{
			    	// Get the Uri of the selected file
			        Uri uri = data.getData();
			        Log.d(TAG, "File Uri: " + uri.toString());
			
			        String path = null;
			        
			        // A content URI is resolved through the _data column to a filesystem path that
			        // Typeface.createFromFile can open. A provider without that column throws from
			        // getColumnIndexOrThrow, the exception is caught, and path stays null.
			        if (uri.getScheme().equalsIgnoreCase("content"))
			        {
				        String[] projection = { "_data" };
				        Cursor cursor = null;
				        
						try
						{
							cursor = getContentResolver().query(uri, projection, null, null, null);
							int column_index = cursor.getColumnIndexOrThrow("_data");
					        
					        if (cursor.moveToFirst())
					        {
					            path = cursor.getString(column_index);
					        }
						}
						catch (Exception e)
						{
						}
						// The cursor is closed outside the try, so one opened before a later
						// exception is still released.
						if (cursor != null)
							cursor.close();
			        }
			        else if (uri.getScheme().equalsIgnoreCase("file"))
			        {
			        	// For a file URI the path is used directly; any other scheme leaves path
			        	// null and takes the fallback branch.
			        	path = uri.getPath();
			        }

			        if (path != null)
			        {
			        	Log.d(TAG, "Font Path: " + path);
			            // fontType is already the custom slot, set by the face listener, so the
			            // rebuild selects the new file-name entry.
			            customFontPath = path;
			            UpdateFontsList();
			            updateExampleText();
			        }
			        else
			        {
			        	customFontPath = null;
			        	fontType = 0;
			        	Toast.makeText(this, "No font path returned. Using system default instead.", Toast.LENGTH_SHORT).show();
			        	UpdateFontsList();
			        	updateExampleText();
			        }
		    	}
		    	else
		    	{
		    		// The picker was cancelled or failed, so the custom slot chosen by the
		    		// listener is undone.
		    		customFontPath = null;
		    		fontType = 0;
		    		Toast.makeText(this, "No font choosen. Using system default instead.", Toast.LENGTH_SHORT).show();
		    		UpdateFontsList();
		    		updateExampleText();
		    	}
		    	break;
	    }
	    
	    // Runs for every request code, including unmatched ones.
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
	        	onSaveButtonClick(null); // Same as back button
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
    
    /**
     * Has the public void (View) form that a layout onClick attribute needs. Each alignment
     * handler checks its own button and unchecks the other two, so exactly one stays checked.
     */
    public void onAlignLeftClick(View view)
    {
    	Log.d(TAG, "onAlignLeftClick()");
    	
    	fontAlign = Gravity.LEFT;
    	
    	ToggleButton btnLeft = (ToggleButton)findViewById(R.id.alignLeft);
    	ToggleButton btnCenter = (ToggleButton)findViewById(R.id.alignCenter);
    	ToggleButton btnRight = (ToggleButton)findViewById(R.id.alignRight);
    	
    	btnLeft.setChecked(true);
    	btnCenter.setChecked(false);
    	btnRight.setChecked(false);
    	
    	updateExampleText();
    }
    
    public void onAlignCenterClick(View view)
    {
    	Log.d(TAG, "onAlignCenterClick()");
    	
    	fontAlign = Gravity.CENTER_HORIZONTAL;
    	
    	ToggleButton btnLeft = (ToggleButton)findViewById(R.id.alignLeft);
    	ToggleButton btnCenter = (ToggleButton)findViewById(R.id.alignCenter);
    	ToggleButton btnRight = (ToggleButton)findViewById(R.id.alignRight);
    	
    	btnLeft.setChecked(false);
    	btnCenter.setChecked(true);
    	btnRight.setChecked(false);
    	
    	updateExampleText();
    }
    
    public void onAlignRightClick(View view)
    {
    	Log.d(TAG, "onAlignRightClick()");
    	
    	fontAlign = Gravity.RIGHT;
    	
    	ToggleButton btnLeft = (ToggleButton)findViewById(R.id.alignLeft);
    	ToggleButton btnCenter = (ToggleButton)findViewById(R.id.alignCenter);
    	ToggleButton btnRight = (ToggleButton)findViewById(R.id.alignRight);
    	
    	btnLeft.setChecked(false);
    	btnCenter.setChecked(false);
    	btnRight.setChecked(true);
    	
    	updateExampleText();
    }

    // Save button
    public void onSaveButtonClick(View view)
    {
    	Log.d(TAG, "onSaveButtonClick()");
    	
    	// The result carries the same EXTRA_ keys that are read at startup, so the caller can pass
    	// them straight back on the next launch; customFontPath may be null.
    	Intent returnIntent =  new Intent(this, ChooseFontActivity.class);
		returnIntent.putExtra("EXTRA_FONT", fontType);
		returnIntent.putExtra("EXTRA_SIZE", fontSize);
		returnIntent.putExtra("EXTRA_ALIGN", fontAlign);
		returnIntent.putExtra("EXTRA_FONTPATH", customFontPath);
		setResult(RESULT_OK, returnIntent);
		finish();
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
    	Log.d(TAG, "onKeyDown()");
    	
    	// If the key code equals Android's Back Key
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	onSaveButtonClick(null); // Same as back button
	    }
	    // The default back handling still runs after onSaveButtonClick has set the result and
	    // called finish.
	    return super.onKeyDown(keyCode, event);
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Kiwi sees each result first; the font picker handling runs only when Kiwi returns false.
    	if (!Kiwi.onActivityResult(this,requestCode,resultCode,data))
    	{
    		onActivityResultChooseFontActivity(requestCode, resultCode, data);
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// The activity's own setup runs first, so the views exist before Kiwi.onCreate is called.
    	onCreateChooseFontActivity(savedInstanceState);
    	Kiwi.onCreate(this, true);
    }
    
    @Override
    public Dialog onCreateDialog(int id)
    {
    	// Kiwi is asked for a dialog first; a null means it has none for this id, and the
    	// framework default is used.
    	Dialog dialog = Kiwi.onCreateDialog(this, id);
        if (dialog != null)
        {
        	return dialog;
        }
    	return super.onCreateDialog(id);
    }
    
    @Override
    public Dialog onCreateDialog(int id, Bundle args)
    {
    	// Same as the one-argument form; args goes only to the framework fallback.
    	Dialog dialog = Kiwi.onCreateDialog(this, id);
        if (dialog != null)
        {
        	return dialog;
        }
    	return super.onCreateDialog(id, args);
    }
    
    @Override
    public void onDestroy()
    {
    	// Each lifecycle callback calls super first and then the matching Kiwi method.
    	super.onDestroy();
    	Kiwi.onDestroy(this);
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	Kiwi.onPause(this);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	Kiwi.onResume(this);
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	Kiwi.onStart(this);
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
    	Kiwi.onStop(this);
    }
}
