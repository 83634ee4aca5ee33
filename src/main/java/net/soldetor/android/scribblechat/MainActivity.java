/*
 * Runs a screen for drawing pictures and sending them as PNGs to a phone number, and for viewing
 * pictures received through PushService. Three static parallel lists (tos, messages, files) hold
 * received messages, newest at index 0, and index 0 is what the canvas shows. When they are empty,
 * the canvas holds the user's own draft, whose recipient and picture are kept in to and bitmap.
 * onResume restores saved state and then drains PushService.froms, downloading one picture per
 * sender entry. onPause writes the canvas back into the draft or the head message and persists
 * everything to preferences and private files. Sending, saving and discarding all advance to the
 * next queued message through discard().
 */
package net.soldetor.android.scribblechat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Contacts.Phones;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends Activity {
	/**
	 * Recipient of the user's own draft, restored from and saved to the "to" preference; it is
	 * shown again once the message queue runs empty.
	 */
	private static String to;
	private AlertDialog.Builder alertDialogBuilder;
	private String id;
	private EditText txt;
	private static ScribbleView sView;
	private static AutoCompleteTextView etp;
	private static Cursor cursor;
	private static SharedPreferences preferences;
	/**
	 * The user's own unsent drawing, kept aside while received messages occupy the canvas.
	 */
	private static Bitmap bitmap;
	/**
	 * Senders of received messages; index i matches messages[i] and files[i], so all three lists
	 * must be added to and removed from together.
	 */
	private static ArrayList<String> tos = new ArrayList<String>();
	private static ArrayList<Bitmap> messages = new ArrayList<Bitmap>();
	/**
	 * Timestamp base names (no extension) used when each message is persisted or saved to external
	 * storage.
	 */
	private static ArrayList<String> files = new ArrayList<String>();
	private static ContactListCursorAdapter adapter;
	private static TextView tvc;
	private static long stop;
	private Vibrator vibrator;
	private static boolean visible = false;
	private static String DELIM = " -- ";
	private static String EXT = ".PNG";

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
	
		setContentView(R.layout.main);

		sView = (ScribbleView) findViewById(R.id.scribble);
		etp = (AutoCompleteTextView) findViewById(R.id.email);
		tvc = (TextView) findViewById(R.id.count);
		
		Button sendButton = (Button) findViewById(R.id.sendbutton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A non-empty normalized number is required first, so isValidPhone never sees an
				// empty string from this path.
				final String to = normalizePhone(etp.getText().toString());
				if (!to.equals("") && isValidPhone(to)) {
					// The copy is sent instead of the live canvas bitmap, because discard() below
					// clears or replaces the canvas before the upload thread runs.
					final Bitmap bitmap = sView.getBitmap().copy(sView.getBitmap().getConfig(), true);
					// A one-element array lets the thread set this flag, because a captured local
					// must be final.
					final boolean[] online = {true};
					new Thread() {
						@Override
						public void run() {
							String resp = "";
							// up to five attempts, 20 seconds apart
							for (int i = 0; i < 5; i ++) {
								BufferedReader input = null;
								try {
									String lineEnd = "\r\n";
									String twoHyphens = "--";
									String boundary = "*****";
									final URL url = new URL("http://chat-server.example:5228/push/message");
									final URLConnection conn = url.openConnection();
									conn.setDoInput(true);
									conn.setDoOutput(true);
									conn.setUseCaches(false);
									conn.setRequestProperty("id", to);
									// The recipient goes in the "id" header and the sender's own
									// registered number in "from"; the body is a single multipart
									// part holding the PNG.
									conn.setRequestProperty("from", id);
									conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
									final DataOutputStream out = new DataOutputStream(conn.getOutputStream());
									out.writeBytes(twoHyphens + boundary + lineEnd);
									out.writeBytes("Content-Disposition: form-data; name=\"bitmap\"; filename=\"bitmap\"" + lineEnd);
									out.writeBytes("Content-Type: image/png" + lineEnd);
									out.writeBytes(lineEnd);
									bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
									out.writeBytes(lineEnd);
									out.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);
									out.flush();
									out.close();
									input = new BufferedReader(new InputStreamReader(conn.getInputStream()), 	1024);
									String temp;
									while ((temp = input.readLine()) != null) {
										resp += temp;
									}
									// The response lines are concatenated; one starting with
									// "success" ends the retries, and any other reply is cleared
									// so it counts as a failure.
									if (resp.startsWith("success")) {
										break;
									} else {
										resp = "";
									}
								} catch (Exception e1) {
								} finally {
									try {
										input.close();
									} catch (Exception e1) {
									}
								}
								if (i < 4)
									try {
										sleep(20000);
									} catch (InterruptedException e2) {
									}
							}
							// Only a successful reply can reach here non-empty, since failed
							// attempts leave resp empty; a reply such as "success delayed" marks
							// the recipient as offline in the toast.
							if (resp.endsWith("delayed"))
								online[0] = false;
							final boolean failed = resp.equals("");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast ttx = Toast.makeText(
									        getBaseContext(), 
													(failed ? "Unable to send to " : "Sent to" + (online[0] ? " " : " [offline] ")) + to, 
									        Toast.LENGTH_LONG);
									ttx.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
									ttx.show();
								}
							});
						}
					}.start();
					// The canvas advances at once, without waiting for the upload result; the
					// result is reported later by the toast.
					discard();
				} else {
	        Ringtone rt = RingtoneManager.getRingtone(getBaseContext(), 
	              RingtoneManager.getActualDefaultRingtoneUri(getBaseContext(), RingtoneManager.TYPE_NOTIFICATION));
	        if (rt != null)
	        	rt.play();
	        vibrator.vibrate(60);
					Toast tx = Toast.makeText(getBaseContext(), "Invalid phone number!", Toast.LENGTH_LONG);
					tx.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					tx.show();
				}
			}
		});
		
		Button saveButton = (Button) findViewById(R.id.savebutton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File pictureFile;
				// A received message is saved under its own timestamp name; the draft gets a fresh
				// one.
				if (files.size() > 0)
					pictureFile = getOutputMediaFile(files.get(0));
				else
					pictureFile = getOutputMediaFile(getFileName());
				
				if (pictureFile == null) {
					Toast tx = Toast.makeText(getBaseContext(), "Unable to save!", Toast.LENGTH_LONG);
					tx.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					tx.show();
					return;
				}

				try {
					FileOutputStream fos = new FileOutputStream(pictureFile);
					// Quality 90 has no effect on PNG output, which is lossless.
					final Bitmap bitmap = sView.getBitmap().copy(sView.getBitmap().getConfig(), true);
					if (!bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos))
						throw new IOException();
					fos.close();
					Toast tx = Toast.makeText(getBaseContext(), "Saved as " + pictureFile.getName(), Toast.LENGTH_LONG);
					tx.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					tx.show();
				} catch (IOException e) {
					Toast tx = Toast.makeText(getBaseContext(), "Unable to save!", Toast.LENGTH_LONG);
					tx.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					tx.show();
					// Returning here keeps the picture on screen, so a failed save does not
					// discard it.
					return;
				}

				discard();
			}
		});

		Button discardButton = (Button) findViewById(R.id.discardbutton);
		discardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				discard();
			}
		});

		Button clearButton = (Button) findViewById(R.id.clearbutton);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sView.clear();
				// The head message must track the cleared canvas; otherwise onPause and discard
				// would bring back the old picture.
				if (messages.size() > 0)
					messages.set(0, sView.getBitmap());
			}
		});

		id = preferences.getString("email", null);

		// No registered number yet: the user is asked for one, with the SIM's line number filled
		// in if the platform supplies it.
		if (id == null) {
			TelephonyManager telemanager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE); 
			String pn = telemanager.getLine1Number();

			txt = new EditText(this);
	
			if (pn != null)
				txt.setText(pn);
					
			alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setPositiveButton("OK", okButtonListener);
			alertDialogBuilder.setView(txt);
			alertDialogBuilder.setTitle("Activate");
			alertDialogBuilder.setMessage("Enter your phone number");
			alertDialogBuilder.show();
		}
		
		stop = preferences.getLong("stop", 0);
		
		if (stop == 0) {
			// The stored "stop" value is set only once, to 864000000 ms past the current time, and
			// kept on later launches.
			stop = (new Date()).getTime() + (Long.parseLong("864000000") * 1);
	    Editor editor = preferences.edit();
	    editor.putLong("stop", stop);
	    editor.commit();
		}
		
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			
		setTitle("Scribble Chat   " + (id == null ? "" : id));
	}
	
	/**
	 * Validates the trimmed text as typed, so formatted input like "(555) 123-4567" passes the
	 * pattern and is then normalized to "15551234567" before it is stored.
	 */
	DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			String tx = txt.getText().toString().trim();
			if (!isValidPhone(tx)) {
				Toast ttx = Toast.makeText(getBaseContext(), "Invalid phone number!", Toast.LENGTH_LONG);
				ttx.setGravity(Gravity.CENTER_VERTICAL, 0, 400);
				ttx.show();
				// A fresh, empty field is needed because the view already belongs to the dismissed
				// dialog; the same builder is shown again.
				txt = new EditText(getBaseContext());
				alertDialogBuilder.setView(txt);
				alertDialogBuilder.show();
				return;
			}
			
			id = normalizePhone(tx);
			
	    Editor editor = preferences.edit();
	    // The number is stored under the "email" key, which PushService reads as its id.
	    editor.putString("email", id);
	    editor.commit();
	    
			setTitle("Scribble Chat   " + id);
			
			Intent service = new Intent(getBaseContext(), PushService.class);
			// Stopping first makes PushService.onDestroy clear its started flag, so the new
			// onCreate reads the new id and starts a fresh polling thread.
			stopService(service);
			startService(service);
			
			Toast ttx = Toast.makeText(getBaseContext(), "Application started.", Toast.LENGTH_LONG);
			ttx.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			ttx.show();
		}
	};

	/**
	 * Drops the head message and shows the next one. For example, with 3 queued (s = 3), two
	 * remain, the new head is shown, and the counter reads "1 more". With one queued, the draft
	 * recipient and picture come back. With none, the canvas and recipient are simply cleared.
	 */
	protected void discard() {
		int s = messages.size();
		if (s > 1) {
			tos.remove(0);
			messages.remove(0);
			files.remove(0);
			sView.clear();
			etp.setText(tos.get(0) + getContactName(tos.get(0)));
			sView.setBitmap(messages.get(0));
			if (s > 2)
				tvc.setText(Integer.toString(s - 2) + " more");
			else
				tvc.setText("");
		} else {
			tvc.setText("");
			if (s > 0) {
				tos.remove(0);
				messages.remove(0);
				files.remove(0);
				if (bitmap != null)
					sView.setBitmap(bitmap);
				else
					sView.clear();
				if (to != null)
					etp.setText(to + getContactName(to));
				else
					etp.setText("");
			} else {
				sView.clear();
				etp.setText("");
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		restoreState();

		startService(new Intent(getBaseContext(), PushService.class));
		
		visible = true;

		// This cursor over phone numbers and names feeds the recipient field's autocomplete;
		// onPause closes it.
		cursor = getContentResolver().
									query(Phones.CONTENT_URI, 
												new String[] { Phones.NUMBER, Phones.NAME, Phones._ID}, 
												null, 
												null, 
												null);
		startManagingCursor(cursor);
		
		String[] columns = { Phones.NUMBER, Phones.NAME };
		
		adapter = new ContactListCursorAdapter(
									this, 
									R.layout.list_item, 
									cursor,
									columns, 
									new int[] { R.id.number_entry, R.id.name_entry });
		
	  etp.setAdapter(adapter);

		((NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE)).cancelAll();

		Bitmap tbitmap;
		
    // Each queued sender stands for one message waiting on the server, and the DELETE returns its
    // picture. peek comes before poll so that on a network error the loop stops and the entry
    // stays queued for the next resume.
    while (!PushService.froms.isEmpty()) {
    	String from = PushService.froms.peek();
			tbitmap = null;
    	HttpClient httpClient = new DefaultHttpClient();
    	HttpDelete httpDelete = new HttpDelete();
    	try {
    		httpDelete.setURI(new URI("http://chat-server.example:5228/push/message?id=" + id));
    		HttpResponse resp = httpClient.execute(httpDelete);
				InputStream is = resp.getEntity().getContent();
				tbitmap = BitmapFactory.decodeStream(is);
			} catch (Exception e) {
				break;
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			// The entry is removed after any completed request, even if the body did not decode to
			// a picture.
			PushService.froms.poll();
		
    	if (tbitmap != null) {
        int width = tbitmap.getWidth();
        int height = tbitmap.getHeight();
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int mHeight = displaymetrics.heightPixels;
				int mWidth = displaymetrics.widthPixels;
    
      	// fit the received image to the screen, keeping its aspect ratio
      	float ssf = (float) width / height;
      	float dsf = (float) mWidth / mHeight;
    
      	// Example: a 400x800 image gives ssf 0.5; a 720x1280 screen gives dsf 0.5625, which is
      	// larger, so the width becomes 1280 * 0.5 = 640 and the image scales to 640x1280.
      	if (dsf > ssf)
      		mWidth = (int)(mHeight * ssf);
      	else
      		mHeight = (int)(mWidth / ssf);
        
      	Bitmap resizedBitmap = Bitmap.createScaledBitmap(tbitmap, mWidth, mHeight, true);
    		
	    	// Inserting at index 0 in all three lists makes the newest message the one displayed.
	    	tos.add(0, from);	    	
	    	messages.add(0, resizedBitmap);
	    	files.add(0, getFileName());
				
	    	// The sound plays when the count still queued is even. With three queued, it plays
	    	// after the first (2 left) and the third (0 left), so the last one always sounds.
	    	if (PushService.froms.size() % 2 == 0) {
	        Ringtone rt = RingtoneManager.getRingtone(getBaseContext(), 
	               RingtoneManager.getActualDefaultRingtoneUri(getBaseContext(), RingtoneManager.TYPE_NOTIFICATION));
	        if (rt != null)
	        	rt.play();
	      }
    	}
    }

    if (tos.isEmpty()) {
    	tvc.setText("");
    	if (bitmap != null)
    		sView.setBitmap(bitmap);
    	else
    		sView.clear();
    	if (to != null)
    		etp.setText(to + getContactName(to));
    	else
    		etp.setText("");
    } else {
      etp.setText(tos.get(0) + getContactName(tos.get(0)));
    	sView.setBitmap(messages.get(0));
    	int s = tos.size();
    	if (s > 1)
    		tvc.setText(Integer.toString(s - 1) + " more");
    	else
    		tvc.setText("");
    }
	}

	/**
	 * Every private file is deleted first, and the draft and all messages are then rewritten. The
	 * draft gets a new timestamp name on each save, and the old one would otherwise accumulate.
	 * The sender and file lists are stored comma-joined, in list order.
	 */
	protected void saveState() {
		cleanFiles();

	  Editor editor = preferences.edit();
	  editor.putString("to", to);
	  editor.putString("bitmap", saveBitmap(bitmap, null));
	  editor.putString("tos", TextUtils.join(",", tos));
	  for (int i = 0; i < messages.size(); i ++)
	  	saveBitmap(messages.get(i), files.get(i));
	  editor.putString("files", TextUtils.join(",", files));
	  editor.commit();
	}
	
	/**
	 * The lists are rebuilt only when the in-memory queue is empty. Static lists that still hold
	 * messages are newer than the stored copy, and reloading them would duplicate entries.
	 */
	protected void restoreState() {
		to = preferences.getString("to", null);
		bitmap = loadBitmap(preferences.getString("bitmap", null));
		String vtos = preferences.getString("tos", null);
		if (vtos != null) {
			if (tos.isEmpty()) {
		  	tos = new ArrayList<String>(Arrays.asList(TextUtils.split(vtos, ",")));
		  	files.clear();
		  	messages.clear();
		  	files = new ArrayList<String>(Arrays.asList(TextUtils.split(preferences.getString("files", null), ",")));
		  	for (String file : files)
		  		messages.add(loadBitmap(file));
			}
		}
	}

	@Override
	protected void onPause() {
		visible = false;
	  stopManagingCursor(cursor);
	  cursor.close();
	  
	  // With no queued messages, the canvas and recipient field are the draft.
	  if (tos.size() < 1) {
		  bitmap = sView.getBitmap();
		  to = normalizePhone(etp.getText().toString());
		}
	  
	  if (messages.size() > 0) {
	  	messages.set(0, sView.getBitmap());
			// Otherwise the head message takes the canvas contents and whatever recipient is in
			// the field, digits only, and gets a new file name before saving.
			tos.set(0, normalizePhone(etp.getText().toString()));
	  	files.set(0, getFileName());
	  }
	  
	  saveState();
	  
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns a suffix to append to a number, not a bare name. A match gives " -- Alice"; no
	 * match, or a null or empty number, gives "".
	 */
	public String getContactName(String phoneNumber) {
		if ((phoneNumber == null) || phoneNumber.equals(""))
			return "";
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
			Uri.encode(phoneNumber));
		String[] projection = new String[] {
			ContactsContract.PhoneLookup.DISPLAY_NAME
		};
		String contactName = "";
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) { 
			if (cursor.moveToFirst()) {
				contactName = cursor.getString(0);
			}
			cursor.close();
		}
		if (contactName.equals(""))
		return contactName;
		else
			return DELIM + contactName;
	}

	/**
	 * Lets PushService decide between bringing this screen forward and posting a notification.
	 */
	public static boolean isVisible() {
		return visible;
	}

	//validate phone numbers	
	private boolean isValidPhone(String phone) {
	  final String PHONE_NUMBER_PATTERN ="^(\\+\\d{1,3}( )?)?((\\(\\d{3}\\))|\\d{3})[- .]?\\d{3}[- .]?\\d{4}$";
	     
		// Besides the pattern, any string 11 to 19 characters long is accepted. For example, the
		// normalized "15551234567" passes on length alone.
		return Pattern.matches(PHONE_NUMBER_PATTERN, phone) || phone.length() > 10 && phone.length() <= 19;
	}

	/**
	 * Strips every non-digit and prefixes "1" to exactly ten digits. For example, "(555) 123-4567"
	 * becomes "15551234567"; 11 or more digits are returned unchanged.
	 */
	public static String normalizePhone(String number) {
		String n =  number.replaceAll("[^\\d]","");
		if (n.length() == 10)
			return "1" + n;
		else
			return n;
	}
	
	/**
	 * Writes <filename>.PNG to app-private storage and returns the base name, creating a timestamp
	 * name when none is given. A null bitmap returns null, which is then stored in preferences and
	 * loads back as null. A write error is only printed, and the name is still returned.
	 */
	private String saveBitmap(Bitmap bitmap, String filename) {
		if (bitmap != null) {
			if (filename == null) 
				filename = getFileName();
		  try {
		  	FileOutputStream fos = openFileOutput(filename + EXT, Context.MODE_PRIVATE);
		  	bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		  	fos.close();
		  } catch (Exception e) {
		    e.printStackTrace();
			}
			return filename;
		} else
			return null;
	}
	
	/**
	 * Reads <filename>.PNG from app-private storage. It returns null for a null name or for any
	 * read or decode error.
	 */
	private Bitmap loadBitmap(String filename) {
		Bitmap b = null;
		if (filename != null)
			try {
			  File f = new File(getFilesDir(), filename + EXT);
			  FileInputStream in = new FileInputStream(f);
			  b = BitmapFactory.decodeStream(in);
			  in.close();
			} catch (Exception e) {
			  e.printStackTrace();
			}
		return b;
	}
	
	private void cleanFiles() {
		for (File f : getFilesDir().listFiles())
			f.delete();
	}
	
	private String getFileName() {
	  // Produces names precise to the millisecond. At 14:05:09.123 the time part is "1405_09123",
	  // so two calls within the same millisecond produce the same name.
	  return new SimpleDateFormat("ddMMyyHHmm_ssSSS").format(new Date());
	}

	/**
	 * Builds SC_<filename>.PNG inside a ScribbleChat folder on external storage, returning null
	 * only when that folder cannot be created.
	 */
	private File getOutputMediaFile(String filename){
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory() 
				+ "/ScribbleChat");
		
		if (!mediaStorageDir.exists()){
			if (!mediaStorageDir.mkdirs())
				return null;
		}
		
		String image = "SC_" + filename + EXT;
		
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator + image);

		return mediaFile;
	}
	
}
