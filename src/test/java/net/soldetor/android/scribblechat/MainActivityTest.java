package net.soldetor.android.scribblechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void reset() {
		// the app keeps its queue in static fields, which outlive one test in this JVM
		for (String field : new String[] { "tos", "messages", "files" })
			ReflectionHelpers.setStaticField(MainActivity.class, field, new ArrayList<Object>());
		PushService.froms.clear();
	}

	static MainActivity activated() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("email", "15550001111").commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void stroke(ScribbleView v, float... xy) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
					xy[i], xy[i + 1], 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
	}

	static void click(MainActivity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void activateAsksAgainOnInvalidNumberThenStoresNormalizedAndStartsService() {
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

		((EditText) shadowOf(again).getView()).setText("(555) 111-2222");
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("15551112222", PreferenceManager.getDefaultSharedPreferences(a).getString("email", null));
		assertEquals("Scribble Chat   15551112222", a.getTitle().toString());
		assertEquals("Application started.", ShadowToast.getTextOfLatestToast());
		Intent started = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			started = i;
		assertEquals(PushService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void scribbleJoinsTouchesIntoLinesAndTrackballScrollsALargerBoard() {
		ScribbleView v = activated().findViewById(R.id.scribble);
		stroke(v, 20, 20, 120, 20);
		assertEquals(Color.WHITE, v.getBitmap().getPixel(70, 20));
		assertEquals(Color.BLACK, v.getBitmap().getPixel(70, 40));

		v.setBitmap(Bitmap.createBitmap(1000, 1000, Bitmap.Config.RGB_565));
		long t = SystemClock.uptimeMillis();
		v.dispatchTrackballEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, 5, 0));
		assertEquals(50, v.getScrollX());
		stroke(v, 20, 20);
		assertEquals(Color.WHITE, v.getBitmap().getPixel(70, 70));
		assertEquals(Color.BLACK, v.getBitmap().getPixel(20, 20));
	}

	@Test
	public void clearBlanksTheBoard() {
		MainActivity a = activated();
		ScribbleView v = a.findViewById(R.id.scribble);
		stroke(v, 20, 20, 120, 20);
		click(a, R.id.clearbutton);
		assertEquals(Color.BLACK, v.getBitmap().getPixel(70, 20));
	}

	@Test
	public void saveWritesTheBoardAsPngOrSaysWhenItCannot() throws Exception {
		MainActivity a = activated();
		stroke((ScribbleView) a.findViewById(R.id.scribble), 20, 20, 120, 20);
		click(a, R.id.savebutton);
		File[] saved = new File(Environment.getExternalStorageDirectory(), "ScribbleChat").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("SC_\\d{10}_\\d{5}\\.PNG"));
		assertEquals("Saved as " + saved[0].getName(), ShadowToast.getTextOfLatestToast());
		Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(Color.WHITE, png.getPixel(70, 20));
		assertEquals(Color.BLACK, png.getPixel(70, 40));


		// external storage is a plain file: the folder can't be made
		for (File f : saved)
			f.delete();
		File storage = Environment.getExternalStorageDirectory();
		assertTrue(saved[0].getParentFile().delete() && storage.delete() && storage.createNewFile());
		click(a, R.id.savebutton);
		assertEquals("Unable to save!", ShadowToast.getTextOfLatestToast());
	}
}
