/*
 * Wraps a ServiceLifecycle so its callbacks can be reached either directly or through numbered
 * dispatch calls, each of which forwards to the wrapped object.
 */
package com.veltatra.client.ads.internals.sdkbridge;

import android.content.Intent;
import android.os.IBinder;

import com.veltatra.client.ads.internals.utils.ProxyBase;
import com.veltatra.client.ads.internals.utils.AdLog;

public class ServiceProxy extends ProxyBase implements ServiceLifecycle {

    private final ServiceLifecycle lifecycle;

    /**
     * Package-private, so only code in this package can wrap a lifecycle.
     */
    ServiceProxy(ServiceLifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return lifecycle.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return lifecycle.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        lifecycle.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return lifecycle.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        lifecycle.onCreate();
    }

    @Override
    public void onDestroy() {
        lifecycle.onDestroy();
    }

    /**
     * Arguments arrive untyped and are cast by position. The binder from onBind is dropped, so
     * case 1 returns null.
     */
    @Override
    public Object dispatch(int funcId, ProxyBase.ProxyArgs args) {
        switch (funcId) {
            case 1: // onBind
                onBind((Intent) args.get(0));
                break;
            case 2: // onUnbind, the result is not passed on
                onUnbind((Intent) args.get(0));
                return false;
            case 3: // onRebind
                onRebind((Intent) args.get(0));
                break;
            case 4: // onStartCommand
                // Arguments 1 and 2 must be Integers, since a null would fail on unboxing. This is
                // the only case that passes the delegate's result back.
                return onStartCommand((Intent) args.get(0), (Integer) args.get(1), (Integer) args.get(2));
            case 5: // onCreate
                onCreate();
                break;
            case 6: // onDestroy
                onDestroy();
                break;
            default:
                // Unknown ids are only logged and return null.
                AdLog.error("unknown funcId:" + funcId);
        }
        return null;
    }
}
