// Stand-in for Google Play services: a connection result, never produced here, see README.
package com.google.android.gms.common;

/**
 * Empty in this stub; the Play services class carries an error code.
 */
public class ConnectionResult {
}
