package com.zallaria.androidambiapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zallaria.androidambiapp.common.AmbiAppService;
import com.zallaria.androidambiapp.common.views.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the system around the app: it starts and binds AmbiAppService when MainActivity asks for
 * it, and tears both down after each test.
 */
public abstract class AppHost {
    protected Application app;
    protected ActivityController<MainActivity> main;
    protected ServiceController<AmbiAppService> serviceController;
    protected AmbiAppService service;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Launches the main screen and answers its start and bind requests for the service. */
    protected MainActivity startApp() {
        Intent intent = new Intent(app, AmbiAppService.class);
        serviceController = Robolectric.buildService(AmbiAppService.class, intent);
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AmbiAppService.class), service.binder);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(AmbiAppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        serviceController.create().startCommand(0, 1).bind();
        idle();
        return main.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDownHost() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        if (serviceController != null) {
            serviceController.destroy();
        }
        idle();
    }
}
