/*
 * Activity launched at boot that checks the start-on-boot setting each time it resumes. If the
 * setting contains "ON", it starts the app's service when it is not already running and then binds
 * to it; otherwise it closes itself. onCreate sets the layout and builds a MivavexController
 * before onResume reads the static startOnBoot value. onPause unbinds only when the service field
 * is set.
 */
package com.zallaria.androidambiapp.common.views;

import app.mivavex.service.NotifyHelper;

import app.mivavex.MivavexController;

import app.ui.listeners.AmbiServiceConnection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.zallaria.androidambiapp.R;
import com.zallaria.androidambiapp.common.AmbiAppService;

import static app.mivavex.MivavexController.startOnBoot;
import static com.zallaria.androidambiapp.common.AmbiAppService.running;

//Helper activity that restarts the service on device boot
public class BootHelperActivity extends Activity {

    public BootHelperActivity activity;
    public AmbiAppService service;

    public final AmbiServiceConnection serviceConnection = new AmbiServiceConnection(this, 0);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booter);
        activity = this;
        // The controller is created here, before onResume reads the statically imported
        // startOnBoot.
        new MivavexController(activity);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // This uses contains, not equals, so any stored value that includes "ON" enables the
        // restart.
        if (startOnBoot.contains("ON")) {
            if (!running) {
                Intent ambiapplicationIntent = new Intent(this, AmbiAppService.class);
                // From Android O onward a service started from the background must go through the
                // foreground-service path; older versions use a plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotifyHelper.startForegroundService(activity, ambiapplicationIntent);
                } else {
                    activity.startService(ambiapplicationIntent);
                }
            }
            // Binding happens on every qualifying resume, and BIND_AUTO_CREATE creates the service
            // if it is still not running.
            bindService(new Intent(this, AmbiAppService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        finish();
    }

    @Override
    public final void onPause() {
        super.onPause();
        try {
            // Unbinding is skipped while service is null, and any exception it raises is printed
            // so the pause still completes.
            if (service != null) unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
