/*
 * Exercises sending and receiving against a PushServer started before each test on port 5228 with
 * 300 ms long polls. The send tests click the send button and wait for toasts. The receive test
 * runs PushService for the receiving phone and checks the notification, what a new activity shows,
 * and shutdown. The static state of MainActivity and PushService is reset around each test.
 */
package net.soldetor.android.scribblechat;

import static net.soldetor.android.scribblechat.MainActivityTest.activated;
import static net.soldetor.android.scribblechat.MainActivityTest.click;
import static net.soldetor.android.scribblechat.MainActivityTest.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import stubs.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private PushServer server;

	@Before
	public void startServer() throws Exception {
		// Reuses MainActivityTest's reset for the static lists, froms and the contacts provider.
		new MainActivityTest().reset();
		server = PushServer.start(5228, 300);
	}

	@After
	public void stop() {
		// started is static, so it is cleared before the next test's service.
		PushService.started = false;
		server.stop();
	}

	/**
	 * The request is sent only when a response is read, for example by getHeaderField or
	 * getResponseCode.
	 */
	static HttpURLConnection server(String method, String id) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://chat-server.example:5228/push/message?id=" + id)
				.openConnection();
		c.setRequestMethod(method);
		return c;
	}

	/** Sends the board to the recipient as the user does, and waits for the outcome. */
	static void send(MainActivity a, String recipient, int toasts) throws Exception {
		((TextView) a.findViewById(R.id.email)).setText(recipient);
		click(a, R.id.sendbutton);
		// Waits up to 200 rounds of 25 ms, about five seconds; toasts is a running total for the
		// test, so a second send passes 2.
		for (int i = 0; i < 200 && ShadowToast.shownToastCount() < toasts; i++) {
			// cuts short the app's 20-second waits between its tries
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getClass().getName().startsWith(MainActivity.class.getName()))
					t.interrupt();
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void sendPostsTheBoardToTheRecipientOrRefusesAnInvalidNumber() throws Exception {
		MainActivity a = activated().get();
		ScribbleView v = a.findViewById(R.id.scribble);
		stroke(v, 20, 20, 120, 20);
		// A copy is kept because sending blanks the board, as checked below.
		Bitmap board = v.getBitmap().copy(v.getBitmap().getConfig(), false);
		send(a, "555 222 3333", 1);
		// No poll was waiting for this recipient, and the toast reports it offline.
		assertEquals("Sent to [offline] 15552223333", ShadowToast.getTextOfLatestToast());
		assertEquals(Color.BLACK, v.getBitmap().getPixel(70, 20));

		// GET announces the stored message with its sender, and DELETE then returns its PNG and
		// removes it.
		assertEquals("15550001111", server("GET", "15552223333").getHeaderField("from"));
		Bitmap png = BitmapFactory.decodeStream(server("DELETE", "15552223333").getInputStream());
		assertEquals(board.getWidth(), png.getWidth());
		for (int x = 0; x < png.getWidth(); x++)
			for (int y = 0; y < png.getHeight(); y++)
				assertTrue(Math.abs(Color.red(board.getPixel(x, y)) - Color.red(png.getPixel(x, y))) < 8);

		send(a, "555 0123", 2);
		assertEquals("Invalid phone number!", ShadowToast.getTextOfLatestToast());
		// The refused number never reached the server, so there is nothing to fetch.
		assertEquals(404, server("DELETE", "5550123").getResponseCode());
	}

	@Test
	public void receiveAnnouncesNotifiesAndShowsMessagesFittedNewestFirst() throws Exception {
		// a phone with a wider screen sends two drawings to 15552223333
		RuntimeEnvironment.setQualifiers("w640dp-h480dp");
		ActivityController<MainActivity> sender = activated();
		MainActivity a = sender.get();
		ScribbleView v = a.findViewById(R.id.scribble);
		stroke(v, 100, 100, 300, 100);
		send(a, "15552223333", 1);
		stroke(v, 100, 200, 300, 200);
		send(a, "15552223333", 2);
		sender.pause().stop().destroy();

		RuntimeEnvironment.setQualifiers("w320dp-h470dp");
		// The same preferences now name the receiver, so the service polls for 15552223333.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("email", "15552223333").commit();
		ServiceController<PushService> service = Robolectric.buildService(PushService.class).create();
		// Waits up to about five seconds for the service to queue both senders.
		for (int i = 0; i < 200 && PushService.froms.size() < 2; i++)
			Thread.sleep(25);
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("New message from 15550001111",
				shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("15550001111", ((TextView) b.findViewById(R.id.email)).getText().toString());
		assertEquals("1 more", ((TextView) b.findViewById(R.id.count)).getText().toString());
		// the newest, at half its size: 640 pixels wide fitted to 320
		Bitmap shown = ((ScribbleView) b.findViewById(R.id.scribble)).getBitmap();
		// Halving maps the newest line, at y=200 from x=100 to 300, to y=100 from x=50 to 150, so
		// (100,100) is white; the older line would fall at y=50, and (100,50) stays black.
		assertEquals(Color.WHITE, shown.getPixel(100, 100));
		assertEquals(Color.BLACK, shown.getPixel(100, 50));
		assertEquals(Color.BLACK, shown.getPixel(200, 200));
		// The service has already fetched both PNGs, so the server holds none for the receiver.
		assertEquals(404, server("DELETE", "15552223333").getResponseCode());

		// destroyed, the service lets the phone sleep and stops polling
		service.destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Each polling thread gets three seconds to end.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(PushService.class.getName())) {
				t.join(3000);
				assertFalse(t.isAlive());
			}
	}

	@Test
	public void outOfReachOfTheServerSendSaysItFailedAndReceiveKeepsTheSenderQueued() throws Exception {
		// With the server stopped, sending fails, and a sender already in froms stays at its head
		// after the activity starts.
		server.stop();
		PushService.froms.add("15552223333");
		MainActivity a = activated().get();
		assertEquals("15552223333", PushService.froms.peek());
		send(a, "555 222 3333", 1);
		assertEquals("Unable to send to 15552223333", ShadowToast.getTextOfLatestToast());
	}
}
