/*
 * Robolectric tests of the template server feature: loading the catalogue and pictures, the sheet
 * chooser's server category, downloading sheets and masks, premium purchase, uploading a note's
 * picture and counting a link click. Each test runs its own TemplateServer, and the app's HTTP
 * traffic reaches it through the http.proxyHost and http.proxyPort system properties. Setup also
 * clears TemplateManager's static state through reflection, and teardown restores the proxy
 * properties that were saved when the test instance was built. The helpers share TemplateManager's
 * static lists and cache folder. They wait on its running flag and on progress dialogs before
 * checking results.
 */
package com.misatix.android.bothermenotesadfree;

import static com.misatix.android.bothermenotesadfree.NoteManagerTest.fetch;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.savedNote;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.TemplateServer;

/** Sheet templates from the template server, with the stand-in server on a free port as the proxy. */
@RunWith(RobolectricTestRunner.class)
public class TemplateServerTest {
	static final File SERVED = new File("stubs/templateserver/www.template-server.example/templates");

	private TemplateServer server;
	private File store;
	/**
	 * Captured when the instance is built, before startServer overwrites both properties, so
	 * stopServer can put back what the JVM had.
	 */
	private final String[] proxy = { System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort") };

	@Before
	public void startServer() throws Exception {
		store = new File(RuntimeEnvironment.getApplication().getCacheDir(), "server");
		// Port 0 is passed and the real port is read back with getPort, so the proxy settings
		// below follow whatever port the server got; store is where the server writes what it
		// receives, such as uploads and click counts.
		server = new TemplateServer(new File("stubs/templateserver"), store, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		// TemplateManager's static state outlives a test in this sandbox: no refresh counts as
		// running, and the template folder starts empty
		templateManager("serverTaskRunning").setBoolean(null, false);
		// listFiles returns null when the folder does not exist yet, which the loop condition
		// guards against.
		File[] cached = templatePath().listFiles();
		for (int i = 0; cached != null && i < cached.length; i++)
			cached[i].delete();
		// A static flag carries over between tests just as TemplateManager's does, so it is reset
		// here.
		ChooseSheetActivity.alreadyAskedForNetworkSettings = false;
	}

	@After
	public void stopServer() {
		server.stop();
		System.setProperty("http.proxyHost", proxy[0]);
		System.setProperty("http.proxyPort", proxy[1]);
		// Undoes markBoughtForTest, so a purchase made in one test does not count in the next.
		PurchasingManager.resetForTest();
	}

	/**
	 * Opens a private field of TemplateManager. The fields used here are static, so callers read
	 * and write them with a null instance; a wrong name fails with NoSuchFieldException.
	 */
	static Field templateManager(String name) throws Exception {
		Field field = TemplateManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static File templatePath() throws Exception {
		// The field holds the folder as a String, which is wrapped in a File here.
		return new File((String) templateManager("templatePath").get(null));
	}

	/** waits for the catalogue refresh to end */
	static void refreshed() throws Exception {
		Field running = templateManager("serverTaskRunning");
		waitUntil(() -> {
			try {
				// The reflective read can throw a checked exception, so it is turned into an
				// AssertionError and the condition throws nothing checked.
				return !running.getBoolean(null);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
	}

	static void refresh() throws Exception {
		// Starts the catalogue refresh and then blocks on the running flag, so callers see the
		// finished catalogue.
		TemplateManager.actualizeCategories(RuntimeEnvironment.getApplication());
		refreshed();
	}

	static String read(File file) {
		try {
			// A missing file reads as the empty string, so comparing two absent files passes
			// instead of throwing.
			return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int pixel(File png, int x, int y) {
		// Returns the packed ARGB colour at (x, y) of the decoded file, which is enough to compare
		// two images pixel by pixel.
		return BitmapFactory.decodeFile(png.getPath()).getPixel(x, y);
	}

	static TemplateManager.Template template(int id) {
		// Linear search of the static template list; null means the catalogue has no template with
		// that id.
		for (TemplateManager.Template template : TemplateManager.sheetTemplates) {
			if (template.id == id)
				return template;
		}
		return null;
	}

	static boolean busy() {
		// getShownDialogs keeps every dialog shown so far, so isShowing filters out progress
		// dialogs that were already dismissed.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing())
				return true;
		}
		return false;
	}

	/** the server's category (the catalogue's last) in the chooser's list */
	static View serverCategory(ChooseSheetActivity chooser) {
		// The adapter has one row more than sheetCategories, and row i holds category i-1, so the
		// last category sits at position size. With four categories the list has five rows and the
		// server's row is row 4.
		return chooser.getListAdapter().getView(TemplateManager.sheetCategories.size(), null, chooser.getListView());
	}

	/** the sheet chooser as a note's editor starts it, with the server's category opened */
	static ChooseSheetActivity chooser(long id) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseSheetActivity.class)
				.putExtra("EXTRA_SHEET", 0).putExtra("EXTRA_ID", id);
		// setup() runs the activity through create, start and resume, so the list adapter exists
		// when this returns.
		ChooseSheetActivity chooser = Robolectric.buildActivity(ChooseSheetActivity.class, intent).setup().get();
		// the previews of the note's own category come first; their progress dialog holds the screen
		waitUntil(() -> !busy());
		// Opening the header starts loading the server sheets' previews, and the next wait lets
		// that finish.
		serverCategory(chooser).findViewById(R.id.categoryHeader).performClick();
		waitUntil(() -> !busy());
		return chooser;
	}

	static View sheetRow(ChooseSheetActivity chooser, int sheet) {
		// Sheet rows are tagged with their template id. The int is boxed, and findViewWithTag
		// matches tags with equals.
		return serverCategory(chooser).findViewById(R.id.templateList).findViewWithTag(sheet);
	}

	static void answerPurchaseQuestion(ChooseSheetActivity chooser) {
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// Checks that the latest dialog really is the purchase question before it is answered.
		assertEquals(chooser.getString(R.string.purchasePremium), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work that the button posts, so its effects are visible
		// to the asserts that follow.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void refreshAtStartCachesTheServersCategoriesAndPictures() throws Exception {
		// Building the main screen starts the refresh, so refreshed() here waits for it rather
		// than starting a new one.
		NoteManagerTest.mainScreen();
		refreshed();
		assertEquals(read(new File(SERVED, "cat_bothermenotesadfree_en_prem.txt")), read(new File(templatePath(), "cat.txt")));
		assertEquals(read(new File(SERVED, "pics.txt")), read(new File(templatePath(), "pics.txt")));
		TemplateManager.Category last = TemplateManager.sheetCategories.get(TemplateManager.sheetCategories.size() - 1);
		assertEquals("From the server", last.name);
		assertEquals(Arrays.asList(2, 3, 4), last.sheets);
		// A premium sheet that is not paid for keeps a leading '+' in its name; the purchase test
		// shows it turn to '!'.
		assertEquals("+Gold leaf", template(3).name);
		assertEquals(199, TemplateManager.getHueValue(4));
		assertTrue(new File(templatePath(), "T1044_preview.png").exists());
	}

	@Test
	public void chooserListsTheServersCategoriesWithPreviewsOfTheOpenOne() throws Exception {
		refresh();
		ChooseSheetActivity chooser = chooser(savedNote("list"));
		// The one row beyond the categories is position 0, which is why the icon loop below starts
		// at 1.
		assertEquals(TemplateManager.sheetCategories.size() + 1, chooser.getListAdapter().getCount());
		View category = serverCategory(chooser);
		assertEquals("From the server", ((TextView) category.findViewById(R.id.categoryName)).getText().toString());
		// every category row shows an icon: its bundled one or the preview that its catalogue line names
		for (int i = 1; i <= TemplateManager.sheetCategories.size(); i++) {
			ImageView icon = (ImageView) chooser.getListAdapter().getView(i, null, chooser.getListView()).findViewById(R.id.categoryImage);
			assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
		}
		for (int sheet = 2; sheet <= 4; sheet++) {
			View row = sheetRow(chooser, sheet);
			Bitmap preview = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.sheetImage)).getDrawable()).getBitmap();
			assertEquals(96, preview.getWidth());
			// A sheet that is not yet downloaded offers no checkbox, and only template 3, the '+'
			// one, shows the premium mark.
			assertFalse(row.findViewById(R.id.useThisSheet).isEnabled());
			assertEquals(sheet == 3 ? View.VISIBLE : View.GONE, row.findViewById(R.id.premiumImage).getVisibility());
		}
	}

	@Test
	public void choosingAServerSheetDownloadsItAndRendersTheNoteOnIt() throws Exception {
		refresh();
		long id = savedNote("poppies");
		ChooseSheetActivity chooser = chooser(id);
		sheetRow(chooser, 2).performClick();
		// The chooser finishes only after the sheet has been downloaded and the note rendered; its
		// result code is the chosen sheet's id.
		waitUntil(chooser::isFinishing);
		assertEquals(2, shadowOf(chooser).getResultCode());
		assertEquals(2, fetch(id).getSheetType());
		assertEquals(355, fetch(id).getHueValue());
		// Sheet 2 has no mask, so only its picture is downloaded.
		assertFalse(new File(templatePath(), "T2_mask.png").exists());
		File result = NoteManagerTest.file(DataAdapter.getResultFileName(id));
		assertEquals(pixel(new File(templatePath(), "T2.png"), 5, 5), pixel(result, 5, 5));
	}

	@Test
	public void aFrameSheetsMaskIsDownloadedAndOpensAWhiteWindow() throws Exception {
		refresh();
		long id = savedNote("lagoon");
		ChooseSheetActivity chooser = chooser(id);
		sheetRow(chooser, 4).performClick();
		waitUntil(chooser::isFinishing);
		assertTrue(new File(templatePath(), "T4_mask.png").exists());
		File result = NoteManagerTest.file(DataAdapter.getResultFileName(id));
		assertEquals(pixel(new File(templatePath(), "T4.png"), 5, 5), pixel(result, 5, 5));
		// The point lies inside the window that sheet 4's mask cuts out, which comes out white in
		// the rendered note.
		assertEquals(Color.WHITE, pixel(result, 390, 360));
	}

	@Test
	public void aServerSheetDrawnBeforeItsPreviewCameIsDownloadedWhenChosen() throws Exception {
		refresh();
		long id = savedNote("buy milk");
		int port = server.getPort();
		// The server is stopped before the chooser is built, so the server category's previews
		// cannot load; it is restarted later on the same port, so the proxy properties still reach
		// it.
		server.stop();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseSheetActivity.class)
				.putExtra("EXTRA_SHEET", 0).putExtra("EXTRA_ID", id);
		ChooseSheetActivity chooser = Robolectric.buildActivity(ChooseSheetActivity.class, intent).setup().get();
		waitUntil(() -> !busy());
		// the user scrolls to the server's category and opens it: its rows are drawn with no previews
		ListView list = chooser.getListView();
		// Kept boxed so that equals can compare it with each category row's Integer tag.
		Integer last = TemplateManager.sheetCategories.size();
		list.setSelection(last);
		// The main looper is idled so the list lays out its rows at the new selection before the
		// loop below reads its children.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (last.equals(list.getChildAt(i).getTag()))
				list.getChildAt(i).findViewById(R.id.categoryHeader).performClick();
		}
		waitUntil(() -> !busy());
		server = new TemplateServer(new File("stubs/templateserver"), store, port);
		NoteManagerTest.chooseSheet(chooser, 4);
		for (String name : new String[] { "T4.png", "T4_mask.png" }) {
			Bitmap sheet = BitmapFactory.decodeFile(new File(templatePath(), name).getPath());
			// Both the sheet and its mask come out at the full size of 458 by 407 pixels, so they
			// were downloaded when the sheet was chosen and not only as previews.
			assertEquals(458, sheet.getWidth());
			assertEquals(407, sheet.getHeight());
		}
	}

	@Test
	public void aPremiumSheetNotPaidForIsUndone() throws Exception {
		refresh();
		long id = savedNote("gold");
		ChooseSheetActivity chooser = chooser(id);
		View row = sheetRow(chooser, 3);
		row.performClick();
		answerPurchaseQuestion(chooser);
		assertFalse(((CheckBox) row.findViewById(R.id.useThisSheet)).isChecked());
		// A result code of 0 is RESULT_CANCELED, so no sheet is handed back to the editor, and the
		// sheet picture is never fetched.
		assertEquals(0, shadowOf(chooser).getResultCode());
		assertFalse(chooser.isFinishing());
		assertEquals(0, fetch(id).getSheetType());
		assertFalse(new File(templatePath(), "T3.png").exists());
		assertEquals("+Gold leaf", template(3).name);
	}

	@Test
	public void aPremiumSheetBoughtIsDownloadedAndApplied() throws Exception {
		refresh();
		long id = savedNote("gold");
		ChooseSheetActivity chooser = chooser(id);
		// The purchase is marked before the click, so the purchase question is answered with the
		// product already owned.
		PurchasingManager.markBoughtForTest("com.misatix.bothermenotesadfree.premium.1year");
		sheetRow(chooser, 3).performClick();
		answerPurchaseQuestion(chooser);
		waitUntil(chooser::isFinishing);
		// After the purchase the '+' prefix turns to '!', which marks the premium sheet as paid
		// for.
		assertEquals("!Gold leaf", template(3).name);
		assertEquals(3, fetch(id).getSheetType());
		assertTrue(new File(templatePath(), "T3.png").exists());
	}

	@Test
	public void withTheServerDownTheNoteKeepsItsSheetAndTheNoNetworkDialogShows() throws Exception {
		refresh();
		long id = savedNote("offline");
		ChooseSheetActivity chooser = chooser(id);
		// The server is stopped after the previews have loaded, so only the sheet download fails.
		server.stop();
		sheetRow(chooser, 2).performClick();
		waitUntil(() -> !busy());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(chooser.getString(R.string.no_network), shadowOf(dialog).getTitle().toString());
		assertFalse(chooser.isFinishing());
		assertEquals(0, shadowOf(chooser).getResultCode());
		assertEquals(0, fetch(id).getSheetType());
	}

	@Test
	public void uploadSendsTheNotesPictureForItsSheet() throws Exception {
		long id = savedNote("share me");
		// With EXTRA_SHOW_UPLOAD_ONLY the chooser lists the notes for upload, and no EXTRA_ID is
		// needed.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseSheetActivity.class).putExtra("EXTRA_SHOW_UPLOAD_ONLY", true);
		ChooseSheetActivity upload = Robolectric.buildActivity(ChooseSheetActivity.class, intent).setup().get();
		// Row 0 holds the notes, each tagged with its id as a Long; the click asks for
		// confirmation, which the next line gives.
		upload.getListAdapter().getView(0, null, upload.getListView()).findViewWithTag(id).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitUntil(() -> !busy());
		File result = NoteManagerTest.file(DataAdapter.getResultFileName(id));
		// The server stores the first upload for sheet 0 under this name, and its bytes must equal
		// the note's rendered picture.
		assertArrayEquals(Files.readAllBytes(result.toPath()), Files.readAllBytes(new File(store, "upload-1-sheet0.png").toPath()));
	}

	@Test
	public void theFlowersLinkCountsAClick() throws Exception {
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimCountryIso("us");
		NoteManagerActivity main = NoteManagerTest.mainScreen();
		refreshed();
		shadowOf(main).clickMenuItem(R.string.flowers);
		WebViewerActivity flowers = Robolectric.buildActivity(WebViewerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		WebView view = (WebView) flowers.findViewById(R.id.webView);
		// Takes the first href in the HTML that the page loaded, and the click below goes through
		// the page's WebViewClient with that link.
		Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(shadowOf(view).getLastLoadDataWithBaseURL().data);
		assertTrue(link.find());
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link.group(1));
		// The server appends each counted click to clicks.txt, so exactly one line is expected.
		waitUntil(() -> read(new File(store, "clicks.txt")).equals("fl_botherme\n"));
	}
}
