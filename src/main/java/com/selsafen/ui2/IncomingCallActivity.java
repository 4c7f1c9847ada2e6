/*
 * Shows the number passed in the number extra and keeps itself in a static field while alive. Both
 * buttons stop the ringing before telling the engine's CallAgent to accept or reject, then close
 * the screen.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.imoplus.R;
import com.selsafen.sip.SipEngine;

// Shows who calls while it rings; accepts or rejects the call
public class IncomingCallActivity extends Activity {

	public static IncomingCallActivity incomingCallActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		incomingCallActivity = this;
		setContentView(R.layout.activity_incoming);
		((TextView) findViewById(R.id.incoming_number)).setText(getIntent().getStringExtra("number"));
	}

	@Override
	protected void onDestroy() {
		// Cleared on destroy so the static field does not keep a destroyed activity.
		incomingCallActivity = null;
		super.onDestroy();
	}

	public void onAccept(View view) {
		SettingsPreferenceActivity.getAudioControl().stopRinging();
		SipEngine.getInstance().getCallAgent().acceptIncoming();
		MainActivity.fromIncommingAct = "2";
		finish();
	}

	public void onReject(View view) {
		SettingsPreferenceActivity.getAudioControl().stopRinging();
		SipEngine.getInstance().getCallAgent().rejectIncoming();
		finish();
	}
}
