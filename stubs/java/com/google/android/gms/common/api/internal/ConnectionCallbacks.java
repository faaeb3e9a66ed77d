// Stands in for Play services' ConnectionCallbacks (com.google.android.gms.common.api.internal).
package com.google.android.gms.common.api.internal;

public interface ConnectionCallbacks {
}
