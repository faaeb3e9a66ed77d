// Stands in for Play services' ClientSettings (com.google.android.gms.common.internal).
package com.google.android.gms.common.internal;

public class ClientSettings {
}
