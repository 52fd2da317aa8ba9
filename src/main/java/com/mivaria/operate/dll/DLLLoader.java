/*
 * Creates the impl named by Descriptor.create through reflection, attaches it to DLLImplApk, and
 * reports success or the error through DLLTrack. rootDir only builds a path from the options.
 */
package com.mivaria.operate.dll;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

/**
 * Loads the impl: here the built-in version, whose classes are compiled in.
 */
public class DLLLoader {

    /**
     * The dynamic library's root directory.
     */
    public static String rootDir() {
        return AlContext.options().mainDir() + "/dll";
    }

    /**
     * Creates the object that the built-in descriptor names, hands it to DLLImplApk and reports
     * the outcome.
     */
    public static void load() {
        Descriptor descriptor = Descriptor.create();
        // The track records the short implClass, while the reflection uses getImplFullClass.
        DLLTrack track = DLLTrack.createObject(descriptor.implClass);
        AlResult<?> result;
        try {
            // The class needs a no-arg constructor and must implement IOperate; otherwise a
            // ReflectiveOperationException or ClassCastException is caught below.
            IOperate impl = (IOperate) Class.forName(descriptor.getImplFullClass()).getDeclaredConstructor().newInstance();
            DLLImplApk.singleton().attach(descriptor, impl);
            result = AlResult.OK;
        } catch (ReflectiveOperationException | ClassCastException e) {
            // After a failure DLLImplApk keeps no impl; the error goes only to the log and the
            // report.
            AlLog.e(e, "[DLL] create %s failed", descriptor.getImplFullClass());
            result = new AlResult<>(1, false, e.toString());
        }
        track.putDescriptor(new ProviderExt.DescriptorExt(descriptor)).report(result);
    }
}
