/*
 * Builds one request parcel for the telemetry service: the interface descriptor first, then the
 * TelemetryData fields, sent as the first call code. The parcel is recycled whether the call
 * succeeds or fails, and a RemoteException from the binder is rethrown unchecked as
 * IllegalStateException.
 */
package telemetry;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

/** Client side of the telemetry service's binder: each call is one one-way transaction. */
public class TelemetryServiceProxy implements IInterface {
    private final IBinder remote;

    public TelemetryServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public void logTelemetry(TelemetryData telemetryData) {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.google.android.gms.common.internal.service.IClientTelemetryService");
            telemetryData.writeToParcel(data, 0);
            // FLAG_ONEWAY returns without waiting for the service, so no reply parcel is passed.
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            data.recycle();
        }
    }
}
