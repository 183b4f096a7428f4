// Stand-in for the Facebook SDK 3.x friend picker: a PickerFragment over the user's friends.
// Nothing is fetched from Facebook: every user (whatever the UserId argument) has the same three
// stand-in friends (STAND_IN_FRIENDS). Arguments read: MultiSelect (default true) and
// PickerFragment's ShowTitleBar.
package com.facebook.widget;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FriendPickerFragment extends PickerFragment<GraphUser> {

	public static final String MULTI_SELECT_BUNDLE_KEY = "com.facebook.widget.FriendPickerFragment.MultiSelect";

	/** The friends every user has in the stand-in. */
	public static final List<GraphUser> STAND_IN_FRIENDS = Collections.unmodifiableList(Arrays.<GraphUser>asList(
			new Friend("100000000000001", "Anna Example"),
			new Friend("100000000000002", "Ben Example"),
			new Friend("100000000000003", "Carla Example")));

	/** Used when the fragment manager recreates the fragment; the arguments come back with it. */
	public FriendPickerFragment() {
	}

	public FriendPickerFragment(Bundle args) {
		setArguments(args);
	}

	@Override
	protected List<GraphUser> loadItems() {
		return STAND_IN_FRIENDS;
	}

	@Override
	protected String getItemId(GraphUser item) {
		return item.getId();
	}

	@Override
	protected String getItemLabel(GraphUser item) {
		return item.getName();
	}

	@Override
	protected String getTitleText() {
		return "Pick Friends";
	}

	@Override
	protected boolean isMultiSelect() {
		return getBooleanArgument(MULTI_SELECT_BUNDLE_KEY, true);
	}

	private static final class Friend implements GraphUser {
		private final String id;
		private final String name;

		Friend(String id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name + " (" + id + ")";
		}
	}
}
