/*
 * Single holder of the loaded impl and its descriptor, which DLLLoader sets through attach, and of
 * the ProviderExt the impl is given. invoke wraps each host call in a DLLTrack report. The report
 * carries the descriptor and whether the impl threw.
 */
package com.mivaria.operate.dll;

import android.app.Activity;
import android.content.res.Resources;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

import org.json.JSONObject;

/**
 * The loaded impl: the host's calls into it and its calls back to the host go through here.
 */
public class DLLImplApk {
    private static final DLLImplApk SINGLETON = new DLLImplApk();

    private final ProviderExt provider = new ProviderExt();
    private Descriptor descriptor;
    /**
     * Null until DLLLoader.load attaches an impl; it stays null if creating the impl failed.
     */
    private IOperate impl;

    public static DLLImplApk singleton() {
        return SINGLETON;
    }

    /**
     * Package-private, so only code in this package, such as DLLLoader, can set the impl.
     */
    void attach(Descriptor descriptor, IOperate impl) {
        this.descriptor = descriptor;
        this.impl = impl;
    }

    public IOperate getImpl() {
        return impl;
    }

    public ProviderExt getProvider() {
        return provider;
    }

    /**
     * The impl's resources; the built-in impl shares the host's.
     */
    public Resources getResources() {
        return AlContext.appContext().getResources();
    }

    /**
     * The package the impl's resources resolve under; the built-in impl's are the host's.
     */
    public String getImplPkgName() {
        return AlContext.appContext().getPackageName();
    }

    /**
     * Runs one of the impl's apis for the host, reporting the call.
     */
    public void invoke(Activity activity, String api, JSONObject args, IOperate.Callback callback) {
        // The track is made before the call, so a report is sent even when the impl throws.
        DLLTrack track = DLLTrack.invokeApi(api);
        AlResult<?> result = AlResult.OK;
        try {
            // If attach never ran, impl is null, and the NullPointerException is caught below and
            // reported as a failure.
            impl.invoke(activity, api, args, callback);
        } catch (RuntimeException e) {
            AlLog.e(e, "[DLL] invoke %s failed", api);
            // Failure is code 1 with the exception's text; a Throwable that is not a
            // RuntimeException escapes and is not reported.
            result = new AlResult<>(1, false, e.toString());
        }
        // The descriptor is read as it stands when the report is made.
        track.putDescriptor(new ProviderExt.DescriptorExt(descriptor)).report(result);
    }
}
