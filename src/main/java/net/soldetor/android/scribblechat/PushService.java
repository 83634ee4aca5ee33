/*
 * Long-polls the chat server for messages addressed to the registered number, on a background
 * thread held awake by a partial wake lock. When a response carries a "from" header, the sender is
 * queued in froms. The activity is then brought forward if visible, or a notification is posted.
 * MainActivity later drains froms and downloads each picture. The static started flag keeps one
 * polling loop per process and ends it when the service is destroyed.
 */
package net.soldetor.android.scribblechat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class PushService extends Service {
	
	/**
	 * Set before the thread begins, so a second onCreate cannot start a second loop, and cleared
	 * by onDestroy to stop the loop.
	 */
	protected static boolean started = false;
	HttpURLConnection connection;
	String id;
	/**
	 * Shared with MainActivity, which peeks and polls it on the UI thread while this service adds
	 * from its polling thread, hence a concurrent queue.
	 */
	protected static ConcurrentLinkedQueue<String> froms = new ConcurrentLinkedQueue<String>();
	private static PowerManager.WakeLock wl;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		final Context context = getBaseContext();

		id = PreferenceManager.getDefaultSharedPreferences(context).getString("email", null);
		
		// Without a registered number there is nothing to poll, and MainActivity restarts the
		// service once one is entered.
		if ((!started) && (id != null)) {
			
			wl = 
				((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, 
					"PushService");
		  
			new Thread() {
				public void run() {
					wl.acquire();
					started = true;
					while (started) {
						try {
							Intent in = null;
				      HttpParams params = new BasicHttpParams();
			        HttpClient client = new DefaultHttpClient(params);

			  			HttpGet httpget = new HttpGet();
		          httpget.setURI(new URI("http://chat-server.example:5228/push/message?id=" + id)); 
		          
		          HttpResponse responseGet = client.execute(httpget);
		          // Only the headers are used here; the picture is fetched separately by
		          // MainActivity.
		          client.getConnectionManager().shutdown();
		          if (responseGet.containsHeader("from")){
			          Header[] headers = responseGet.getHeaders("from");
			          String from = headers[0].getValue();
			          if (from == null)
			          	continue;
			          
			          froms.add(from);
			          
			    			in = new Intent(context, MainActivity.class);
			    			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			    			
				        if (MainActivity.isVisible()) {
				        	context.startActivity(in);
				        } else {
				        	// A unique action keeps each PendingIntent distinct, so the platform
				        	// does not match and reuse an earlier one.
				        	in.setAction(Long.toString(System.currentTimeMillis()));

				        	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, in, 0);
				        	
				        	NotificationManager notificationManager =
				        		(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				        			
				        	Notification.Builder nBuilder = new Notification.Builder(context)
				        		.setSmallIcon(R.drawable.small_icon)
					    		.setContentText("New message from " + TextUtils.join(", ", new HashSet<String>(froms)))
					    		.setAutoCancel(true)
					    		.setContentIntent(contentIntent)
					    		.setDefaults(Notification.DEFAULT_SOUND);
				        
				        	notificationManager.notify(0, nBuilder.getNotification());
				        }
		          } else
		        		throw new SocketTimeoutException();
			      } catch (SocketException se) {
				      System.out.println("se >>>> " + se.getMessage());
			        // A connection reset re-polls immediately; other socket errors, like all other
			        // failures, wait 40 seconds first.
			        if (!se.getMessage().startsWith("The connection was reset"))
			        	try {
								sleep(40000);
							} catch (InterruptedException ie) {
							}
			      } catch (SocketTimeoutException ste) {
				      System.out.println("ste >>>> " + ste.getMessage());
			      } catch (Exception e) {
				      System.out.println("e >>>> " + e.getMessage());
			        try {
								sleep(40000);
							} catch (InterruptedException ie) {
							}
			      }
					}
				}
	      }.start();
	
			started = true;

		}

	}

	@Override
	public void onDestroy() {
		// The loop notices this only after its current request returns.
		started = false;
		if (wl != null && wl.isHeld())
			wl.release();
		super.onDestroy();
	}

}
