// Stand-in for the Facebook SDK 3.x picker fragment: a support-v4 Fragment showing a title bar
// (title and a "Done" button) over a list of items the user ticks. The subclass supplies the items
// (see FriendPickerFragment); getSelection() returns the ticked ones, and the done button calls the
// OnDoneButtonClickedListener. Items are only loaded (loadData) while the active Session is open;
// otherwise the OnErrorListener is told.
package com.facebook.widget;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class PickerFragment<T> extends Fragment {

	/** Argument: whether the title text is shown (default true). The done button always is. */
	public static final String SHOW_TITLE_BAR_BUNDLE_KEY = "com.facebook.widget.PickerFragment.ShowTitleBar";

	private static final String SELECTION_STATE_KEY = "com.facebook.widget.PickerFragment.Selection";

	public interface OnErrorListener {
		void onError(PickerFragment<?> fragment, FacebookException error);
	}

	public interface OnDoneButtonClickedListener {
		void onDoneButtonClicked(PickerFragment<?> fragment);
	}

	private OnErrorListener onErrorListener;
	private OnDoneButtonClickedListener onDoneButtonClickedListener;

	private final List<T> items = new ArrayList<T>();
	private boolean loaded;
	private final Set<String> selectedIds = new LinkedHashSet<String>();
	private ListView listView;
	private ArrayAdapter<String> adapter;

	protected PickerFragment() {
	}

	/** The items to choose from. */
	protected abstract List<T> loadItems();

	protected abstract String getItemId(T item);

	protected abstract String getItemLabel(T item);

	protected abstract String getTitleText();

	protected abstract boolean isMultiSelect();

	public void setOnErrorListener(OnErrorListener listener) {
		onErrorListener = listener;
	}

	public void setOnDoneButtonClickedListener(OnDoneButtonClickedListener listener) {
		onDoneButtonClickedListener = listener;
	}

	/** Loads the items unless they are loaded already (forceReload loads them again). */
	public void loadData(boolean forceReload) {
		if (loaded && !forceReload)
			return;
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			if (onErrorListener != null)
				onErrorListener.onError(this, new FacebookException("No open session to load the items with"));
			return;
		}
		items.clear();
		items.addAll(loadItems());
		loaded = true;
		// Ticks for items that are gone are dropped.
		Set<String> ids = new LinkedHashSet<String>();
		for (T item : items)
			ids.add(getItemId(item));
		selectedIds.retainAll(ids);
		showItems();
	}

	/** The ticked items, in list order. */
	public List<T> getSelection() {
		List<T> selection = new ArrayList<T>();
		for (T item : items) {
			if (selectedIds.contains(getItemId(item)))
				selection.add(item);
		}
		return selection;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			ArrayList<String> saved = savedInstanceState.getStringArrayList(SELECTION_STATE_KEY);
			if (saved != null)
				selectedIds.addAll(saved);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList(SELECTION_STATE_KEY, new ArrayList<String>(selectedIds));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);

		LinearLayout titleBar = new LinearLayout(getActivity());
		titleBar.setOrientation(LinearLayout.HORIZONTAL);
		TextView title = new TextView(getActivity());
		title.setText(getTitleText());
		title.setTypeface(Typeface.DEFAULT_BOLD);
		// The real picker drops the whole title bar, done button included, but this stub only
		// hides the text and keeps its space (INVISIBLE).
		title.setVisibility(getBooleanArgument(SHOW_TITLE_BAR_BUNDLE_KEY, true) ? View.VISIBLE : View.INVISIBLE);
		titleBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		Button done = new Button(getActivity());
		done.setText("Done");
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onDoneButtonClickedListener != null)
					onDoneButtonClickedListener.onDoneButtonClicked(PickerFragment.this);
			}
		});
		titleBar.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		listView = new ListView(getActivity());
		boolean multi = isMultiSelect();
		listView.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
		adapter = new ArrayAdapter<String>(getActivity(), multi
				? android.R.layout.simple_list_item_multiple_choice
				: android.R.layout.simple_list_item_single_choice);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				readTicks();
			}
		});
		root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		showItems();
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		listView = null;
		adapter = null;
	}

	protected boolean getBooleanArgument(String key, boolean defaultValue) {
		Bundle args = getArguments();
		return args == null ? defaultValue : args.getBoolean(key, defaultValue);
	}

	/** Puts the loaded items into the list, ticked as selected. */
	private void showItems() {
		if (listView == null)
			return;
		adapter.clear();
		for (T item : items)
			adapter.add(getItemLabel(item));
		adapter.notifyDataSetChanged();
		listView.clearChoices();
		for (int i = 0; i < items.size(); i++)
			listView.setItemChecked(i, selectedIds.contains(getItemId(items.get(i))));
	}

	/** Takes the selection from the list's ticks. */
	private void readTicks() {
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		selectedIds.clear();
		for (int i = 0; i < items.size(); i++) {
			if (checked != null && checked.get(i))
				selectedIds.add(getItemId(items.get(i)));
		}
	}
}
