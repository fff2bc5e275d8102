// Stand-in for the Microsoft quick-auth sign-in library (not the real library).
package com.microsoft.quickauth.signin;

/**
 * Names the raw JSON resource that holds the sign-in configuration.
 */
public class MSQASignInOptions {
    private final int configResourceId;

    private MSQASignInOptions(int configResourceId) {
        this.configResourceId = configResourceId;
    }

    int getConfigResourceId() {
        return configResourceId;
    }

    public static class Builder {
        private int configResourceId;

        public Builder setConfigResourceId(int configResourceId) {
            this.configResourceId = configResourceId;
            return this;
        }

        public MSQASignInOptions build() {
            return new MSQASignInOptions(configResourceId);
        }
    }
}
