/*
 * Routes numbered bridge calls to a NativeAdPresenter created with the proxy: 1 shows it and 2
 * releases it.
 */
package com.veltatra.client.ads.internals.sdkbridge;

import android.app.Activity;

import com.veltatra.client.ads.internals.adviews.nativead.NativeAdPresenter;
import com.veltatra.client.ads.internals.utils.ProxyBase;
import com.veltatra.client.ads.internals.utils.AdLog;

import java.util.Map;

public class NativeAdProxy extends ProxyBase implements AdViewHandle {

    private NativeAdActions presenter = new NativeAdPresenter();

    @Override
    public Object dispatch(int funcId, ProxyBase.ProxyArgs args) {
        switch (funcId) {
            case 1:
                presenter.show((Activity) args.get(0), (Map) args.get(1));
                break;
            case 2:
                presenter.release();
                break;
            default:
                // Unknown ids are logged with a new Throwable so the log carries a stack trace;
                // every id returns null.
                AdLog.error(String.format("NativeAdProxy unknown funcId:%s",funcId ),new Throwable());
        }
        return null;
    }
}
