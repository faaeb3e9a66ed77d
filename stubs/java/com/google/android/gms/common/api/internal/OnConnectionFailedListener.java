// Stands in for Play services' OnConnectionFailedListener (com.google.android.gms.common.api.internal).
package com.google.android.gms.common.api.internal;

public interface OnConnectionFailedListener {
}
