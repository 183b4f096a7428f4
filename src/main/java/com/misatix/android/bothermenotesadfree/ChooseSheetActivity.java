/*
 * Shows a list of sheet categories so the user can pick a template sheet for a note, then applies
 * that choice. Row 0 is an upload category that lists existing notes with their previews; rows 1
 * and up map to TemplateManager.sheetCategories shifted by one. Tapping a category header opens
 * it, and only one category is open at a time, tracked by openCategoryIndex. Opening a template
 * category starts a preview download. Tapping a sheet either offers to upload a note, or records
 * the sheet as the activity result and runs CommitChangesTask to download, apply and render it,
 * after a purchase prompt for locked "+" sheets. Each lifecycle override calls a local handler
 * first and then the matching Kiwi hook.
 */
package com.misatix.android.bothermenotesadfree;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.android.Kiwi;
import com.misatix.android.inappstuff.InAppAmazon;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ChooseSheetActivity extends ListActivity {

	private static final String TAG = "ChooseSheetActivity";

	/**
	 * Static, so it outlives the task that sets it. CommitChangesTask clears it before each commit
	 * and sets it when the template download fails; its onPostExecute then rolls back the choice.
	 */
	static private boolean networkError = false;
	private boolean showUploadOnly = false;
	/**
	 * -1 means the extras have not been read yet, so onResume reads them only once and a later
	 * resume does not overwrite a sheet the user has just picked. A value of 0 or more means a
	 * stored note must be updated; a negative value means the choice is only returned as the
	 * result.
	 */
	private long idFromIntent = -1;
	/**
	 * Only the length is used; the elements stay null and CategoryAdapter works from the position
	 * alone. The length is sheetCategories.size() + 1, or 1 in upload-only mode.
	 */
	Integer[] categories;
	CategoryAdapter adapter;
	LayoutInflater inflater;
	LinearLayout currentCategoryView = null;
	/**
	 * -1 means no category is open, 0 means the upload category, and k >= 1 means
	 * sheetCategories.get(k - 1).
	 */
	private int openCategoryIndex = -1;
	
	/**
	 * The sheet in effect before this screen changed anything; UndoInvalidChoice restores it when
	 * a choice is refused or fails.
	 */
	int previousSheetType;
	int sheetType;
	private Context context;
	
	InAppAmazon inAppAmazon;
	/**
	 * Created when the class loads and shared by every instance; it is passed to each purchase
	 * helper built in onStartChooseSheetActivity.
	 */
	static Handler myHandler = new Handler();
	/**
	 * Static, so once the no-network dialog has been shown it stays suppressed for every later
	 * instance while the class stays loaded.
	 */
	static boolean alreadyAskedForNetworkSettings = false;	
	
	@SuppressLint("NewApi")
	protected void onCreateChooseSheetActivity(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "onCreate()");
        
        setContentView(R.layout.choose_sheet);

    	inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Bundle extras = getIntent().getExtras();
        showUploadOnly = extras.getBoolean("EXTRA_SHOW_UPLOAD_ONLY", false);
        // Example: with 4 sheet categories the list gets 5 rows, the upload row plus one per
        // category; in upload-only mode it has just the upload row.
        int l = showUploadOnly ? 0 : TemplateManager.sheetCategories.size();
        categories = new Integer[l + 1];
        adapter = new CategoryAdapter(this, categories);
        setListAdapter(adapter);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	ActionBar actionBar = getActionBar();
        	actionBar.setDisplayHomeAsUpEnabled(true);
        }
  
        // Kept so the adapter and the background tasks can reach the activity; it is cleared again
        // in onDestroyChooseSheetActivity.
        context = this;
	}

	protected void onResumeChooseSheetActivity() {
        super.onResume();
        
        Log.d(TAG, "onResume()");

        Bundle extras = getIntent().getExtras();
        // EXTRA_SHEET defaults to 0 when it is absent. The starting sheet is copied into
        // previousSheetType so a refused choice can return to it.
        if (idFromIntent == -1) {
        	idFromIntent = extras.getLong("EXTRA_ID", -1);
        	sheetType = extras.getInt("EXTRA_SHEET", 0);
        	previousSheetType = sheetType;
        }

        // In upload-only mode the single row is forced open. Otherwise, if nothing is open yet,
        // the first category that contains the current sheet is opened, scrolled to and has its
        // previews fetched. Example: a sheet listed in sheetCategories.get(2) gives
        // openCategoryIndex 3.
        if (showUploadOnly) {
        	openCategoryIndex = 0;
        }
        else if (openCategoryIndex == -1) {
        	for (int i = 1; i < categories.length; i++) {
        		if (TemplateManager.sheetCategories.get(i - 1).sheets.contains(sheetType)) {
    	        	openCategoryIndex = i;
    			    setSelection(openCategoryIndex);
    				DownloadPreviewsTask downloadPreviewsTask = new DownloadPreviewsTask();
    		        App.startAsyncTask(downloadPreviewsTask);
    				break;
        		}
        	}
        }
	}

	protected void onDestroyChooseSheetActivity() {
		context = null;
		super.onDestroy();
	}

	public void onCopyrightTextViewClick(View view) {
		// The URL comes from a string resource. If no activity can take it, the exception is only
		// logged, so the tap does nothing instead of crashing.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
	    String data = getResources().getString(R.string.nosltd_url);
	    browserIntent.setDataAndType(Uri.parse(data), "text/html");
	    try {
	    	startActivity(browserIntent);
	    }
	    catch (Exception e) {
	    	Log.d(TAG, "onCopyrightTextViewClick(): " + e);
	    }
	}

	protected void onActivityResultChooseSheetActivity(int requestCode, int resultCode, Intent data) {
		// Reached only when Kiwi.onActivityResult reports that it did not handle the result, and
		// then it only logs.
		Log.d(TAG, "onActivityResult(" + requestCode + ")");
	}

	/**
	 * The view is a sheet row built in getView. Its tag holds a note id (a Long) when the upload
	 * category is open, and a sheet id (an Integer) otherwise, so the cast must follow
	 * openCategoryIndex.
	 */
	public void onSheetClick(View view) {

		Log.d(TAG, "onSheetClick()");

		// The upload path leaves the selected sheet and the activity result untouched; it only
		// starts UploadTask after the user confirms.
		if (openCategoryIndex == 0) {
			//it's the upload category, ask if the sheet shall be uploaded
			final long noteId = (Long)view.getTag();
			AlertDialog.Builder abd = new AlertDialog.Builder(this);
			abd.setIcon(android.R.drawable.ic_dialog_alert);
			abd.setTitle(getResources().getString(R.string.upload));
			abd.setMessage(getResources().getString(R.string.upload_explanation));
			abd.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UploadTask uploadTask = new UploadTask(noteId);
					App.startAsyncTask(uploadTask);
				}
			});
			abd.setNegativeButton(android.R.string.cancel, null);
			abd.show();
		}
		else {
			final int sheetId = (Integer)view.getTag();
			if (sheetId == -1) {
				Log.d(TAG, "TODO: download more...");
			}
			else {
		    	// The row's parent is the open category's template list. It is kept so
		    	// UndoInvalidChoice can find the rows again after a dialog or a task finishes.
		    	currentCategoryView = (LinearLayout) view.getParent();
		
		    	// find checked CheckBox and set not checked
				if (currentCategoryView != null) {
					// findViewWithTag compares with equals, so the autoboxed int matches the
					// Integer tag set on the row. If nothing matches, no checkbox is touched.
					View sheetRow = currentCategoryView.findViewWithTag(sheetType);
					if (sheetRow != null) {
						CheckBox checkbox = (CheckBox) sheetRow.findViewById(R.id.useThisSheet);
						checkbox.setChecked(false);
					}
				}
	
		    	// check current row
		    	sheetType = sheetId;
		    	CheckBox checkbox = (CheckBox)view.findViewById(R.id.useThisSheet);
		    	checkbox.setChecked(true);
		
		        // set activity result
		    	Intent intent = new Intent(this, ChooseSheetActivity.class);
		        intent.putExtra("EXTRA_ID", idFromIntent);
		        // The chosen sheet id is returned as the result code, and the intent carries the
		        // note id back to the caller.
		        setResult(sheetType, intent);
	
				// A payment prompt comes up only when the sheet is not available locally and its
				// template name starts with "+". Names starting with "!" and ids with no template
				// entry go straight to the commit.
				if (idFromIntent >= 0) {
					boolean needToPay = false;
					
					if (!TemplateManager.isSheetAvailable(context, sheetType)) {
						for (int ii = 0; ii < TemplateManager.sheetTemplates.size(); ii++) {
							if (TemplateManager.sheetTemplates.get(ii).id == sheetId) {
								if (TemplateManager.sheetTemplates.get(ii).name.startsWith("+")) {
									needToPay = true;
								}
								break;
							}
						}
					}
					if (needToPay) {
						AlertDialog alert = new AlertDialog.Builder(this)
							.setTitle(R.string.app_name)
							.setMessage(getResources().getString(R.string.purchasePremium))
							.setPositiveButton(getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {					
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The purchase outcome is reported through runPaid or runFail,
									// which were passed to the helper in
									// onStartChooseSheetActivity. If the helper is missing,
									// nothing happens and the choice stays checked.
									if (inAppAmazon != null) {
					    				inAppAmazon.purchaseItem(sheetId);
					    			}
								}
							})
							.setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									UndoInvalidChoice();
								}
							})
							.create();                                       
		
						alert.show();
					}
					else {
						CommitChangesTask commitChangesTask = new CommitChangesTask();
				        App.startAsyncTask(commitChangesTask);
					}
				}
				else {
		        	// Without a note id nothing is stored, so the result set above is all the
		        	// caller gets.
		        	finish();
		        }
			}
		}
	}

	public void onUpDownClick(View view) {
		Log.d(TAG, "onUpDownClick()");
		// The button sits directly inside the sheet row, so its parent carries the tag that
		// onSheetClick reads.
		View sheetRow = (View)view.getParent();
		onSheetClick(sheetRow);
	}
	
	public void onCheckboxClick(View view) {
		Log.d(TAG, "onCheckboxClick()");
		View sheetRow = (View)view.getParent();
		onSheetClick(sheetRow);
	}
	
	public void onCategoryClick(View view) {
		Log.d(TAG, "onCategoryClick()");
		// The header's parent is the category row, whose tag getView sets to its list position.
		LinearLayout rowView = (LinearLayout)view.getParent();
		int newCategory = (Integer) rowView.getTag();
		// Tapping the open category closes it. Tapping another opens it and fetches previews only
		// for template categories, because the upload row reads local files. notifyDataSetChanged
		// then rebuilds the rows so that only the open one lists sheets.
		if (openCategoryIndex == newCategory) {
			openCategoryIndex = -1;
		}
		else {
			openCategoryIndex = newCategory;
			if (openCategoryIndex > 0) {
				DownloadPreviewsTask downloadPreviewsTask = new DownloadPreviewsTask();
		        App.startAsyncTask(downloadPreviewsTask);
			}
		    setSelection(openCategoryIndex);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		    case android.R.id.home: {
		        finish();
		        return true;
		    }
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Unchecks the refused sheet and rechecks the previous one in the last touched category, then
	 * resets the result. The null checks still let sheetType and the result revert when those rows
	 * are not on screen.
	 */
	void UndoInvalidChoice() {
    	// find checked CheckBox and set not checked
		if (currentCategoryView != null) {
			View sheetRow = currentCategoryView.findViewWithTag(sheetType);
			if (sheetRow != null) {
				CheckBox checkbox = (CheckBox) sheetRow.findViewById(R.id.useThisSheet);
				checkbox.setChecked(false);
			}
		}

		sheetType = previousSheetType;

		if (currentCategoryView != null) {
			View sheetRow = currentCategoryView.findViewWithTag(sheetType);
			if (sheetRow != null) {
				CheckBox checkbox = (CheckBox) sheetRow.findViewById(R.id.useThisSheet);
				checkbox.setChecked(true);
			}
		}

    	// The result no longer carries the note id, because the data intent is null.
    	setResult(sheetType, null);
	}
	
	/**
	 * Builds one row per category from the position alone. The sheet rows of the open category are
	 * rebuilt on every call, and each row's tag is what onSheetClick later reads.
	 */
	class CategoryAdapter extends ArrayAdapter<Integer> {

	    private final static String TAG = "ChooseSheetActivity$CategoryAdapter";
	    
	    public CategoryAdapter(Context context, Integer[] categories) {
	      super(context, R.layout.category_row, categories);
	    }

	    @SuppressLint("NewApi")
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	      Log.d(TAG, "getView()");
	    	
	      View rowView = convertView;
	      // Recycled rows are reused. Because the tag is set again and the template list is
	      // cleared every time, sheet rows never carry over from another position.
	      if (convertView == null) {
	    	  rowView = inflater.inflate(R.layout.category_row, parent, false);
	      }
	      
	      rowView.setTag(position);
	      
	      ImageView categoryImage = (ImageView) rowView.findViewById(R.id.categoryImage);
	      // The upload row uses a fixed icon. A category with a bundled resource uses that
	      // resource; otherwise its preview is fetched under the category id plus 1000.
	      if (position == 0) {
	    	  categoryImage.setImageResource(R.drawable.uploadcat);
	      }
	      else if (TemplateManager.sheetCategories.get(position - 1).resourceId != 0) {
	    	  categoryImage.setImageResource(TemplateManager.sheetCategories.get(position - 1).resourceId);
	      }
	      else {
	    	  Bitmap bitmap = TemplateManager.getPreviewCore(context, TemplateManager.sheetCategories.get(position - 1).id + 1000);
	    	  categoryImage.setImageBitmap(bitmap);
	      }
	      TextView categoryName = (TextView) rowView.findViewById(R.id.categoryName);
	      if (position == 0) {
	    	  categoryName.setText(getResources().getString(R.string.upload));
	      }
	      else {
	    	  categoryName.setText(TemplateManager.sheetCategories.get(position - 1).name);
	      }
	      
	      LinearLayout categoryHeader = (LinearLayout) rowView.findViewById(R.id.categoryHeader);
	      LinearLayout templateList = (LinearLayout) rowView.findViewById(R.id.templateList);
	      templateList.removeAllViews();
	      // Only the open category gets sheet rows. Every other category shows just its header
	      // with the plain background.
	      if (position == openCategoryIndex) {
	    	  if (position == 0) {
	    		  // In the upload category each note becomes a row tagged with its id. The
	    		  // checkbox is disabled because a note cannot be chosen as a sheet. A row is
	    		  // added only if its preview file opens and decodes; any failure is logged and
	    		  // that note is skipped.
	    		  DataAdapter dataAdapter = new DataAdapter();
	    		  dataAdapter.open(true);
	    		  Cursor notes = dataAdapter.fetchAllBotherMeNotes();
	    		  
	    		  for (notes.moveToFirst(); notes.isAfterLast() == false; notes.moveToNext()) {
	    			  DataAdapter.BotherMeNoteInfo info = DataAdapter.createBotherMeNoteInfoFromCursor(notes);
	    			  if (info != null) {
		    					View sheetRow = inflater.inflate(R.layout.sheet_row, templateList, false);
		    					sheetRow.setTag(info.getId());
		    					
		    					CheckBox checkbox = (CheckBox) sheetRow.findViewById(R.id.useThisSheet);
		    					checkbox.setEnabled(false);
	
		    					ImageView imageView = (ImageView) sheetRow.findViewById(R.id.sheetImage);
		    					String previewFileName = DataAdapter.getPreviewFileName(info.getId());
		    					try {
		    						FileInputStream fis = dataAdapter.openFileInput(previewFileName);
		    						Bitmap preview = BitmapFactory.decodeStream(fis);
								      fis.close();
		    						imageView.setImageBitmap(preview);
		    						templateList.addView(sheetRow);
		    					} catch (Throwable e) {
		    						Log.d(TAG, "getView(): " + e);
		    					}
		    					
		    					ImageView upDownButton = (ImageView) sheetRow.findViewById(R.id.upDownButton);
		    					upDownButton.setImageResource(R.drawable.upload);
		    					upDownButton.setVisibility(View.VISIBLE);
	    			  }
	    		  }
	    		  notes.close();
	    		  dataAdapter.close();
	    	  }
	    	  else {
		    	  // A sheet that is not available locally gets a dark background, a disabled
		    	  // checkbox, a visible download button and a dimmed image. Its badge appears for
		    	  // "+" or "!" names, and "!" switches the badge to the unlocked image. Available
		    	  // "+" or "!" sheets always show the unlocked badge.
		    	  List<Integer> sheets = TemplateManager.sheetCategories.get(position - 1).sheets;
		    	  int l = sheets.size();
		    	  for (int i = 0; i < l; i++) {
		    		  int sheetId = sheets.get(i);
		    		  View sheetRow = inflater.inflate(R.layout.sheet_row, templateList, false);
		    		  sheetRow.setTag(sheetId);
		    		  
		    		  ImageView imageView = (ImageView) sheetRow.findViewById(R.id.sheetImage);
		    		  CheckBox checkbox = (CheckBox) sheetRow.findViewById(R.id.useThisSheet);
		    		  if (!TemplateManager.isSheetAvailable(context, sheetId)) {
		    			  sheetRow.setBackgroundColor(0xFF202020);
		    			  for (int ii = 0; ii < TemplateManager.sheetTemplates.size(); ii++) {
		    				  if (TemplateManager.sheetTemplates.get(ii).id == sheetId) {
				    			  ImageView premiumImage = (ImageView) sheetRow.findViewById(R.id.premiumImage);
		    					  if (TemplateManager.sheetTemplates.get(ii).name.startsWith("+") || TemplateManager.sheetTemplates.get(ii).name.startsWith("!")) {
			    					  premiumImage.setVisibility(View.VISIBLE);
			    					  if (TemplateManager.sheetTemplates.get(ii).name.startsWith("!")) {
			    						  premiumImage.setImageResource(R.drawable.premium_unlocked);
			    					  } 
								  }
		    					  break;
		    				  }
		    			  }
		    			  
		    			  ImageView upDownButton = (ImageView) sheetRow.findViewById(R.id.upDownButton);
		    			  upDownButton.setVisibility(View.VISIBLE);
		    			  checkbox.setEnabled(false);
		    			  imageView.setOnClickListener(null);
		
			    		  // Both calls take 0 to 255, so 160 leaves the image about 63 percent
			    		  // opaque. setImageAlpha exists only from Jelly Bean on.
			    		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			    			  imageView.setImageAlpha(160);
			    		  }
			    		  else {
			    			  imageView.setAlpha(160);
			    		  }
		    		  }
		    		  else {
			    		  for (int ii = 0; ii < TemplateManager.sheetTemplates.size(); ii++) {
			    			  if (TemplateManager.sheetTemplates.get(ii).id == sheetId
			    					  && (TemplateManager.sheetTemplates.get(ii).name.startsWith("+") || TemplateManager.sheetTemplates.get(ii).name.startsWith("!"))) {
			    				  ImageView premiumImage = (ImageView) sheetRow.findViewById(R.id.premiumImage);
			    				  premiumImage.setVisibility(View.VISIBLE);
			    				  premiumImage.setImageResource(R.drawable.premium_unlocked);
			    			  }
			    		  }
		    		  }
		    		  // Negative sheet ids get a fixed text image and a hidden checkbox instead of
		    		  // a preview.
		    		  if (sheetId >= 0) {
		    			  imageView.setImageBitmap(TemplateManager.getPreviewBitmap(context, sheetId));
		    		  }
		    		  else {
		    			  imageView.setImageResource(R.drawable.text);
		    			  checkbox.setVisibility(View.INVISIBLE);
		    		  }
		    		  // The current sheetType is checked on every rebuild, so the checkbox state
		    		  // follows sheetType and not the view.
		    		  checkbox.setChecked(sheetId == sheetType);
		    		  templateList.addView(sheetRow);
	    		  }
	    	  }
	    	  categoryHeader.setBackgroundResource(R.drawable.backcolorsel);
	      }
	      else {
	    	  categoryHeader.setBackgroundResource(R.drawable.backcolor);
	      }
	      
	      return rowView;
	    }
	}
	
    /**
     * Downloads previews for templates in the open category that have no bundled resource
     * (resourceId 0), and stops at the first error. Callers start it only when openCategoryIndex
     * is at least 1, which the category lookup needs.
     */
    private class DownloadPreviewsTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "DownloadPreviewsTask";
        
        String errorMessage;
        private ProgressDialog progressDialog;

        public DownloadPreviewsTask() {
        	super();
        }

        @Override
        protected void onPreExecute() {
        	Log.d(TAG, "onPreExecute()");
            errorMessage = null;
            progressDialog = ProgressDialog.show(ChooseSheetActivity.this, null, getResources().getString(R.string.update), true);
        }

        @Override
        protected Boolean doInBackground(Void... parameters) {
        	Log.d(TAG, "doInBackground()");
      	  	List<Integer> sheetIds = TemplateManager.sheetCategories.get(openCategoryIndex - 1).sheets;
        	for (int i = 0; i < TemplateManager.sheetTemplates.size(); i++) {
        		TemplateManager.Template t = TemplateManager.sheetTemplates.get(i);
        		if (sheetIds.contains(t.id) && (t.resourceId == 0)) {
        			String thisErrorMessage = TemplateManager.downloadPreview(t.url, t.id);
        			if (thisErrorMessage != null) {
        				errorMessage = thisErrorMessage;
        				break;
        			}
        		}
        	}
            return null;
        }

        @Override
        protected void onPostExecute(Boolean valid) {
        	Log.d(TAG, "onPostExecute()");
        	
        	// A failure to dismiss the dialog is ignored so that the error report and the list
        	// refresh still run.
        	try {
        		progressDialog.dismiss();
        		progressDialog = null;
        	} catch (Exception e) {} 

        	// The first download error is toasted and the settings prompt is offered. In every
        	// case the list is rebuilt so that any new previews appear.
        	if (errorMessage != null) {
                Toast.makeText(App.getContext(), errorMessage, Toast.LENGTH_LONG).show();
                showNoConnectionDialog();
			}
        	
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies sheetType to the note idFromIntent. It downloads the template first if needed,
     * stores the note, redraws its background with any drawing, saves the default sheet and
     * renders the final note.
     */
    private class CommitChangesTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "CommitChangesTask";

        private ProgressDialog progressDialog;
        private String errorMessage;
        private boolean downloading = false;

        public CommitChangesTask() {
        	super();
        }
    	
        @Override
        protected void onPreExecute() {
        	Log.d(TAG, "onPreExecute()");
            networkError = false;
            // The decision is made once, on the UI thread; the progress text reads "update" while
            // downloading and "saving" otherwise.
            downloading = !TemplateManager.isSheetAvailable(context, sheetType);
            progressDialog = ProgressDialog.show(ChooseSheetActivity.this, null, getResources().getString(downloading ? R.string.update : R.string.saving), true);
            errorMessage = null;
        }

        @Override
        protected Boolean doInBackground(Void... parameters) {
        	Log.d(TAG, "doInBackground()");
        	
        	if (downloading) {
	  			errorMessage = TemplateManager.downloadTemplate(sheetType);
	  			// A failed download ends the task with false; onPostExecute then rolls the choice
	  			// back through networkError.
	  			networkError |= (errorMessage != null);
	  			downloading = false;
	  			if (networkError) {
	  				return false;
	  			}
	
        		// the dialog belongs to the UI thread
        		runOnUiThread(new Runnable() {
        			public void run() {
        				progressDialog.setTitle(getResources().getString(R.string.saving));
        			}
        		});
			}
			
			DataAdapter dataAdapter = new DataAdapter();
			dataAdapter.open(false);

			// switch the note to the newly chosen template and redraw it
	        DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(idFromIntent);
	        // The note takes the new sheet, that sheet's hue, a non-solid color and the current
	        // time before it is stored.
	        if (info != null) {
	        	info.setSheetType(sheetType);
	        	info.setHueValue(TemplateManager.getHueValue(sheetType));
	        	info.setSolidColor(false);
	        	info.setCreationTime(System.currentTimeMillis());
	        	dataAdapter.updateBotherMeNote(info);
	        	dataAdapter.close();

  				Bitmap sheetBitmapRaw = TemplateManager.getSheetBitmap(App.getContext(), sheetType);
  				// A null bitmap means the template is missing locally; the task then returns false
  				// with a message.
  				if (sheetBitmapRaw == null) {
	  				errorMessage = "Unable to load a template that is supposed to be available locally";
  				}
  				else {
		  			Bitmap mask = TemplateManager.getMaskBitmap(App.getContext(), sheetType);
	        		Bitmap sheetBitmap = DrawingHelpers.getSheetBitmap(dataAdapter, sheetBitmapRaw, mask, info);

		  			try {
				          // The sheet is copied 1:1 into a new ARGB_8888 bitmap of the same size,
				          // with the identity matrix and bitmap filtering, so any stored drawing
				          // can be painted over it.
				          Bitmap destBitmap = Bitmap.createBitmap(sheetBitmap.getWidth(), sheetBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				          Canvas canvas = new Canvas(destBitmap);
				          Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
				          Matrix matrix = new Matrix();
				          canvas.drawBitmap(sheetBitmap, matrix, paint);

						if (info.hasDrawing()) {
							try {
								ArrayList<DrawingHelpers.DrawingPath> paths = dataAdapter.getPathsFromDrawingFile(idFromIntent);
								// The paths are drawn using the note's age in days.
								DrawingHelpers.drawPaths(canvas, paths, info.getAgeInDays(), true);
							}
							catch (Exception e) {
		  		  				Log.d(TAG, "paint drawing on sheet:" + e);								
		  		  				errorMessage = "Applying drawing to newly chosen template failed: " + e;
		  		  			}
						}

			            try {
							FileOutputStream fos = dataAdapter.openSheetFileOutput(idFromIntent);
			                // PNG is lossless, so the quality value 100 does not change the
			                // output.
			                destBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			                fos.close();
			            }
			            catch (Exception e) {
			                Log.d(TAG, "doInBackground(): " + e);
		  		  			errorMessage = "Saving sheet+drawing (background for text editing) failed: " + e;
			            }

			      } catch (OutOfMemoryError e) {
				   		errorMessage = "Create background image failed: " + e;
				   }
	            

				    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
				    // commit() writes synchronously, which is acceptable here because this runs
				    // off the UI thread.
				    pref.edit().putInt("defaultSheetType", sheetType).commit();
	  				
		  		  	// A null result from rendering counts as failure. Like the earlier drawing and
		  		  	// saving errors, it does not stop the method from returning true, but the
		  		  	// message keeps the screen open.
		  		  	if (DrawingHelpers.renderAndSaveNoteAndPreview(ChooseSheetActivity.this, dataAdapter, info) == null) {
		  		  		errorMessage = "Creating final note with newly chosen template failed";
		  		  	}
		  		  	
		  		  	startService(new Intent(UpdateService.ACTION_UPDATE, null, App.getContext(), UpdateService.class));
	
		  		  	return true; 		
			  	}
		  	}
	        else {
	        	dataAdapter.close();
	        	errorMessage = "Unable to get the note of which the template shall be changed";
	        }
	        
	        // Reached when the note cannot be found or the template bitmap is missing.
	        return false;	
        }

        @Override
        protected void onPostExecute(final Boolean valid) {
        	Log.d(TAG, "onPostExecute()");
        	
        	try {
        		progressDialog.dismiss();
        		progressDialog = null;
        	} catch (Exception e) {} 

        	// A network failure restores the previous sheet and offers settings. Any message is
        	// toasted and the screen stays open; the screen closes only when no message was set.
        	if (networkError) {
    			UndoInvalidChoice();
                showNoConnectionDialog();
			}
        	
            if (errorMessage != null) {
                Toast.makeText(App.getContext(), errorMessage, Toast.LENGTH_LONG).show();
			}
        	else {
                finish();
			}
        }
    }

    /**
     * Sends the bytes of the note's result file as a POST body to the sheet-share endpoint, with
     * the note's sheet type in the query. The server's reply is only logged, and any exception
     * ends the upload with just a log entry.
     */
    private class UploadTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "UploadTask";

        private ProgressDialog progressDialog;
        long id;

        public UploadTask(long id) {
        	super();
        	this.id = id;
        }
        
        @Override
        protected void onPreExecute() {
        	Log.d(TAG, "onPreExecute()");
            progressDialog = ProgressDialog.show(ChooseSheetActivity.this, null, getResources().getString(R.string.upload), true);
        }

        @Override
        protected Boolean doInBackground(Void... parameters) {
        	try {
		  		DataAdapter dataAdapter = new DataAdapter();
				dataAdapter.open(true);
		        DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(id);
		        FileInputStream is = dataAdapter.openResultFileInput(id);
		    	URL url = new URL("http://www.sheetshare.example/templates/index.php?option=com_app&request=upload&sheet=" + info.getSheetType());
		    	
		    	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		    	connection.setDoOutput(true);
		    	connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		    	connection.setRequestMethod("POST");
		
		    	OutputStream os = connection.getOutputStream();
		    	
		    	int r;
		    	byte[] bytes = new byte[8192];
		    	// The file is copied in 8 KB chunks until read returns -1.
		    	while ((r = is.read(bytes)) > -1) {
		    		os.write(bytes, 0, r);
		    	}
		    	os.flush();
		    	os.close();
		    	is.close();
		
		    	InputStreamReader isr = new InputStreamReader(connection.getInputStream());
		    	BufferedReader br = new BufferedReader(isr);
		
		    	String strline = "";
		    	StringBuilder sb = new StringBuilder();
		    	while ((strline = br.readLine()) != null) {
		    		sb.append(strline + "\n");
		    	}
		    	
		    	String response = sb.toString();
		    	Log.d(TAG, response);
		
		    	isr.close();
		    	br.close();
		    	connection.disconnect();
        	} catch (Exception e) {
        		Log.d(TAG, "UploadTask.doInBackground: " + e);
        	}

            return null;
        }

        @Override
        protected void onPostExecute(final Boolean valid) {
        	Log.d(TAG, "onPostExecute()");
        	
        	try {
        		progressDialog.dismiss();
        		progressDialog = null;
        	} catch (Exception e) {} 
        }
    }

	public void showNoConnectionDialog() {
		// Shown at most once while the static flag stays set. The positive button opens the system
		// settings screen; the negative button and cancelling only close the dialog.
		if (!alreadyAskedForNetworkSettings) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ChooseSheetActivity.this);
			builder
				.setCancelable(true)
				.setTitle(R.string.no_network)
				.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							try {
								startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
							} catch (Exception e) {
		    			    	Log.d(TAG, "showNoConnectionDialog.onClick(PositiveButton): " + e);
							}
						}
					})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
						}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener () {
						public void onCancel(DialogInterface dialog) {					
						}
					})
				.show();
			alreadyAskedForNetworkSettings = true;
		}
	}
	
	/*
	 * Amazon In-App Purchasing.
	 */
	
	Runnable runPaid = new Runnable() {
	    // After a successful purchase the chosen sheet is committed exactly as if no payment had
	    // been needed.
	    @Override
	    public void run() {
	    	CommitChangesTask commitChangesTask = new CommitChangesTask();
	        App.startAsyncTask(commitChangesTask);
	    }
	};

	/**
	 * A failed or cancelled purchase restores the previous sheet and the previous result.
	 */
	Runnable runFail = new Runnable() {
	    @Override
	    public void run() {
	    	UndoInvalidChoice();
	    }
	};

	protected void onStartChooseSheetActivity() {
		super.onStart();
		// A new purchase helper is built on every start and receives the shared handler and both
		// callbacks.
		inAppAmazon = new InAppAmazon(this, myHandler, runPaid, runFail);
	}
	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Kiwi sees the result first; only a false return passes it on to the local handler.
    	if (Kiwi.onActivityResult(this, requestCode, resultCode, data) == false){ 
    		onActivityResultChooseSheetActivity(requestCode, resultCode, data);
    	}
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Local setup, including super.onCreate and the list adapter, runs before Kiwi.onCreate.
		onCreateChooseSheetActivity(savedInstanceState);
		Kiwi.onCreate(this, true);
	}
	@Override
	public Dialog onCreateDialog(int id) {
		// Kiwi may supply the dialog for this id; a null return falls back to the platform
		// default.
		Dialog d = Kiwi.onCreateDialog(this, id);
		return (d != null) ? d : super.onCreateDialog(id);
	}
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog d = Kiwi.onCreateDialog(this, id);
		return (d != null) ? d : super.onCreateDialog(id, args);
	}
	@Override
	public void onDestroy() {
		// The local handler clears context and calls super.onDestroy before Kiwi is notified.
		onDestroyChooseSheetActivity(); 
		Kiwi.onDestroy(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		Kiwi.onPause(this);
	}
	@Override
	public void onResume() {
		// The local handler restores the selection state before Kiwi.onResume runs.
		onResumeChooseSheetActivity(); 
		Kiwi.onResume(this);
	}
	@Override
	public void onStart() {
		onStartChooseSheetActivity();
		Kiwi.onStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		Kiwi.onStop(this);
	}
}
