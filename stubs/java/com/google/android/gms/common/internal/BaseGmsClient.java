// Stands in for Play services' BaseGmsClient (com.google.android.gms.common.internal): the client of a Play
// services service, which it reaches through the service's start action.
package com.google.android.gms.common.internal;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.service.ClientTelemetryService;

public abstract class BaseGmsClient {
    private IInterface service;

    protected abstract Bundle getGetServiceRequestExtraArgs();

    protected abstract IInterface createServiceInterface(IBinder binder);

    public abstract Feature[] getApiFeatures();

    protected abstract String getServiceDescriptor();

    protected abstract String getStartServiceAction();

    protected abstract boolean I();

    public abstract int getMinApkVersion();

    // The service interface, bound on first use.
    public final IInterface getService() {
        if (service == null) service = createServiceInterface(ClientTelemetryService.bind(getStartServiceAction()));
        return service;
    }
}
