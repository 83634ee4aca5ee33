/*
 * Starts the main activity under Robolectric with the contacts provider registered, then serves
 * every service start the activity asked for through one PushService instance, created from the
 * first intent and given a start command for each.
 */
package net.soldetor.android.scribblechat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import stubs.ContactsProvider;

/** The start: does Android's part for the app under Robolectric. Run: mvn -B test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() {
		// Registered before the activity is built, so contact queries made during setup reach a
		// provider.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITIES);
		MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
		ServiceController<PushService> service = null;
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			// Later intents reuse the service built from the first one.
			if (service == null)
				service = Robolectric.buildService(PushService.class, started).create();
			service.startCommand(0, 0);
		}
	}
}
