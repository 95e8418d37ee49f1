// Stand-in for Google Play services' Api (no Play services here): an API added to a client.
package com.google.android.gms.common.api;

public final class Api {
}
