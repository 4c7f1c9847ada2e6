/*
 * Runs the dialer screen of a SIP softphone. On create it loads stored settings, builds the
 * keypad, header and footer, and fills a number field from keypad taps, contact picks and call-log
 * picks. Placing a call swaps in the in-call layout and hands the number to the SIP engine's call
 * agent. From then on a broadcast receiver reacts to integer status codes: it starts the timer,
 * routes audio, locks the screen, or ends the call through onCallEnd, which rebuilds the dialer by
 * running onCreate again. The sign-out and exit paths unregister, wait, halt the engine, stop the
 * service, and then either kill the process or return to StartActivity, while the transaction
 * callbacks store the settings fetched by a status-triggered request.
 */
package com.selsafen.ui2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.imoplus.R;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.selsafen.db.CallLogHelper;
import com.selsafen.sip.RegisterAgent;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.AudioControl;
import com.selsafen.sip.media.udp.UdpAudio;
import com.selsafen.utils.Helper;
import com.selsafen.utils.ProximityServiceHelper;
import com.selsafen.utils.keyguard.CallProximityManager;
import com.selsafen.utils.keyguard.KeyguardWrapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.transaction.TransactionClient;

/**
 * The proximity sensor listener is registered only on status 2011 and unregistered in onCallEnd.
 * The SipTransReceiver callbacks handle replies to fetchOpcode. The ProximityDirector callbacks
 * here do nothing, and shouldActivateProximity always refuses.
 */
