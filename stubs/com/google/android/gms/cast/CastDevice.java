// Stand-in for Google Play services' com.google.android.gms.cast.CastDevice (the Cast library is not part of this
// build). The receiver device of a stand-in session; the app reads nothing from it.
package com.google.android.gms.cast;

public final class CastDevice {
}
