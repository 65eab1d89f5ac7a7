/*
 * Binder that gives a bound client direct access to the AmbiAppService instance it wraps.
 */
package app.mivavex.service;

import android.os.Binder;

import com.zallaria.androidambiapp.common.AmbiAppService;

public final class ServiceBinder extends Binder {
    public final AmbiAppService service;

    public ServiceBinder(AmbiAppService service) {
        this.service = service;
    }
}
