/*
 * Drives MainActivity through Robolectric as a user would, with touches on the scribble board,
 * button clicks, dialog input, contact auto-complete and lifecycle moves, and checks board pixels,
 * shown texts, toasts, stored preferences and started services. Each test starts from emptied
 * static queues and a freshly registered contacts provider. The helpers store a sender number so
 * setup skips the number dialog, replay a stroke as touch events, and click a view and then run
 * the work it posted to the main looper.
 */
package net.soldetor.android.scribblechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Contacts.Phones;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubs.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Runs before each test, and PushTest calls it too; the three static lists get new empty lists
	 * and PushService.froms is emptied, so nothing queued by an earlier test shows up.
	 */
	@Before
	public void reset() {
		// the app keeps its queue in static fields, which outlive one test in this JVM
		for (String field : new String[] { "tos", "messages", "files" })
			ReflectionHelpers.setStaticField(MainActivity.class, field, new ArrayList<Object>());
		PushService.froms.clear();
		// A newly set up provider starts with an empty phones table, so contacts inserted by an
		// earlier test are gone.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITIES);
	}

	/**
	 * Storing a sender number under "email" before setup makes the activity start as already
	 * activated, where the first test shows the number dialog appearing when it is missing; the
	 * value is in the 11-digit form the app itself saves.
	 */
	static ActivityController<MainActivity> activated() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("email", "15550001111").commit();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/**
	 * The first x,y pair is sent as DOWN, each further pair as MOVE, and the last pair again as
	 * UP, all with one timestamp; xy needs an even length of at least 2, and a single pair puts
	 * one dot.
	 */
	static void stroke(ScribbleView v, float... xy) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
					xy[i], xy[i + 1], 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
	}

	/**
	 * Idling the main looper runs the work the click posted, such as toasts and dialogs, before
	 * the caller asserts.
	 */
	static void click(MainActivity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void activateAsksAgainOnInvalidNumberThenStoresNormalizedAndStartsService() {
		// No number is stored here, so setup opens the number dialog.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Enter your phone number", shadowOf(dialog).getMessage().toString());

		((EditText) shadowOf(dialog).getView()).setText("555-1234");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Invalid phone number!", ShadowToast.getTextOfLatestToast());
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(dialog, again);
		assertTrue(again.isShowing());

		// Empties the queue of started services, so the last assertion sees only the start that
		// accepting the number causes.
		while (shadowOf(a).getNextStartedService() != null)
			; // the start's own, from onResume
		((EditText) shadowOf(again).getView()).setText("5551112222");
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Ten digits get a leading 1, so 5551112222 is stored as 15551112222, and the title shows
		// it after three spaces.
		assertEquals("15551112222", PreferenceManager.getDefaultSharedPreferences(a).getString("email", null));
		assertEquals("Scribble Chat   15551112222", a.getTitle().toString());
		assertEquals("Application started.", ShadowToast.getTextOfLatestToast());
		assertEquals(PushService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void scribbleJoinsTouchesIntoLinesAndTrackballScrollsALargerBoard() {
		ScribbleView v = activated().get().findViewById(R.id.scribble);
		// The stroke paints white along y=20, while 20 pixels below it the board is still black,
		// so the line is thin on a black background.
		stroke(v, 20, 20, 120, 20);
		assertEquals(Color.WHITE, v.getBitmap().getPixel(70, 20));
		assertEquals(Color.BLACK, v.getBitmap().getPixel(70, 40));

		// A 1000x1000 board, larger than the view, gives the trackball room to scroll.
		v.setBitmap(Bitmap.createBitmap(1000, 1000, Bitmap.Config.RGB_565));
		long t = SystemClock.uptimeMillis();
		// A trackball move of 5 scrolls 50 pixels on each axis, ten per unit, so a dot tapped at
		// view point (20,20) lands on the board at (70,70) and board pixel (20,20) stays black.
		v.dispatchTrackballEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, 5, 0));
		assertEquals(50, v.getScrollX());
		stroke(v, 20, 20);
		assertEquals(Color.WHITE, v.getBitmap().getPixel(70, 70));
		assertEquals(Color.BLACK, v.getBitmap().getPixel(20, 20));

		// fractional steps: the view scrolls whole pixels, and so does the place where dots land
		for (int i = 0; i < 20; i++)
			v.dispatchTrackballEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0.55f, 0.55f, 0));
		// Each 0.55 step is 5.5 pixels but moves the view 5, so twenty steps add 100 and take the
		// scroll from 50 to 150; summed fractions would give 160. The next dot lands at (170,170)
		// to match.
		assertEquals(150, v.getScrollX());
		stroke(v, 20, 20);
		assertEquals(Color.WHITE, v.getBitmap().getPixel(170, 170));
	}

	@Test
	public void clearBlanksTheBoard() {
		MainActivity a = activated().get();
		ScribbleView v = a.findViewById(R.id.scribble);
		stroke(v, 20, 20, 120, 20);
		click(a, R.id.clearbutton);
		// After the clear, the line's pixels are black again.
		assertEquals(Color.BLACK, v.getBitmap().getPixel(70, 20));
	}

	@Test
	public void saveWritesTheBoardAsPngOrSaysWhenItCannot() throws Exception {
		MainActivity a = activated().get();
		ScribbleView v = a.findViewById(R.id.scribble);
		stroke(v, 20, 20, 120, 20);
		click(a, R.id.savebutton);
		// listFiles gives null when the folder is missing, so a save that made no folder fails
		// here with an exception rather than an assertion.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "ScribbleChat").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("SC_\\d{10}_\\d{5}\\.PNG"));
		assertEquals("Saved as " + saved[0].getName(), ShadowToast.getTextOfLatestToast());
		Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(Color.WHITE, png.getPixel(70, 20));
		assertEquals(Color.BLACK, png.getPixel(70, 40));

		// the shown message's own name can't be written: the board stays
		ReflectionHelpers.setStaticField(MainActivity.class, "tos", new ArrayList<>(Arrays.asList("15552223333")));
		ReflectionHelpers.setStaticField(MainActivity.class, "messages", new ArrayList<>(Arrays.asList(v.getBitmap())));
		ReflectionHelpers.setStaticField(MainActivity.class, "files", new ArrayList<>(Arrays.asList("m1")));
		File taken = new File(saved[0].getParentFile(), "SC_m1.PNG");
		// A directory at that path makes the PNG write fail.
		assertTrue(taken.mkdir());
		stroke(v, 20, 20, 120, 20);
		click(a, R.id.savebutton);
		assertEquals("Unable to save!", ShadowToast.getTextOfLatestToast());
		assertEquals(Color.WHITE, v.getBitmap().getPixel(70, 20));

		// external storage is a plain file: the folder can't be made
		File storage = Environment.getExternalStorageDirectory();
		// The order matters because a directory must be empty before it is deleted: the saved
		// file, the blocking directory, the folder and the storage directory go first, then a
		// plain file takes storage's place.
		assertTrue(taken.delete() && saved[0].delete() && saved[0].getParentFile().delete() && storage.delete() && storage.createNewFile());
		click(a, R.id.savebutton);
		// Three toasts in all: the first save, the failure above and this one.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals("Unable to save!", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The row goes in through the content resolver to the provider registered in reset.
	 */
	static void contact(String number, String name) {
		ContentValues row = new ContentValues();
		row.put(Phones.NUMBER, number);
		row.put(Phones.NAME, name);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Phones.CONTENT_URI, row);
	}

	@Test
	public void contactsAreSuggestedByTypedTextPickedByNumberAndNamedWhenShown() throws Exception {
		contact("(555) 111-2222", "Alice Smith");
		contact("(555) 333-4444", "Bob Jones");
		ActivityController<MainActivity> c = activated().windowFocusChanged(true);
		MainActivity a = c.get();
		AutoCompleteTextView to = a.findViewById(R.id.email);
		to.requestFocus();
		to.setText("lic");
		// The filter runs on a background thread, so the loop polls up to 50 times, 20 ms apart,
		// idling the main looper until the popup shows.
		for (int i = 0; i < 50 && !to.isPopupShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Only "Alice Smith" contains "lic"; no number does.
		assertEquals(1, to.getAdapter().getCount());
		// the user taps the suggestion
		((ListPopupWindow) ReflectionHelpers.getField(to, "mPopup")).performItemClick(0);
		// Picking the row puts its number in the field, in the form it was stored.
		assertEquals("(555) 111-2222", to.getText().toString());

		c.pause().resume();
		// After pause and resume, "(555) 111-2222" becomes 15551112222 joined to the contact's
		// name by " -- ".
		assertEquals("15551112222 -- Alice Smith", to.getText().toString());
	}

	@Test
	public void discardShowsTheNextMessageThenTheOwnDraft() throws Exception {
		// Only built, not set up, to reach the files directory and preferences before the activity
		// under test starts.
		MainActivity app = Robolectric.buildActivity(MainActivity.class).get();
		// Each bitmap is filled with one color and saved in the files directory under the name the
		// "files" preference lists.
		for (String[] m : new String[][] { { "m1", "-65536" }, { "m2", "-16776961" } }) {
			Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			b.eraseColor(Integer.parseInt(m[1]));
			try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), m[0] + ".PNG"))) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		// "tos" and "files" are parallel comma lists of two queued messages, and "to" is the own
		// draft's recipient; the app shows the first message and reports "1 more".
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("to", "15559998888")
				.putString("tos", "15552223333,15553334444").putString("files", "m1,m2").commit();
		MainActivity a = activated().get();
		ScribbleView v = a.findViewById(R.id.scribble);
		TextView to = a.findViewById(R.id.email);
		TextView count = a.findViewById(R.id.count);
		assertEquals("15552223333", to.getText().toString());
		assertEquals("1 more", count.getText().toString());
		assertEquals(Color.RED, v.getBitmap().getPixel(50, 50));

		// Each discard drops the shown message and shows the next; after the last one the count is
		// empty and the own draft returns with its recipient, here on a black board.
		click(a, R.id.discardbutton);
		assertEquals("15553334444", to.getText().toString());
		assertEquals("", count.getText().toString());
		assertEquals(Color.BLUE, v.getBitmap().getPixel(50, 50));

		click(a, R.id.discardbutton);
		assertEquals("15559998888", to.getText().toString());
		assertEquals(Color.BLACK, v.getBitmap().getPixel(50, 50));
	}

	@Test
	public void leavingAndComingBackKeepsTheDraftAndRecipient() {
		ActivityController<MainActivity> c = activated();
		MainActivity a = c.get();
		stroke((ScribbleView) a.findViewById(R.id.scribble), 20, 20, 120, 20);
		((TextView) a.findViewById(R.id.email)).setText("555 222 3333");
		// Destroying the activity keeps draft and recipient, and the new activity restores them,
		// with the typed "555 222 3333" normalized to 15552223333.
		c.pause().stop().destroy();

		MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(Color.WHITE, ((ScribbleView) b.findViewById(R.id.scribble)).getBitmap().getPixel(70, 20));
		assertEquals("15552223333", ((TextView) b.findViewById(R.id.email)).getText().toString());
	}
}
