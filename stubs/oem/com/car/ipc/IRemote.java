/*
 * Stand-in for the head unit's OEM remote interface (com.car.ipc.IRemote), which the app loads
 * from the OEM packages' APKs. Only what the app calls; HeadUnit implements it. Test class path
 * only: on a device the OEM's own class is found instead.
 */
package com.car.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

public interface IRemote extends IInterface {
    String DESCRIPTOR = "com.car.ipc.IRemote";

    /** The key's {id, value}, or null when the key holds no value here. */
    Bundle get(String key, Bundle args);

    void cmd(String key, Bundle args);

    void register(String[] keys, ICallback callback, boolean notify);

    abstract class Stub extends Binder implements IRemote {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemote asInterface(IBinder binder) {
            return binder == null ? null : (IRemote) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
