// Library replacement for Firebase Remote Config: the settings of the config client.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    /**
     * Kept but not readable: this stub has no isDeveloperModeEnabled() getter, which the library
     * provides.
     */
    private final boolean myIsDeveloperModeEnabled;

    private FirebaseRemoteConfigSettings(Builder builder) {
        myIsDeveloperModeEnabled = builder.myIsDeveloperModeEnabled;
    }

    public static class Builder {
        private boolean myIsDeveloperModeEnabled;

        public Builder setDeveloperModeEnabled(boolean enabled) {
            myIsDeveloperModeEnabled = enabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
