/*
 * Only stores the flag, which toString shows in the logged initialize call.
 */
package com.crittercism.app;

/** Stand-in for the Crittercism crash reporter's settings. */
public class CrittercismConfig {
    private boolean mVersionCodeInVersionString;

    public void setVersionCodeToBeIncludedInVersionString(boolean include) {
        mVersionCodeInVersionString = include;
    }

    @Override
    public String toString() {
        return "{versionCodeInVersionString=" + mVersionCodeInVersionString + "}";
    }
}
