package com.cymeza.activitycallbacks;

/**
 * Receives the result of a runtime permission request, registered under its request code with
 * CustomCymezaNativeActivity.addPermissionRequestCallback.
 */
public interface RequestPermissionCallback
{
	void Call(String[] permissions, int[] grantResults);
}