public class MainActivity extends Activity implements SensorEventListener, SipTransReceiver,
		CallProximityManager.ProximityDirector {

	private static final String TAG = "MainActivity";

	/**
	 * Gives local key tones while dialling. It is created in onCreate and released in both
	 * onDestroy and onCallEnd, so every rebuild of the screen makes a new one.
	 */
	ToneGenerator tg = null;

	/**
	 * Application context, set in onCreate; static helpers, the permission calls and the
	 * transaction callbacks use it instead of the activity.
	 */
	public static Context mContext;

	/**
	 * The instance that ran onCreate most recently; GetBalance and the transaction callbacks reach
	 * views and the progress dialog through it.
	 */
	public static MainActivity mainActivity;

	public static boolean isConnected = false;

	MainActivity activity = null;

	/**
	 * The request codes passed to startActivityForResult; onActivityResult chooses its branch by
	 * comparing against them, so all five values must stay distinct.
	 */
	int contactRequestCode = 1;

	int resultRequestCode = 5;

	int callLogRequestCode = 4;

	int incomingCallRequestCode = 2;

	int settingsRequestCode = 3;

	boolean autoLogin = false;

	SharedPreferences prefs = null;

	/**
	 * Both buttons share the one listener, so the listener has to switch on its which argument;
	 * onRequestPermissionsResult acts only on BUTTON_POSITIVE.
	 */
	private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(MainActivity.this).setMessage(message).setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel", okListener).create().show();
	}

	/**
	 * Toggles the in-call DTMF pad with a 500 ms vertical slide. dtmfLayout is assigned only in
	 * onCallClick after the in-call layout is inflated, so this handler belongs to that screen.
	 * Showing makes the pad visible first and then slides it up from its own height to 0. Hiding
	 * starts the slide down and sets it INVISIBLE in the same step.
	 */
	public void showKeypadClick(View view) {
		ImageButton button = (ImageButton) MainActivity.this.findViewById(R.id.show_dtmf);

		if (!dtmfVisible) {

			dtmfLayout.setVisibility(View.VISIBLE);
			TranslateAnimation animate = new TranslateAnimation(0, 0, dtmfLayout.getHeight(), 0);
			animate.setDuration(500);
			dtmfLayout.startAnimation(animate);
			dtmfVisible = true;
			button.setImageResource(R.drawable.keypadiconon);
		} else {
			TranslateAnimation animate = new TranslateAnimation(0, 0, 0, dtmfLayout.getHeight());
			animate.setDuration(500);
			dtmfLayout.startAnimation(animate);
			dtmfLayout.setVisibility(View.INVISIBLE);
			dtmfVisible = false;
			button.setImageResource(R.drawable.keypadicon);
		}

	}

	/**
	 * The unregister is wrapped because onCallEnd unregisters the same receiver, and
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not currently
	 * registered.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(mainReceiver);
		} catch (Exception e) {
		}
		tg.release();
		wakeLock.release();
		super.onDestroy();
	}

	public static String OPCODE = "opcode";
	/**
	 * Loaded from preferences in onCreate; the receiver passes it to fetchOpcode and
	 * onTransSuccessResponse writes it back under OPCODE.
	 */
	public static String opcodeVal = null;
	/**
	 * change_in_server and request_out guard statuses 2018 and 2019 so that each starts only one
	 * fetch. They are cleared only when onTransSuccessResponse runs, so after a failure or timeout
	 * later broadcasts of that code are ignored.
	 */
	public static boolean change_in_server = false;
	public static boolean request_out = false;

	/**
	 * The volume stream is captured before super.onCreate so the exit paths can restore it.
	 * onCallEnd also calls this method directly to rebuild the dialer, so everything acquired here
	 * (receiver, tone generator, wake lock) must be released there before the call.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		savedVolumeStream = MainActivity.this.getVolumeControlStream();
		super.onCreate(savedInstanceState);

		registerReceiver(mainReceiver, new IntentFilter(SettingsActivity.MAIN_ACTIVITY_BRECEIVER));
		mainActivity = this;
		StartActivity.startActivity = getApplicationContext();
		setContentView(R.layout.activity_main);
		balanceView = (TextView) findViewById(R.id.balance);

		callLogHelper = new CallLogHelper(this);

		// permitAll lifts the thread policy, so network or disk calls made from UI callbacks on
		// the main thread are not rejected by StrictMode.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		activity = this;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored footer text only decides whether a footer is fetched at all; the text itself
		// comes from GetFooter.
		String value = prefs.getString(SettingsActivity.FOOTER_TEXT, null);
		balanceUrl = prefs.getString(SettingsActivity.BALANCEURL, null);
		autoLogin = prefs.getBoolean(SettingsActivity.AUTO_LOGIN, false);
		semiPlatinumEnabled = prefs.getBoolean(SettingsActivity.PREF_SEMIPLATINUM, false);
		savedOpcode = prefs.getString(SettingsActivity.OPCODE, null);
		headerText = prefs.getString(SettingsActivity.HEADER_TEXT, null);
		settingsEnabled = prefs.getBoolean(SettingsActivity.PREF_SETTINGS, false);
		host = prefs.getString(SettingsActivity.PREF_HOST, null);
		opcodeVal = prefs.getString(SettingsActivity.OPCODE, null);

		footerView = (TextView) findViewById(R.id.footer);
		footerTextView = (TextView) findViewById(R.id.footer_txt);
		footerTextView.setSelected(true);
		setupActionBar();

		tg = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);

		mContext = getApplicationContext();
		keyguardManager = KeyguardWrapper.getKeyguardManager(this);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// The lock is not reference-counted, so one release drops it however many times acquire
		// ran; onSensorChanged relies on this when it toggles the lock with every reading.
		wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(wakeLockFlag, "SipService");
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();
		// Saves the audio state before any call changes it; restoreAudioState in the exit paths
		// brings it back.
		AudioControl.backupAudioState();

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		beforeDialRow = (TableRow) findViewById(R.id.beforeDialRow);
		afterDialRow = (TableRow) findViewById(R.id.afterDialRow);
		callTimer = (Chronometer) findViewById(R.id.callTimer);
		ImageButton numZeroButton = (ImageButton) findViewById(R.id.num_zero);
		ImageButton numDelButton = (ImageButton) findViewById(R.id.backDelete);
		numberInput = (EditText) findViewById(R.id.dailedNumber);
		// Without a PhoneNumber extra this is null, and setText(null) leaves the field empty.
		phoneNumber = getIntent().getStringExtra("PhoneNumber");
		numberInput.setText(phoneNumber);
		statusView = (TextView) findViewById(R.id.statusMsg);
		try {
			// A missing footer or the literal string "null" means no footer. Engine init shares
			// this try block, so any exception thrown before it skips init without notice.
			if (value == null || value.equals("null")) {
				footerTextView.setText("");
			} else {
				footerTextView.setSelected(true);
				new GetFooter().execute();
			}

			SipEngine.getInstance().init();
		} catch (Exception e) {

		}

		// The selection and text are captured here because backPressed works from these fields,
		// not from the view.
		numDelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectionStart = numberInput.getSelectionStart();
				selectionEnd = numberInput.getSelectionEnd();
				currentText = numberInput.getText().toString();
				backPressed();
			}
		});

		// A long press on zero inserts "+", for which displayKey plays no tone.
		numZeroButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				displayKey("+");
				return true;
			}
		});

		numDelButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				clearDisplay();
				return true;
			}
		});

		Helper.checkAndRequestPermissions(mContext, mainActivity);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * A value of "2" in the static flag shows the answered-call state once; the flag is reset to
	 * "1" at once, so later resumes leave the view alone. The balance is refreshed on every
	 * resume.
	 */
	@Override
	protected void onResume() {
		Helper.checkAndRequestPermissions(mContext, mainActivity);
		getBalance();
		if (fromIncommingAct.equals("2")) {
			changeCallAttend();
		}
		fromIncommingAct = "1";
		super.onResume();
	}

	/**
	 * A reading of 0 takes the wake lock and any other reading releases it; the isHeld checks keep
	 * repeated readings from acquiring or releasing twice.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.values[0] == 0) {

			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		} else {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}

	}

	@Override
	public void onProximityTrackingChanged(boolean trackingEnabled) {

	}

	/**
	 * Always false, so the proximity manager is never asked to activate from here.
	 */
	@Override
	public boolean shouldActivateProximity() {
		return false;
	}

	/**
	 * Does the same shutdown as ondialerexit, but the unregister and audio restore run on a worker
	 * thread. The halt, service stop, finish and process kill follow on a second thread 2 s later.
	 * killProcess ends everything, so nothing queued after it runs.
	 */
	public void dialerExit() {
		final ProgressDialog signOutDialog = new ProgressDialog(MainActivity.this);
		signOutDialog.setMessage("Please Wait Signing out...");
		signOutDialog.show();
		Thread exitThread = new Thread() {
			public void run() {
				try {
					SipEngine.getInstance().getRegisterAgent().unRegister();
					MainActivity.this.setVolumeControlStream(savedVolumeStream);
					AudioControl.restoreAudioState();
					new Thread() {
						public void run() {
							try {
								SipEngine.getInstance().clearNotify();
							} catch (Exception e) {
							}

							try {
								Thread.sleep(2000);
								SipEngine.getInstance().halt();

								stopService(SettingsActivity.service);

								signOutDialog.dismiss();
								MainActivity.this.finish();
								android.os.Process.killProcess(android.os.Process.myPid());
							} catch (Exception e) {

								e.printStackTrace();
							}
						}

					}.start();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		exitThread.start();
	}

	/**
	 * Back is swallowed while a call is active; otherwise the exit confirmation is shown.
	 */
	@Override
	public void onBackPressed() {

		if (SipEngine.getInstance().getCallAgent().isActiveCall()) {

		} else {
			onExitClick();

		}

	}

	/**
	 * The dialled number; displayKey and backPressed rebuild its whole text and reset the cursor
	 * instead of editing it in place.
	 */
	EditText numberInput;

	TextView footerView;
	/**
	 * Marquee text; setSelected(true) is what lets a marquee TextView scroll, which is why each
	 * update sets it again.
	 */
	static TextView footerTextView;

	public static int RESULT_ACCEPT = 1;
	public static int RESULT_REJECT = 2;

	static String savedOpcode = null;

	final CharSequence optimizationOptions[] = new CharSequence[] { "No Optimzation", "Optimization 1",
			"Optimization 2" };
	/**
	 * True from onCallClick until onCallEnd. It switches displayKey from editing the field to
	 * sending DTMF and makes onOptionsItemSelected ignore every item.
	 */
	boolean inCall = false;

	String phoneNumber;

	/**
	 * Cursor positions shared by the delete listener, backPressed and displayKey; each method
	 * writes the updated start back here.
	 */
	int selectionStart, selectionEnd;

	String currentText;
	TableRow beforeDialRow;
	TableRow afterDialRow;

	private SensorManager sensorManager;
	private Sensor proximitySensor;
	private PowerManager.WakeLock wakeLock;
	private KeyguardWrapper keyguardManager;

	int wakeLockFlag = PowerManager.FULL_WAKE_LOCK;

	CallProximityManager proximityManager = null;
	ImageView statusImage = null;

	AudioManager audioManager = null;

	Intent commandIntent = null;

	Intent serviceIntent = null;

	ProgressDialog progressDialog = null;

	TextView balanceView;

	TextView statusView;

	Chronometer callTimer;

	CallLogHelper callLogHelper;

	String host;

	/**
	 * Written by other screens; the next onResume acts only when it holds "2".
	 */
	public static String fromIncommingAct = "1";

	// Deletes the selected text, or the character before the cursor
	private String backPressed() {
		// With a cursor and no selection, deletes the character before it. Example: "12345" with
		// start=end=3 gives first "123" and last "45", result "1245", cursor 2. With a selection
		// 1..3 the range is removed: "1"+"45" gives "145" and the cursor stays at 1. Start=end=0
		// leaves the text as it is. The substring bounds use the byte length, which equals the
		// character count only for ASCII content such as keypad digits.
		String value = currentText;
		if (selectionStart == 0 && selectionEnd == 0) {

		} else {
			if (selectionStart == selectionEnd && selectionStart > 0) {
				String first = currentText.substring(0, selectionStart);
				String last = currentText.substring(selectionStart, currentText.getBytes().length);
				value = first.substring(0, first.getBytes().length - 1) + last;
				selectionStart = selectionStart - 1;
			} else if (selectionStart != selectionEnd) {
				String first = currentText.substring(0, selectionStart);
				String last = currentText.substring(selectionEnd, currentText.getBytes().length);
				value = first + last;
			}
		}

		numberInput.setText(value);
		numberInput.setSelection(selectionStart);
		return value;
	}

	/**
	 * Called from the exit paths on a worker thread, after notifications are cleared.
	 */
	public void changeContactStatus() {
		callLogHelper.offlineContact("offline");
	}

	// Responsible for exiting the dialer
	public void onExitClick() {
		new AlertDialog.Builder(this).setTitle("Exit")
				.setMessage("Do you want to Exit ?").setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					public void onClick(android.content.DialogInterface arg0, int arg1) {

						// The unregister runs on the UI thread when the user confirms;
						// notification clearing, the halt and the process kill follow on a worker
						// thread after 2 s.
						SipEngine.getInstance().getRegisterAgent().unRegister();
						final ProgressDialog signOutDialog = new ProgressDialog(MainActivity.this);
						signOutDialog.setMessage("Please wait Signing out...");
						signOutDialog.show();
						MainActivity.this.setVolumeControlStream(savedVolumeStream);
						AudioControl.restoreAudioState();
						new Thread() {
							public void run() {
								try {
									SipEngine.getInstance().clearNotify();
									changeContactStatus();
								} catch (Exception e) {
								}

								try {

									Thread.sleep(2000);
									SipEngine.getInstance().halt();

									stopService(SettingsActivity.service);

									signOutDialog.dismiss();
									MainActivity.this.finish();
									android.os.Process.killProcess(android.os.Process.myPid());
								} catch (Exception e) {

									e.printStackTrace();
								}
							}

						}.start();

					}
				}).create().show();
	}

	// Responsible for toggle the speaker
	boolean speakerOn = false;

	/**
	 * ADJUST_SAME with FLAG_SHOW_UI only shows the system volume panel; the level does not change.
	 * speakerOn is the only record of the toggle. onCallClick resets it to false, and resetIcons
	 * restores the icon.
	 */
	public void onCallLoud(View view) {
		ImageButton loudSpeaker = (ImageButton) findViewById(R.id.call_loud);
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME,
				AudioManager.FLAG_SHOW_UI);
		if (speakerOn == false) {
			speakerOn = true;
			audioManager.setSpeakerphoneOn(true);
			loudSpeaker.setImageResource(R.drawable.speakerloud);
		} else {
			speakerOn = false;
			audioManager.setSpeakerphoneOn(false);
			loudSpeaker.setImageResource(R.drawable.speaker);
		}

	}

	// Responsible for toggle the bluetooth
	boolean bluetoothOn = false;

	/**
	 * SCO routing and the SCO connection are switched together. If either call throws, the
	 * exception is swallowed before the flag and icon change, so they keep the old state.
	 * onCallEnd turns SCO off when the flag is set.
	 */
	public void onBluetooth(View view) {
		ImageButton bluetooth = (ImageButton) findViewById(R.id.call_bluetooth);

		try {
			if (bluetoothOn == false) {
				audioManager.setBluetoothScoOn(true);
				audioManager.startBluetoothSco();
				bluetoothOn = true;
				bluetooth.setImageResource(R.drawable.ic_bluetooth_on);
			} else {
				audioManager.setBluetoothScoOn(false);
				audioManager.stopBluetoothSco();
				bluetoothOn = false;
				bluetooth.setImageResource(R.drawable.ic_bluetooth);
			}
		} catch (Exception e) {
		}
	}

	// Responsible for toggle the mute
	boolean muted = false;

	/**
	 * Muting is the static UdpAudio.isMute flag; muted mirrors it only to pick the toggle
	 * direction and the icon.
	 */
	public void onCallmute(View view) {
		ImageButton mute = (ImageButton) findViewById(R.id.call_mute);
		if (muted == false) {
			UdpAudio.isMute = true;
			muted = true;
			mute.setImageResource(R.drawable.muted);
		} else {
			UdpAudio.isMute = false;
			muted = false;
			mute.setImageResource(R.drawable.mutee);
		}

	}

	public void onCallHold(View view) {

	}

	private void clearDisplay() {
		numberInput.setText("");

	}

	/**
	 * Looks the number up through PhoneLookup and loads the contact's photo from its URI. The
	 * bundled unknown image is returned when there is no match, no photo URI, or the bitmap load
	 * throws.
	 */
	public Bitmap openDisplayPhoto(String number) {
		ContentResolver contentResolver = MainActivity.this.getContentResolver();

		String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.PHOTO_URI };

		Cursor cursor = contentResolver.query(
				Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), projection,
				null, null, null);

		String pUri = "";
		if (cursor != null && cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);
			pUri = cursor.getString(columnIndex);
			cursor.close();
			if (pUri == null || pUri.equals(""))
				;
			else {
				try {
					return MediaStore.Images.Media.getBitmap(contentResolver, Uri.parse(pUri));
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				} catch (Exception e) {
				}
			}
		}
		if (cursor != null)
			cursor.close();
		return BitmapFactory.decodeResource(getResources(), R.drawable.unknown);
	}

	// Responsible for displaying the dialed number on UI, or sending DTMF during a call
	private void displayKey(String key) {

		// Outside a call the key plays a 100 ms tone and is inserted at the cursor. Digits are
		// passed straight to startTone because ToneGenerator's TONE_DTMF_0..TONE_DTMF_9 have the
		// values 0..9; for example "7" becomes TONE_DTMF_7. "#" and "*" use TONE_DTMF_P and
		// TONE_DTMF_S, and "+" plays nothing.
		if (inCall == false) {
			String current = numberInput.getText().toString();
			selectionStart = numberInput.getSelectionStart();
			if (key.equals("#"))
				tg.startTone(ToneGenerator.TONE_DTMF_P, 100);
			else if (key.equals("*"))
				tg.startTone(ToneGenerator.TONE_DTMF_S, 100);
			else if (key.equals("+"))
				;
			else
				tg.startTone(Integer.parseInt(key), 100);

			// Example: "120" with the cursor at 2 and key "5" gives "12"+"5"+"0" = "1250", and the
			// cursor moves to 3.
			String string = current.substring(0, selectionStart) + key
					+ current.substring(selectionStart, current.getBytes().length);
			selectionStart = selectionStart + 1;
			numberInput.setText(string);
			numberInput.setSelection(selectionStart);
		} else if (inCall == true) {
			try {
				if (SipEngine.getInstance().getCallAgent().isActiveCall()) {
					SipEngine.getInstance().getCallAgent().sendDTMF(key);
				}
			} catch (Exception e) {
			}

		}
	}

	/**
	 * The picker opens only when the Helper check reports the permissions granted; otherwise the
	 * tap does nothing here.
	 */
	public void onContactClick(View view) {
		if (Helper.checkAndRequestPermissions(mContext, mainActivity)) {
			// The Phone content type limits the picker to phone entries; the chosen row comes back
			// under contactRequestCode.
			Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			contactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
			startActivityForResult(contactIntent, contactRequestCode);
		}
	}

	/**
	 * ListCallLogs returns the chosen number in the "result" extra, which onActivityResult copies
	 * into the field.
	 */
	public void onCallHistoryClick(View view) {
		if (Helper.checkAndRequestPermissions(mContext, mainActivity)) {
			Intent contactIntent = new Intent(this, ListCallLogs.class);
			startActivityForResult(contactIntent, callLogRequestCode);
		}
	}

	// Making Sure that method runs on UIThread
	// Starting the call timer
	public void startTimer() {
		// The base is set to the current elapsed time, so the display counts from this call. The
		// method is used for status 2008 and when an incoming call is answered.
		this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					callTimer.setBase(SystemClock.elapsedRealtime());
					callTimer.start();

				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}
		});

	}

	/**
	 * Only the text is reset; the chronometer's base and running state are left unchanged.
	 */
	public void reInitilizeTimer() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					callTimer.setText("0:00");

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Sends a broadcast that carries only an action; this class has no receiver for it.
	 */
	private void wakeUp() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.tutorialspoint.CUSTOM_INTENT");
		sendBroadcast(broadcastIntent);

	}

	/**
	 * Turns off auto-login and writes default ports with empty hosts. The sign-out menu calls it
	 * before the confirmation dialog, so it takes effect even if the user cancels.
	 */
	@SuppressWarnings("deprecation")
	public void resetPreference() {

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean(SettingsActivity.AUTO_LOGIN, false);
		editor.putString(SettingsActivity.PREF_PORT, "5060");
		editor.putString(SettingsActivity.PREF_HOST, "");
		editor.putString(SettingsActivity.OUTBOUND_HOST, "");
		editor.putString(SettingsActivity.OUTBOUND_PORT, "345");
		editor.commit();
		editor.apply();
	}

	/**
	 * On confirmation it clears auto-login and the registration flag, halts the engine, stops the
	 * service, and replaces this screen with StartActivity.
	 */
	@SuppressWarnings("deprecation")
	public void resetOpcode() {

		new AlertDialog.Builder(this).setTitle("Reset Username/Password")
				.setMessage("Do you want to Reset?").setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					@SuppressWarnings("deprecation")
					public void onClick(android.content.DialogInterface arg0, int arg1) {

						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
								.edit();
						editor.putBoolean(SettingsActivity.AUTO_LOGIN, false);
						editor.commit();
						editor.apply();
						RegisterAgent.registrationStatus = false;
						SipEngine.getInstance().halt();
						stopService(SettingsActivity.service);
						MainActivity.this.finish();
						MainActivity.this.startActivity(new Intent(MainActivity.this, StartActivity.class));

					}
				}).create().show();
	}

	/**
	 * Puts the dialer in the answered-call state. It swaps the rows, shows the caller's number
	 * from the call agent, replaces the dial button with the end button, and starts the timer.
	 */
	private void changeCallAttend() {
		setStatusMsg("connected");
		beforeDialRow.setVisibility(View.GONE);
		afterDialRow.setVisibility(View.VISIBLE);
		clearDisplay();
		numberInput.setText(SipEngine.getInstance().getCallAgent().incomming_Call_No);

		onCallStatus(null);
		startTimer();
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {

		// Call-log and result picks both deliver the number in the "result" extra; the data intent
		// is not null-checked in these branches.
		if (reqCode == callLogRequestCode) {
			if (resCode == RESULT_OK) {
				String phoneNumber = data.getStringExtra("result");
				numberInput.setText(phoneNumber);
			}
		} else if (reqCode == resultRequestCode) {
			if (resCode == RESULT_OK) {
				String phoneNumber = data.getStringExtra("result");
				numberInput.setText(phoneNumber);
			}
		}

		// Responding to Uri request and displaying requested data on UI

		if (reqCode == contactRequestCode) {
			if (data != null) {
				if (resCode == RESULT_OK) {

					clearDisplay();
					Uri contactData = data.getData();
					// The picked row supplies _ID and HAS_PHONE_NUMBER, where "1" means the
					// contact has a number. Matching phone rows are then queried by Phone._ID with
					// that id.
					Cursor c = getContentResolver().query(contactData, null, null, null, null);
					String phoneNumber = "";
					if (c != null && c.moveToFirst()) {
						String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

						String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

						if (hasPhone.equalsIgnoreCase("1")) {
							hasPhone = "true";
						} else {
							hasPhone = "false";
						}

						if (Boolean.parseBoolean(hasPhone)) {
							Cursor phones = getContentResolver().query(
									ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
									ContactsContract.CommonDataKinds.Phone._ID + " = ?", new String[] { id }, null);
							// Each matching row overwrites the field, so the last row wins. Only
							// letters and digits are kept: "+1 (555) 010-2030" becomes
							// "15550102030".
							while (phones.moveToNext()) {
								phoneNumber = phones.getString(
										phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								phoneNumber = phoneNumber.replaceAll("[^a-zA-Z0-9]+", "");

								numberInput.setText(phoneNumber);
							}
							phones.close();
						}
					}
					if (c != null)
						c.close();
				}
			}
		} else if (reqCode == incomingCallRequestCode) {
			// RESULT_OK answers the call and switches to the end button, RESULT_CANCELED rejects
			// it, and any other result code does nothing.
			if (RESULT_OK == resCode) {
				SipEngine.getInstance().getCallAgent().acceptIncoming();
				clearDisplay();
				onCallStatus(null);
			} else if (reqCode == incomingCallRequestCode && resCode == RESULT_CANCELED) {
				SipEngine.getInstance().getCallAgent().rejectIncoming();
			}

		} else if (reqCode == settingsRequestCode) {
			// Any return from settings, whatever its result code, re-registers by unregistering
			// and running init again.
			SipEngine.getInstance().getRegisterAgent().unRegister();
			SipEngine.getInstance().init();
		}

	}

	/**
	 * The menu's exit does not ask for confirmation. The audio state is restored on the UI thread;
	 * the unregister, cleanup, 2 s wait, halt and process kill run on a worker thread.
	 */
	public void ondialerexit() {

		final ProgressDialog signOutDialog = new ProgressDialog(MainActivity.this);
		signOutDialog.setMessage("Please wait Signing out...");
		signOutDialog.show();

		MainActivity.this.setVolumeControlStream(savedVolumeStream);
		AudioControl.restoreAudioState();
		new Thread() {
			public void run() {
				try {
					SipEngine.getInstance().getRegisterAgent().unRegister();
					try {
						SipEngine.getInstance().clearNotify();
						changeContactStatus();
					} catch (Exception e) {
					}

					Thread.sleep(2000);
					SipEngine.getInstance().halt();
					stopService(SettingsActivity.service);

					signOutDialog.dismiss();
					MainActivity.this.finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Signs out but returns to StartActivity instead of killing the process. It waits 5 s before
	 * halting and stops the service held in serviceIntent.
	 */
	public void showMenu() {
		SipEngine.getInstance().getRegisterAgent().unRegister();
		final ProgressDialog signOutDialog = new ProgressDialog(MainActivity.this);
		signOutDialog.setMessage("Please wait Signing out...");
		signOutDialog.show();
		AudioControl.restoreAudioState();
		new Thread() {
			public void run() {
				try {
					SipEngine.getInstance().clearNotify();
				} catch (Exception e) {
				}

				try {
					Thread.sleep(5000);
					SipEngine.getInstance().halt();
					stopService(serviceIntent);

					signOutDialog.dismiss();
					MainActivity.this.finish();
					MainActivity.this.startActivity(new Intent(MainActivity.this, StartActivity.class));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * The window token comes from the focused view, so some view must hold focus when this is
	 * called.
	 */
	public void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is
		// present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Item 0 of the menu resource must be the settings entry, because it is shown only when
		// the settings preference is on.
		if (settingsEnabled == true) {
			menu.getItem(0).setVisible(true);
		} else {
			menu.getItem(0).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// During a call no item acts, yet true is still returned, so the selection counts as
		// handled.
		if (!inCall) {
			switch (item.getItemId()) {
			case R.id.action_settings:
				startActivity(new Intent(MainActivity.this, SettingsPreferenceActivity.class));
				break;
			// resetPreference writes its defaults before resetOpcode's dialog is even shown.
			case R.id.action_signout:
				resetPreference();
				resetOpcode();
				break;
			case R.id.action_exit:
				ondialerexit();
				break;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * Only results for request code 106 are handled.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 106: {
			// Pre-filling with GRANTED means a permission missing from this result counts as
			// granted; the loop overwrites the entries that were returned. An empty grantResults,
			// as from an interrupted request, skips everything.
			Map<String, Integer> perms = new HashMap<>();
			perms.put("android.permission.READ_CONTACTS", PackageManager.PERMISSION_GRANTED);
			perms.put("android.permission.RECORD_AUDIO", PackageManager.PERMISSION_GRANTED);
			perms.put("android.permission.READ_PHONE_STATE", PackageManager.PERMISSION_GRANTED);
			if (grantResults.length > 0) {
				for (int index = 0; index < permissions.length; index++) {
					perms.put(permissions[index], grantResults[index]);
				}
				if (perms.get("android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED
						&& perms.get("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED
						&& perms.get("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
					break;
				}
				// The rationale check is false for a granted permission and for one denied with
				// "don't ask again". Example: contacts denied for good with audio and phone state
				// granted gives three falses, so only the toast shows. A contacts denial that can
				// still be asked again shows the retry dialog.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_CONTACTS")
						&& !ActivityCompat.shouldShowRequestPermissionRationale(this,
								"android.permission.RECORD_AUDIO")
						&& !ActivityCompat.shouldShowRequestPermissionRationale(this,
								"android.permission.READ_PHONE_STATE")) {
					Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG).show();
					break;
				}
				showDialogOK("Contacts,Audio,PhoneState Permission required for this app",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									Helper.checkAndRequestPermissions(mContext, mainActivity);
									break;
								default:
									break;
								}
							}
						});
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Matches an optional minus, digits and an optional fraction: "-12.5" and "42" pass, while
	 * "+12", "1e3", "1." and "" fail.
	 */
	public static boolean isNumeric(String str) {
		return str.matches("-?\\d+(\\.\\d+)?");
	}

	/**
	 * Returns null when the query itself fails, "Unknown" when no contact matches, and otherwise
	 * the first match's display name. onCallClick compares against "Unknown".
	 */
	public static String getContactName(Context context, String phoneNumber) {
		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		Cursor cursor = cr.query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (cursor == null) {
			return null;
		}
		String contactName = null;
		if (cursor.moveToFirst()) {
			contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return contactName == null ? "Unknown" : contactName;
	}

	/**
	 * Only acts when an incoming-call screen exists: it stops the ringing and closes that screen.
	 * Any exception is swallowed, so ending the call continues.
	 */
	private void incomingCallCancelled() {
		try {
			if (IncomingCallActivity.incomingCallActivity != null) {
				SettingsPreferenceActivity.getAudioControl().stopRinging();
				IncomingCallActivity.incomingCallActivity.finish();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Hides the standard action bar parts and fills the bar with a custom layout.
	 */
	private void setupActionBar() {
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);

		ActionBar.LayoutParams lp1 = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		LayoutInflater inflator = LayoutInflater.from(getApplicationContext());
		View v = inflator.inflate(R.layout.actionbar_layout, null);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.tabBar));
		Button txt = (Button) v.findViewById(R.id.logo1);
		// The stored header text replaces the layout's button text only when it was set.
		if (headerText != null)
			txt.setText(headerText);
		actionBar.setCustomView(v, lp1);
	}

	/**
	 * Starting settings for a result is what makes onActivityResult re-register afterwards.
	 */
	public void onSettingsMenuClick(MenuItem item) {

		Intent intentSettings = new Intent(MainActivity.this, SettingsPreferenceActivity.class);

		startActivityForResult(intentSettings, settingsRequestCode);

	}

	/**
	 * Kept so onCallEnd can close an open dialog through onSettingsPad(null).
	 */
	Dialog volumeDialog = null;

	/**
	 * A null view means dismiss only: onCallEnd uses this to close the dialog without building a
	 * new one.
	 */
	public void onSettingsPad(View view) {
		if (view == null) {
			if (volumeDialog != null)
				volumeDialog.dismiss();
			return;
		}
		volumeDialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.volume_booster_dialog,
				(ViewGroup) findViewById(R.id.vol_booster_layout));
		volumeDialog.setTitle("Volume Booster");
		volumeDialog.setContentView(layout);
		final CheckBox micbox = (CheckBox) volumeDialog.findViewById(R.id.checkbox_MicBooster);
		final CheckBox spkbox = (CheckBox) volumeDialog.findViewById(R.id.checkbox_SpkBooster);

		final SeekBar micseekBar = (SeekBar) volumeDialog.findViewById(R.id.seek_volume);
		final SeekBar spkseekBar = (SeekBar) volumeDialog.findViewById(R.id.seek_spk_volume);
		// The levels are stored as strings and default to "100"; a non-numeric stored value makes
		// parseInt throw here.
		micseekBar.setProgress(Integer.parseInt(prefs.getString(SettingsActivity.MIC_VOLUME, "100")));
		spkseekBar.setProgress(Integer.parseInt(prefs.getString(SettingsActivity.SPK_VOLUME, "100")));
		// A box starts checked only when both the static flag and the stored preference are true;
		// its seek bar is enabled in step with it.
		if (SettingsActivity.enable_mic_vol_boost == true
				&& prefs.getBoolean(SettingsActivity.Enable_mic_Vol_Booster, false)) {
			micseekBar.setEnabled(true);
			micbox.setChecked(true);
		} else {
			micseekBar.setEnabled(false);
			micbox.setChecked(false);
		}
		if (SettingsActivity.enable_spk_vol_boost == true
				&& prefs.getBoolean(SettingsActivity.Enable_spk_Vol_Booster, false)) {
			spkbox.setChecked(true);
			spkseekBar.setEnabled(true);
		} else {
			spkbox.setChecked(false);
			spkseekBar.setEnabled(false);
		}

		micbox.setOnClickListener(new View.OnClickListener() {

			// One editor is created with the listener and reused for every click; each click
			// commits the boolean it just wrote.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();

			SeekBar seekBar = (SeekBar) volumeDialog.findViewById(R.id.seek_volume);

			public void onClick(View v) {

				if (micbox.isChecked() == true) {
					SettingsActivity.enable_mic_vol_boost = true;
					seekBar.setEnabled(true);
					editor.putBoolean(SettingsActivity.Enable_mic_Vol_Booster, true);
				} else {
					SettingsActivity.enable_mic_vol_boost = false;
					seekBar.setEnabled(false);
					editor.putBoolean(SettingsActivity.Enable_mic_Vol_Booster, false);
				}

				editor.commit();
				editor.apply();
			}
		});

		spkbox.setOnClickListener(new View.OnClickListener() {

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();

			SeekBar seekBar = (SeekBar) volumeDialog.findViewById(R.id.seek_spk_volume);

			public void onClick(View v) {
				if (spkbox.isChecked() == true) {
					SettingsActivity.enable_spk_vol_boost = true;
					seekBar.setEnabled(true);
					editor.putBoolean(SettingsActivity.Enable_spk_Vol_Booster, true);
				} else {
					SettingsActivity.enable_spk_vol_boost = false;
					seekBar.setEnabled(false);
					editor.putBoolean(SettingsActivity.Enable_spk_Vol_Booster, false);
				}
				editor.commit();
				editor.apply();

			}
		});

		micseekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The boost is 1 plus progress over 1000: progress 250 gives 1.25 and progress 0
				// gives 1.0. Dividing by 1000.0 keeps the fraction, where integer division would
				// give 1.0 for any progress below 1000.
				SettingsActivity.volume_boost = 1.0 + seekBar.getProgress() / 1000.0;
				editor.putString(SettingsActivity.MIC_VOLUME, String.valueOf(seekBar.getProgress()));
				editor.commit();
				editor.apply();

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The boost follows the bar live while dragging, but the preference is saved only
				// when the touch ends.
				SettingsActivity.volume_boost = 1.0 + progress / 1000.0;

			}

		});

		spkseekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Same formula for the speaker boost: progress 500 gives 1.5.
				SettingsActivity.spk_volume_boost = 1.0 + seekBar.getProgress() / 1000.0;
				editor.putString(SettingsActivity.SPK_VOLUME, String.valueOf(seekBar.getProgress()));
				editor.commit();
				editor.apply();

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				SettingsActivity.spk_volume_boost = 1.0 + progress / 1000.0;

			}

		});

		volumeDialog.show();
	}

	/**
	 * The view argument is never read, which is why callers can pass null.
	 */
	public void onCallStatus(View view) {
		ImageButton phone_dial = (ImageButton) findViewById(R.id.phone_dial);
		ImageButton phone_end = (ImageButton) findViewById(R.id.phone_end);

		phone_dial.setVisibility(View.GONE);
		phone_end.setVisibility(View.VISIBLE);
	}

	public void onCallConf(View view) {

	}

	int savedVolumeStream;

	/**
	 * Runs from the end button or from the receiver with a null view. The volume dialog closes
	 * first, the call state is cleared, and the hangup runs on its own thread.
	 */
	@SuppressWarnings("deprecation")
	public void onCallEnd(View view) {
		onSettingsPad(null);
		inCall = false;
		ProximityServiceHelper.stopService(mContext);
		this.setVolumeControlStream(savedVolumeStream);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					SipEngine.getInstance().getCallAgent().hangup();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

		// Restores the dialer layout before onCreate runs again and looks its views up.
		setContentView(R.layout.activity_main);
		getBalance();
		if (bluetoothOn == true) {
			bluetoothOn = false;
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
		}
		try {
			this.keyguardManager.unlock();
			sensorManager.unregisterListener(this);
		} catch (Exception e) {
		}
		// The receiver, tone generator and wake lock are released because the onCreate call below
		// registers and creates each of them again.
		unregisterReceiver(mainReceiver);
		tg.release();
		wakeLock.release();
		// Rebuilds the screen on the same instance: the preferences are read again, the views
		// found, the footer fetched, and the engine initialised.
		MainActivity.this.onCreate(new Bundle());

	}

	boolean semiPlatinumEnabled = false;

	/**
	 * Once the field holds 40 characters further keys are ignored. Each accepted tap fades the
	 * button out and back over two 100 ms passes (one repeat, REVERSE).
	 */
	public void numberOnClick(View button) {
		if (numberInput.getText().toString().length() < 40) {
			Animation blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
			blinkAnimation.setDuration(100);
			blinkAnimation.setInterpolator(new LinearInterpolator());
			blinkAnimation.setBackgroundColor(android.R.color.white);
			blinkAnimation.setRepeatCount(1);
			blinkAnimation.setRepeatMode(Animation.REVERSE);
			button.startAnimation(blinkAnimation);
			switch (button.getId()) {
			case R.id.num_one:
				displayKey("1");
				break;
			case R.id.num_two:
				displayKey("2");
				break;
			case R.id.num_three:
				displayKey("3");
				break;
			case R.id.num_four:
				displayKey("4");
				break;
			case R.id.num_five:
				displayKey("5");
				break;
			case R.id.num_six:
				displayKey("6");
				break;
			case R.id.num_seven:
				displayKey("7");
				break;
			case R.id.num_eight:
				displayKey("8");
				break;
			case R.id.num_nine:
				displayKey("9");
				break;
			case R.id.num_hash:
				displayKey("#");
				break;
			case R.id.num_zero:
				displayKey("0");
				break;
			case R.id.num_star:
				displayKey("*");
				break;
			}
		}
	}

	boolean settingsEnabled = false;

	String headerText = null;

	/**
	 * Posts a one-field form to a fixed endpoint and shows the trimmed response body as the
	 * footer.
	 */
	private class GetFooter extends AsyncTask<Void, Void, String> {
		private Exception exception;

		@Override
		protected String doInBackground(Void... params) {
			// An IOException returns the string "null", which onPostExecute shows as
			// defaultFooter. Any other exception returns null; result.equals then throws into the
			// catch, and the footer keeps its text.
			try {
				String URL = "http://203.0.113.10:8080/ophelper/FooterDetails?o=3101155";

				RequestBody formBody = new FormEncodingBuilder().add("amount", "--").build();

				OkHttpClient client = new OkHttpClient();
				Request request = new Request.Builder().url(URL).post(formBody).build();

				try {
					Response response = client.newCall(request).execute();

					return response.body().string().trim();

				} catch (IOException e) {
					e.printStackTrace();
					return "null";
				}
			} catch (Exception e1) {
				exception = e1;
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				// When defaultFooter is null, setText shows an empty footer.
				if (result.equals("null")) {
					footerTextView.setText(defaultFooter);
					footerTextView.setSelected(true);
				} else {
					footerTextView.setText(result.trim());
					footerTextView.setSelected(true);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	String balanceUrl = null;

	public void getBalance() {
		new GetBalance().execute();

	}

	/**
	 * Being static, this task reaches the balance view through mainActivity, so the result lands
	 * on whichever instance ran onCreate last.
	 */
	private static class GetBalance extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return Helper.getBalance();
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				TextView txt = (TextView) mainActivity.findViewById(R.id.balance);
				txt.setText(result);

			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * GetFooter shows this after a failed request; nothing in this class assigns it.
	 */
	static String defaultFooter = null;

	/**
	 * The delay value is sent under the "type" key beside the command text.
	 */
	public void sendCommand(int delay, String msg) {
		commandIntent.putExtra("command", msg);
		commandIntent.putExtra("type", delay);
		sendBroadcast(commandIntent);
	}

	/**
	 * Only the icons are reset; the muted and speakerOn flags keep their values.
	 */
	public void resetIcons() {
		ImageButton mute = (ImageButton) findViewById(R.id.call_mute);
		ImageButton speaker = (ImageButton) findViewById(R.id.call_loud);
		mute.setImageResource(R.drawable.mutee);
		speaker.setImageResource(R.drawable.speaker);
	}

	/**
	 * Status 2016 passes true: after OK, auto-login is turned off, the registration flag is
	 * cleared, and the user is sent back to StartActivity. Status 2017 passes false, which only
	 * closes the dialog.
	 */
	public void showExpired(String message, final boolean unregister) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(true);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if (unregister) {
					SharedPreferences.Editor editor = PreferenceManager
							.getDefaultSharedPreferences(MainActivity.this).edit();
					editor.putBoolean(SettingsActivity.AUTO_LOGIN, false);
					editor.commit();
					editor.apply();
					RegisterAgent.registrationStatus = false;
					MainActivity.this.finish();
					MainActivity.this.startActivity(new Intent(MainActivity.this, StartActivity.class));
				}

			}
		});
		builder.create().show();

	}

	private void setStatusMsg(String string) {

		// null or the literal "null", as given for an unknown status, leaves the status line
		// unchanged. Outside an active call every other message is shown in black.
		if (string == null || string.equals("null")) {

		} else {
			if (SipEngine.getInstance().getCallAgent().isActiveCall()) {
				if (string == "Connected") {
					statusView.setTextColor(Color.parseColor("green"));

					statusView.setText(string);
				}

				if (string == "Registered") {

				} else {
					statusView.setText(string);

				}
			} else if (!SipEngine.getInstance().getCallAgent().isActiveCall()) {
				statusView.setText(string);
				statusView.setTextColor(Color.parseColor("black"));
			}
		}

	}

	// Reacts to the status codes broadcast by the SIP engine
	@SuppressWarnings("deprecation")
	private final BroadcastReceiver mainReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The current opcode is copied into SettingsActivity before every status is handled.
			SettingsActivity.fetch_opcode = opcodeVal;
			try {
				// An intent without a "status" extra reads as -1 and is ignored.
				if (intent.getIntExtra("status", -1) != -1) {

					setStatusMsg(SettingsPreferenceActivity.getMsg(intent.getIntExtra("status", -1)));

					{
						if (SipEngine.getInstance().getCallAgent().isActiveCall()) {

						} else {

							statusImage = (ImageView) MainActivity.this.findViewById(R.id.imageView1);

							// The status icon changes only while no call is active: 1001 and 403
							// show the disconnected image, 1000 the online image.
							if (intent.getIntExtra("status", -1) == 1001) {
								statusImage.setImageResource(R.drawable.disconnect);
							}
							if (intent.getIntExtra("status", -1) == 403) {
								statusImage.setImageResource(R.drawable.disconnect);
							}

							if (intent.getIntExtra("status", -1) == 1000) {
								statusImage.setImageResource(R.drawable.online);
							}
						}

					}

					switch (intent.getIntExtra("status", -1)) {

					// Both 2009 and 2008 point the volume keys at the voice-call stream. 2008 also
					// restarts the timer, takes the Wi-Fi lock, and locks the keyguard.
					case 2009:
						setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
						break;

					// The incoming-call screen is closed before the call is ended, so ringing
					// stops even for a call that was never answered.
					case 2005:
						incomingCallCancelled();
						onCallEnd(null);
						break;

					case 2008:
						setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
						startTimer();

						try {
							Helper.wifiLock(mContext);
							keyguardManager.lock();
						} catch (Exception e) {
						}

						break;

					// Starts the proximity service and sensor listener, then sends the wake
					// broadcast.
					case 2011:
						ProximityServiceHelper.startService(mContext);
						sensorManager.registerListener(MainActivity.this, proximitySensor,
								SensorManager.SENSOR_DELAY_NORMAL);
						wakeUp();
						break;
					// 2003, 2004 and 2007 all end the call the same way.
					case 2003:
						onCallEnd(null);

						break;
					case 2004:
						onCallEnd(null);

						break;
					case 2007:
						onCallEnd(null);
						break;

					case 2013:
						reInitilizeTimer();

						break;

					case 2016:
						showExpired("Please Contact Administrator", true);
						break;
					case 2017:
						showExpired("Call Limit Exceed!", false);
						break;
					// The fetch starts only when no call is active, no 2019 fetch is pending, and
					// a network is connected. It marks the account unregistered, sets the guard,
					// shows a non-cancelable progress dialog, and asks the engine for the opcode;
					// the reply comes back through the onTrans callbacks.
					case 2019:
						if (SipEngine.getInstance().getCallAgent().isActiveCall()) {
							break;
						} else {
							if (request_out) {
								break;
							} else {

								NetworkInfo activeNetwork = ((ConnectivityManager) MainActivity.this
										.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
								boolean isConnected = activeNetwork != null && activeNetwork.isConnected()
										&& activeNetwork.isAvailable();
								// The local isConnected shadows the static field of the same name;
								// only the local value is used here.
								if (isConnected) {
									RegisterAgent.registrationStatus = false;
									SettingsActivity.fromMain = true;
									request_out = true;
									progressDialog = new ProgressDialog(MainActivity.this);
									progressDialog.setTitle("Loading");
									progressDialog.setCancelable(false);
									progressDialog.setMessage("Please wait loading...");
									progressDialog.show();
									SipEngine.getInstance().fetchOpcode(opcodeVal);
								} else {
									Toast.makeText(getApplicationContext(),
											"Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
								}
							}

						}

						break;
					// Same flow as 2019 with change_in_server as its guard. The two guards are
					// separate, so a 2018 and a 2019 fetch can both be pending.
					case 2018:
						if (SipEngine.getInstance().getCallAgent().isActiveCall()) {

						} else {
							if (change_in_server) {
								break;
							} else {

								NetworkInfo activeNetwork = ((ConnectivityManager) MainActivity.this
										.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
								boolean isConnected = activeNetwork != null && activeNetwork.isConnected()
										&& activeNetwork.isAvailable();
								if (isConnected) {
									RegisterAgent.registrationStatus = false;
									SettingsActivity.fromMain = true;
									change_in_server = true;
									progressDialog = new ProgressDialog(MainActivity.this);
									progressDialog.setTitle("Loading");
									progressDialog.setCancelable(false);
									progressDialog.setMessage("Please wait loading...");
									progressDialog.show();
									SipEngine.getInstance().fetchOpcode(opcodeVal);
								} else {
									Toast.makeText(getApplicationContext(),
											"Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
								}
							}

						}

						break;

					default:
						break;
					}
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * dtmfLayout exists only after onCallClick has inflated the in-call layout; dtmfVisible tracks
	 * the pad's slide state.
	 */
	boolean dtmfVisible = false;
	TableLayout dtmfLayout;

	/**
	 * Taps are ignored while the status line shows the message for 403, 1001 or 2018.
	 */
	public void onCallClick(View view) {
		if (statusView.getText().toString().equals(SettingsPreferenceActivity.getMsg(403))
				|| statusView.getText().toString().equals(SettingsPreferenceActivity.getMsg(1001))) {

		} else if (statusView.getText().toString().equals(SettingsPreferenceActivity.getMsg(2018))) {

		} else {
			speakerOn = false;
			muted = false;
			String stringNumber = numberInput.getText().toString();
			// An empty field is not dialled; redial only fills it with the most recent logged
			// number, and a second tap places the call.
			if ("".equals(stringNumber)) {
				redial();
			} else if (!"".equals(stringNumber)) {
				inCall = true;
				String name = null;
				if (!stringNumber.equals("false") || stringNumber.length() > 0) {
					name = getContactName(getApplicationContext(), stringNumber);
					stringNumber = stringNumber.replaceAll("\\s", "");
					try {

						// checkContact returns -1 for a number not yet logged and the stored count
						// otherwise. A repeat call replaces the row with count+1: a number logged
						// with count 2 is deleted and re-inserted with "3".
						int no_of_call = callLogHelper.checkContact(stringNumber, "1", host);
						if (no_of_call == -1) {
							callLogHelper.insertContact(stringNumber, "1", "1", name, host);
						} else {

							callLogHelper.deleteContact(stringNumber);
							callLogHelper.insertContact(stringNumber, "1", String.valueOf(no_of_call + 1), name, host);

						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				// A number with no contact shows the app name as the caller.
				if (name.equals("Unknown"))
					name = getResources().getString(R.string.app_name);
				// After this swap the status view, DTMF pad and timer are looked up again in the
				// new layout; numberInput still refers to the dialer's field.
				setContentView(R.layout.activity_aftercall);
				ImageView iv = (ImageView) findViewById(R.id.caller_imageview);
				iv.setImageBitmap(openDisplayPhoto(stringNumber));

				statusView = (TextView) findViewById(R.id.statusMsg);
				dtmfLayout = (TableLayout) findViewById(R.id.dtmf_Num_layout);
				TextView number = (TextView) findViewById(R.id.phno);

				// The number appears under the name, centred, at 60 % size and in white.
				Spannable word = new SpannableString(stringNumber);
				word.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, word.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				word.setSpan(new RelativeSizeSpan(0.6f), 0, word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				word.setSpan(new ForegroundColorSpan(Color.WHITE), 0, word.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				number.setText(TextUtils.concat(name, "\n", word));
				callTimer = (Chronometer) findViewById(R.id.callTimer);

				// The call is placed only after the in-call screen is built.
				SipEngine.getInstance().getCallAgent().call(stringNumber);
			}
		}

	}

	/**
	 * Takes the first row of the call-log cursor and reads the number from its contact_id column.
	 * Nothing happens when the cursor is null or empty.
	 */
	public void redial() {
		String number = null;
		Cursor c = callLogHelper.getfirst_Contact();
		if (c != null) {
			if (c.moveToFirst()) {

				try {

					number = c.getString(c.getColumnIndex("contact_id"));
					numberInput.setText(number);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			c.close();
		}

	}

	public void setVolumnMode() {

	}

	/**
	 * The callback is posted to the UI thread because the progress dialog and the toast need it;
	 * the dialog exists only if a 2018 or 2019 fetch created it.
	 */
	@Override
	public void onTransFailureResponse(TransactionClient client, Message message) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mainActivity.progressDialog != null) {
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mainActivity.progressDialog.dismiss();
						}
					});
				}
				Toast.makeText(mContext, "Invalid opcode!", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onTransProvisionalResponse(TransactionClient client, Message message) {

	}

	/**
	 * Reads the out, bal, si, hd and ft headers on the calling thread, then stores them on the UI
	 * thread.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onTransSuccessResponse(TransactionClient client, Message message) {
		final String outboundAddress = message.getHeader("out").getValue();
		final String balanceAddress = message.getHeader("bal").getValue();
		final String serverAddress = message.getHeader("si").getValue();
		final String headerValue = message.getHeader("hd").getValue();
		final String footerValue = message.getHeader("ft").getValue();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SharedPreferences.Editor editor = PreferenceManager
							.getDefaultSharedPreferences(StartActivity.thisStartActivity).edit();
					editor.putString(SettingsActivity.BALANCEURL, balanceAddress.trim());
					// A "host:port" value is split at the colon: "abc:5070" stores host "abc" and
					// port "5070". Without a colon only the host is stored and the old port stays.
					if (serverAddress.indexOf(":") != -1) {
						try {
							editor.putString(SettingsActivity.PREF_PORT, serverAddress.split(":")[1]);
							editor.putString(SettingsActivity.PREF_HOST, serverAddress.split(":")[0]);
						} catch (Exception e1) {
						}
					} else {
						editor.putString(SettingsActivity.PREF_HOST, serverAddress);
					}
					if (outboundAddress.indexOf(":") != -1) {
						try {
							editor.putString(SettingsActivity.OUTBOUND_HOST, outboundAddress.split(":")[0]);
							editor.putString(SettingsActivity.OUTBOUND_PORT, outboundAddress.split(":")[1]);
						} catch (Exception e1) {
						}
					} else {
						editor.putString(SettingsActivity.OUTBOUND_HOST, outboundAddress);
					}
					editor.putString(SettingsActivity.FOOTER_TEXT, footerValue);
					editor.putString(SettingsActivity.HEADER_TEXT, headerValue);
					editor.putString(SettingsActivity.OPCODE, opcodeVal);
					editor.commit();
					editor.apply();
					// Clears both fetch guards, reloads the user profiles, refreshes the balance,
					// and re-initialises the engine with the new settings.
					if (serverAddress != null) {
						change_in_server = false;
						request_out = false;
						SettingsActivity.fromMain = true;
						try {
							SettingsPreferenceActivity.getUserProfile(mContext);
							SettingsActivity.getUserProfile(mContext);
							getBalance();
							SipEngine.getInstance().init();
						} catch (Exception e1) {
						}
					}
					// The dialog is dismissed on both the success and the error paths, so a failed
					// save does not leave the loading screen up.
					if (mainActivity.progressDialog != null) {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mainActivity.progressDialog.dismiss();
							}
						});
					}
				} catch (Exception e1) {
					if (mainActivity.progressDialog != null) {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mainActivity.progressDialog.dismiss();
							}
						});
					}
					e1.printStackTrace();
				}
			}
		});
	}

	/**
	 * Handled like a failure: dismiss any loading dialog and show a toast. The fetch guards stay
	 * set.
	 */
	@Override
	public void onTransTimeout(TransactionClient client) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mainActivity.progressDialog != null) {
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mainActivity.progressDialog.dismiss();
						}
					});
				}
				Toast.makeText(mContext, "Connection Timeout!", Toast.LENGTH_SHORT).show();
			}
		});
	}

}
