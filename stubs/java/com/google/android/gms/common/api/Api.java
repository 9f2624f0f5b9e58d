/* Stand-in for a Play services API handle, as passed to GoogleApiClient.Builder.addApi. */
package com.google.android.gms.common.api;

public final class Api {
}
