/* Stand-in for Google Play services' ConnectionResult: the app only names it as a parameter type. */
package com.google.android.gms.common;

public class ConnectionResult {
}
