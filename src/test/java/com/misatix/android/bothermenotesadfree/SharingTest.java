/*
 * Covers the main screen's sharing paths: posting a note to one's own feed, handing it to the
 * Twitter app, sending it to picked friends, recommending the app, and the cancel, back and
 * quiet-result cases. Each test picks an action from the note's menu or the options menu. It then
 * builds the started screen with startNext, fills the comment, sends, and hands the result back
 * with returnResult. Posts are read from Request.postedForTest, which the @Before hook clears
 * after resetting the Facebook session. idle runs queued main-looper work so the posts have been
 * made before the assertions.
 */
package com.misatix.android.bothermenotesadfree;

import static com.misatix.android.bothermenotesadfree.NoteManagerTest.mainScreen;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.noteAction;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.returnResult;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.savedNote;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

	@Before
	public void signedOut() {
		// Both reset calls run before every test, so posts and session state from one test never
		// reach another.
		Session.resetForTest();
		Request.clearPostedForTest();
	}

	static void idle() {
		// Runs every task already posted to the main looper, including the ones that make the
		// requests.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the first view of that type in the tree */
	static <T extends View> T find(View view, Class<T> type) {
		// The search is depth-first: the view itself is checked before its children, and children
		// are checked in index order. A view that is not a ViewGroup ends the loop at once, and
		// null is returned when nothing matches.
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The assertions on getMessage and EXTRA_TEXT show the send takes its text from this field.
	 */
	static void comment(android.app.Activity screen, String text) {
		((EditText) screen.findViewById(R.id.editTextField)).setText(text);
	}

	@Test
	public void noteIsPostedWithItsCommentToOnesOwnFeed() {
		savedNote("party at 8");
		NoteManagerActivity main = mainScreen();
		// Action 4 on the first note opens the comment screen marked EXTRA_TOSELF.
		noteAction(main, 0, 4);
		PostCommentActivity post = startNext(main, PostCommentActivity.class);
		assertTrue(post.getIntent().getBooleanExtra("EXTRA_TOSELF", false));
		comment(post, "see you there");
		post.onSendButtonClick(null);
		// The post is made only after the main screen gets the comment screen's result.
		returnResult(main, post);
		idle();

		List<Request.Post> posts = Request.postedForTest();
		assertEquals(1, posts.size());
		// The note goes to one's own photos, and a picture width above 0 shows that an image is
		// attached.
		assertEquals("me/photos", posts.get(0).getGraphPath());
		assertEquals("see you there", posts.get(0).getMessage());
		assertTrue(posts.get(0).getPictureWidth() > 0);
	}

	@Test
	public void noteGoesToTheTwitterAppWithItsImageAndComment() {
		long id = savedNote("tweet me");
		NoteManagerActivity main = mainScreen();
		noteAction(main, 0, 5);
		PostCommentActivity post = startNext(main, PostCommentActivity.class);
		assertTrue(post.getIntent().getBooleanExtra("EXTRA_FOR_TWITTER", false));
		comment(post, "my note");
		post.onSendButtonClick(null);
		returnResult(main, post);

		// This path sends no Facebook request; the note leaves as an ACTION_SEND intent addressed
		// to the Twitter package.
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.twitter.android", share.getPackage());
		assertEquals("my note", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(new DataAdapter().getFileStreamPath(DataAdapter.getResultFileName(id))),
				share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void noteIsSentToEachPickedFriend() {
		savedNote("for my friends");
		NoteManagerActivity main = mainScreen();
		noteAction(main, 0, 6);
		PickFriendsActivity picker = startNext(main, PickFriendsActivity.class);
		idle();
		ListView friends = find(picker.findViewById(R.id.friend_picker_fragment), ListView.class);
		// Items 0 and 2 are picked and item 1 is skipped, so exactly two posts are expected, in
		// pick order.
		friends.performItemClick(null, 0, 0);
		friends.performItemClick(null, 2, 2);
		// The done button is found by layout position: the second child of the first child of the
		// list's parent. A change to the picker layout breaks this lookup.
		ViewGroup pickerView = (ViewGroup) friends.getParent();
		((ViewGroup) pickerView.getChildAt(0)).getChildAt(1).performClick();
		idle();
		assertTrue(picker.isFinishing());
		returnResult(main, picker);

		PostCommentActivity post = startNext(main, PostCommentActivity.class);
		comment(post, "thinking of you");
		post.onSendButtonClick(null);
		returnResult(main, post);
		idle();

		List<Request.Post> posts = Request.postedForTest();
		assertEquals(2, posts.size());
		// Each picked friend gets a post at that friend's id followed by "/photos".
		assertEquals(FriendPickerFragment.STAND_IN_FRIENDS.get(0).getId() + "/photos", posts.get(0).getGraphPath());
		assertEquals(FriendPickerFragment.STAND_IN_FRIENDS.get(2).getId() + "/photos", posts.get(1).getGraphPath());
		assertEquals("thinking of you", posts.get(1).getMessage());
	}

	@Test
	public void appIsRecommendedOnFacebookAndOnTwitter() {
		NoteManagerActivity main = mainScreen();
		shadowOf(main).clickMenuItem(R.string.recommendFacebook);
		ShareAppActivity share = startNext(main, ShareAppActivity.class);
		comment(share, "try this app");
		share.onSendButtonClick(null);
		returnResult(main, share);
		idle();
		// A recommendation goes to the feed rather than to photos, and it carries the typed
		// comment.
		assertEquals("me/feed", Request.postedForTest().get(0).getGraphPath());
		assertEquals("try this app", Request.postedForTest().get(0).getMessage());

		shadowOf(main).clickMenuItem(R.string.recommendTwitter);
		share = startNext(main, ShareAppActivity.class);
		comment(share, "try it");
		share.onSendButtonClick(null);
		returnResult(main, share);
		Intent tweet = shadowOf(main).getNextStartedActivity();
		assertEquals("com.twitter.android", tweet.getPackage());
		// The tweet is text only: type text/plain, with the comment as EXTRA_TEXT.
		assertEquals("text/plain", tweet.getType());
		assertEquals("try it", tweet.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aResultOnTheTwitterPathWithoutFacebookIsTakenQuietly() {
		savedNote("tweet me");
		NoteManagerActivity main = mainScreen();
		shadowOf(main).clickMenuItem(R.string.recommendTwitter);
		ShareAppActivity share = startNext(main, ShareAppActivity.class);
		// Request code 1 with RESULT_CANCELED and null data reaches each screen directly; neither
		// screen should finish.
		share.onActivityResult(1, Activity.RESULT_CANCELED, null);
		noteAction(main, 0, 5);
		PostCommentActivity post = startNext(main, PostCommentActivity.class);
		post.onActivityResult(1, Activity.RESULT_CANCELED, null);
		assertTrue(!share.isFinishing() && !post.isFinishing());
	}

	@Test
	public void aPickerLeftWithBackTakesNoPartInLaterPermissionRequests() {
		savedNote("not sent");
		NoteManagerActivity main = mainScreen();
		noteAction(main, 0, 6);
		// The picker is built by hand from the started intent so the controller can take it
		// through pause, stop and destroy.
		ActivityController<PickFriendsActivity> picking = Robolectric.buildActivity(PickFriendsActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup();
		idle();
		find(picking.get().findViewById(R.id.friend_picker_fragment), ListView.class).performItemClick(null, 1, 1);
		picking.get().onBackPressed();
		picking.pause().stop().destroy();
		// This keeps the exact list object left behind by the abandoned picker.
		List<GraphUser> picked = NoteManagerActivity.selectedFacebookFriends;

		noteAction(main, 0, 4); // the comment screen asks for the publish permission
		startNext(main, PostCommentActivity.class);
		idle();
		// assertSame checks that the permission request on the comment screen did not replace the
		// list that the picker left behind.
		assertSame(picked, NoteManagerActivity.selectedFacebookFriends);
	}

	@Test
	public void aCancelledCommentPostsNothing() {
		savedNote("never mind");
		NoteManagerActivity main = mainScreen();
		noteAction(main, 0, 4);
		PostCommentActivity post = startNext(main, PostCommentActivity.class);
		comment(post, "not this");
		// Finishing without sending must produce neither a post nor a share intent.
		post.finish();
		returnResult(main, post);
		idle();
		assertTrue(Request.postedForTest().isEmpty());
		// Drains every started activity and checks that none of them is a send intent.
		for (Intent started = shadowOf(main).getNextStartedActivity(); started != null; started = shadowOf(main).getNextStartedActivity())
			assertNotEquals(Intent.ACTION_SEND, started.getAction());
	}
}
