// Stands in for the Play services app's client telemetry service (IClientTelemetryService): a binder that
// keeps every TelemetryData it is sent.
package com.google.android.gms.common.internal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ClientTelemetryService extends Binder {
    private static final ClientTelemetryService INSTANCE = new ClientTelemetryService();
    public static final List<TelemetryData> received = new CopyOnWriteArrayList<>();

    // The service that the start action reaches, or null.
    public static IBinder bind(String action) {
        return "com.google.android.gms.common.telemetry.service.START".equals(action) ? INSTANCE : null;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags);
        data.enforceInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        received.add(TelemetryData.CREATOR.createFromParcel(data));
        return true;
    }
}
