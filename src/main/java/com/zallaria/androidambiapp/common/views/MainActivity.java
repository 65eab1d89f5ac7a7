/*
 * Main screen. It themes itself for TV or phone, binds its buttons to click listeners and mirrors
 * the service state onto them. onResume registers a broadcast receiver, starts AmbiAppService if
 * its static running flag is false, and binds to it. onPause unregisters the receiver and unbinds.
 * updateButtons reads the service's static flags to pick button backgrounds, focus and the state
 * image. setMode records a work mode, asks the service to apply it and then refreshes the buttons.
 */
package com.zallaria.androidambiapp.common.views;

import app.mivavex.MivavexController;
import app.mivavex.service.ActionReceiver;
import app.mivavex.service.NotifyHelper;
import app.ui.listeners.AmbiModeClickListener;
import app.ui.listeners.AmbiServiceConnection;
import app.ui.listeners.MainClickListener;
import tasks.RepeatTask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.ImageView;

import com.zallaria.androidambiapp.R;
import com.zallaria.androidambiapp.common.AmbiAppService;

public class MainActivity extends Activity {

	public Button colorButton;
	public Button effectButton;
	public Button projectionButton;
	public Button exitButton;
	public Button reconnectButton;
	public Button ledSettingsButton;
	public Button colorSettingsButton;
	public Button websiteButton;
	public Button wifiOnButton;
	public Button wifiOffButton;
	public ImageView stateImage;
	public static final int NO_MODE = 0;
	/**
	 * Set to this in onCreate, and used for the registration and start calls. It stays null until
	 * onCreate runs.
	 */
	public MainActivity hostActivity;
	/**
	 * No code here assigns this. updateButtons and setMode skip their service work while it is
	 * null.
	 */
	public AmbiAppService service;
	public final AmbiServiceConnection serviceConnection = new AmbiServiceConnection(this, 2);
	public final ActionReceiver receiver = new ActionReceiver(3, this);

