// Stand-in for the Facebook SDK's CallbackManager: the login stand-in reports without an activity result, so
// onActivityResult has nothing to handle.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false here, while the SDK returns true for results it handles.
                    return false;
                }
            };
        }
    }
}
