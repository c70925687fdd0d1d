/*
 * STAND-IN: the advertising id service of Google Play services is a device service. This plain
 * Binder answers its two transactions for a test that registers it for the service's bind intent.
 */
package stubs;

import android.os.Binder;
import android.os.Parcel;

/**
 * Transaction 1: the advertising id; transaction 2: whether ad tracking is limited.
 */
public class AdvertisingIdServiceStub extends Binder {

    public final String id;
    public final boolean limitAdTracking;

    public AdvertisingIdServiceStub(String id, boolean limitAdTracking) {
        this.id = id;
        this.limitAdTracking = limitAdTracking;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        if (code == 1) {
            reply.writeNoException();
            reply.writeString(id);
            return true;
        }
        if (code == 2) {
            reply.writeNoException();
            reply.writeInt(limitAdTracking ? 1 : 0);
            return true;
        }
        return false;
    }
}
