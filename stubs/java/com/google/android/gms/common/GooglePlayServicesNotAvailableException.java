package com.google.android.gms.common;

/** Stand-in for Google Play services' exception: the services are missing on the device. */
public class GooglePlayServicesNotAvailableException extends Exception {
}
