/*
 * Short-lived screen that takes the result of a screen-capture request with code 100. On success
 * it stores a copy of the result intent in AmbiAppService.projectionIntent and asks the bound
 * service to restore projection. On refusal it clears that field. It finishes after any result.
 * While resumed, it listens for two broadcasts and starts and binds the service, and onPause
 * undoes the registration and the bind.
 */
package com.zallaria.androidambiapp.common.views;

import app.mivavex.service.ActionReceiver;
import app.mivavex.service.NotifyHelper;
import app.ui.listeners.AmbiServiceConnection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.zallaria.androidambiapp.R;
import com.zallaria.androidambiapp.common.AmbiAppService;

public class ProjectionHelperActivity extends Activity {

	public AmbiAppService service;
	public ProjectionHelperActivity hostActivity;
	public final int projectionRequestCode = 100;
	public final ActionReceiver projectionReceiver = new ActionReceiver(4, this);
	public final AmbiServiceConnection serviceConnection = new AmbiServiceConnection(this, 3);

	public ProjectionHelperActivity() {
		super();
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == projectionRequestCode) {
			if (resultCode == RESULT_OK) {
				// Relies on serviceConnection having set service by now, since the next line calls
				// it without a check.
				AmbiAppService.projectionIntent = (Intent) data.clone();

				service.restoreProjection();

			} else {

				AmbiAppService.projectionIntent = null;
			}
		}
		// It finishes for every request code, not only 100.
		finish();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_projection_helper);

		hostActivity = this;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final void onPause() {
		super.onPause();
		if (projectionReceiver != null) {
			unregisterReceiver(projectionReceiver);
		}
		// onResume always binds, so the bind is undone here even before the connection has set
		// service.
		unbindService(serviceConnection);

	}

	@Override
	public final void onResume() {
		super.onResume();

		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.zallaria.androidambiapp.PROJECTION_STARTED");
		filter.addAction("com.zallaria.androidambiapp.CLOSE_HELPER");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On Android O and up, registration goes through NotifyHelper. Older versions register
			// directly.
			NotifyHelper.registerReceiver(hostActivity, projectionReceiver, filter);
		} else {
			hostActivity.registerReceiver(projectionReceiver, filter);
		}

		// Same start rule as the main screen: the service starts only when its static running flag
		// is false.
		if (!AmbiAppService.running) {
			final Intent intentS = new Intent(this, AmbiAppService.class);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotifyHelper.startForegroundService(hostActivity, intentS);
			} else {
				hostActivity.startService(intentS);
			}
		}

		Intent intentService = new Intent(this, AmbiAppService.class);
		bindService(intentService, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Back presses do nothing here. This activity finishes itself in onActivityResult.
	 */
	@Override
	public final void onBackPressed() {
	}

}