	@Override
	public final void onBackPressed() {
		finish();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		try {

			// The theme must be set before super.onCreate and setContentView, so the inflated
			// layout uses it.
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION)
					|| getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
				setTheme(R.style.AppTheme_NoActionBar_Leanback);
			} else {
				setTheme(R.style.AppTheme_NoActionBar);
			}

			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main);

			hostActivity = this;

			// Each field is bound to the id written here, not one matching its name. For example,
			// exitButton uses btnBrigness. Listeners below go by the field.
			colorButton = findViewById(R.id.btn_color);
			effectButton = findViewById(R.id.btn_screen);
			projectionButton = findViewById(R.id.btn_effect);
			stateImage = findViewById(R.id.imgstate);
			exitButton = findViewById(R.id.btnBrigness);
			reconnectButton = findViewById(R.id.btnSpeed);
			ledSettingsButton = findViewById(R.id.btnZones);
			colorSettingsButton = findViewById(R.id.btnSaturation);
			websiteButton = findViewById(R.id.btnSettings);
			wifiOnButton = findViewById(R.id.btnHelp);
			wifiOffButton = findViewById(R.id.btnWebsite);

			// The integer passed to each listener picks its action. Color, effect and projection
			// use 0, 1 and 2 on MainClickListener, and the rest use 3 to 7.
			exitButton.setOnClickListener(new MainClickListener(this, 3));
			reconnectButton.setOnClickListener(new MainClickListener(this, 4));
			ledSettingsButton.setOnClickListener(new MainClickListener(this, 5));
			colorSettingsButton.setOnClickListener(new MainClickListener(this, 6));
			websiteButton.setOnClickListener(new MainClickListener(this, 7));
			// These two listeners get only a mode number and no activity.
			wifiOnButton.setOnClickListener(new AmbiModeClickListener(0));
			wifiOffButton.setOnClickListener(new AmbiModeClickListener(1));
			colorButton.setOnClickListener(new MainClickListener(this, 0));
			effectButton.setOnClickListener(new MainClickListener(this, 1));
			projectionButton.setOnClickListener(new MainClickListener(this, 2));

		} catch (Exception e) {
			// Any failure in setup, such as a view not found, is printed and swallowed. The fields
			// assigned after it stay null.
			e.printStackTrace();
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final void onPause() {
		super.onPause();

		try {
			// Both calls share one try, so an exception from unregisterReceiver skips
			// unbindService.
			unregisterReceiver(receiver);
			unbindService(serviceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onResume() {
		super.onResume();

		try {
			// Registration comes before starting the service, so broadcasts it sends once started
			// reach receiver.
			registerReceivers();


			try {
				// The service is started only when its running flag is false. On Android O and up
				// this goes through NotifyHelper's foreground start.
				if (!AmbiAppService.running) {
					final Intent intent = new Intent(this, AmbiAppService.class);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						NotifyHelper.startForegroundService(hostActivity, intent);

					} else {
						hostActivity.startService(intent);
					}
				}

				Intent intentService = new Intent(this, AmbiAppService.class);
				// Binding happens on every resume, and BIND_AUTO_CREATE creates the service if
				// needed. It pairs with unbindService in onPause.
				bindService(intentService, serviceConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void registerReceivers() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.zallaria.androidambiapp.SERIAL_PORT_CONNECTED");
		filter.addAction("com.zallaria.androidambiapp.SERIAL_PORT_NOT_CONNECTED");
		filter.addAction("com.zallaria.androidambiapp.ACTION_UDP_CONNECTED");
		filter.addAction("com.zallaria.androidambiapp.ACTION_UDP_NOT_CONNECTED");
		filter.addAction("com.zallaria.androidambiapp.NO_USB");
		filter.addAction("com.zallaria.androidambiapp.USB_DISCONNECTED");
		filter.addAction("com.zallaria.androidambiapp.USB_CONNECTED");
		filter.addAction("com.zallaria.androidambiapp.USB_NOT_SUPPORTED");
		filter.addAction("com.zallaria.androidambiapp.USB_PERMISSION_NOT_GRANTED");
		filter.addAction("com.zallaria.androidambiapp.LED_STRIPE_DRIVER_NOT_CONNECTED");
		filter.addAction("com.zallaria.androidambiapp.LED_STRIPE_DRIVER_CONNECTED");
		filter.addAction("com.zallaria.androidambiapp.PROJECTION_STARTED");
		filter.addAction("com.zallaria.androidambiapp.PROJECTION_STOPED");
		filter.addAction("com.zallaria.androidambiapp.EFFECT_STARTED");
		filter.addAction("com.zallaria.androidambiapp.EFFECT_STOPED");
		filter.addAction("com.zallaria.androidambiapp.COLOR_STARTED");
		filter.addAction("com.zallaria.androidambiapp.COLOR_STOPED");
		filter.addAction("com.zallaria.androidambiapp.CLOSE_HELPER");
		// On Android O and up, registration goes through NotifyHelper. Older versions register
		// directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotifyHelper.registerReceiver(hostActivity, receiver, filter);
		} else {
			hostActivity.registerReceiver(receiver, filter);

		}
	}

	public final void updateButtons() {

		try {
			// Nothing changes, not even the image, until service is set.
			if (service != null) {
				if (AmbiAppService.serviceEnabled) {
					stateImage.setImageDrawable(getDrawable(R.drawable.on));
				} else {
					stateImage.setImageDrawable(getDrawable(R.drawable.off));
					// While the service is disabled, every refresh also stops projection.
					service.stopProjection();
				}
				if (AmbiAppService.colorActive) {
					colorButton.setBackgroundResource(R.drawable.cbutton_class);
					// Each active button requests focus in turn, so the last one wins. With color
					// and projection both active, projection ends up focused.
					colorButton.requestFocus();
				} else {
					colorButton.setBackgroundResource(R.drawable.button_class);
				}
				// The effect button (btn_screen) wears the screen drawables, and the projection
				// button (btn_effect) the effect ones.
				if (AmbiAppService.isEffectEnabled()) {
					effectButton.setBackgroundResource(R.drawable.cbutton_screen);
					effectButton.requestFocus();
				} else {
					effectButton.setBackgroundResource(R.drawable.button_screen);
				}
				if (AmbiAppService.projectionActive) {
					projectionButton.setBackgroundResource(R.drawable.cbutton_effect);
					projectionButton.requestFocus();
				} else {
					projectionButton.setBackgroundResource(R.drawable.button_effect);
				}
				if (AmbiAppService.screenOn) {
					// When screenOn is set, each call posts another RepeatTask(5, this), 500 ms
					// later, on the calling thread's looper.
					final Handler handler = new Handler();
					final Runnable runnable = new RepeatTask(5, this);
					handler.postDelayed(runnable, 500);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Mode 0 is color, 1 is effect, 2 is projection and -1 is off. For example, mode 1 while the
	 * effect is enabled saves -1, and while it is disabled saves 1. Any other value saves nothing,
	 * but applyMode and updateButtons still run.
	 */
	public static void setMode(MainActivity activity, int mode) {
		try {
			if (activity.service != null) {

				// Choosing the mode that is already active switches it off (-1).
				if (mode == 1) {
					if (AmbiAppService.isEffectEnabled()) {
						MivavexController.saveLastWorkMode(-1);
					} else {
						MivavexController.saveLastWorkMode(1);
					}
				}
				if (mode == 2) {
					if (AmbiAppService.projectionActive) {
						MivavexController.saveLastWorkMode(-1);
					} else {
						MivavexController.saveLastWorkMode(2);
					}
				}
				if (mode == 0) {
					if (AmbiAppService.colorActive) {
						MivavexController.saveLastWorkMode(-1);
					} else {
						MivavexController.saveLastWorkMode(0);
					}
				}
				if (mode == -1) {
					MivavexController.saveLastWorkMode(-1);
				}
				// This runs after the save for every mode value, including values that no branch
				// matched.
				activity.service.applyMode();
			}
			// It also runs when service is null, and then changes nothing.
			activity.updateButtons();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
