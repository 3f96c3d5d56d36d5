// Stand-in for HockeySDK's CrashManagerListener.
package net.hockeyapp.android;

public abstract class CrashManagerListener {

    public boolean shouldAutoUploadCrashes() {
        return false;
    }
}
