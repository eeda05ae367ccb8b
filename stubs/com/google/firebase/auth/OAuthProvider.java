/*
 * Stand-in for Firebase Authentication's OAuth provider (see FirebaseAuth).
 */
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.List;

public class OAuthProvider {

    final String providerId;

    final List<String> scopes;

    private OAuthProvider(String providerId, List<String> scopes) {
        this.providerId = providerId;
        this.scopes = scopes;
    }

    public static Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    public static class Builder {

        private final String providerId;

        private List<String> scopes = new ArrayList<>();

        Builder(String providerId) {
            this.providerId = providerId;
        }

        public Builder setScopes(List<String> scopes) {
            this.scopes = scopes;

            return this;
        }

        /**
         * Builds the provider.
         */
        public OAuthProvider build() {
            return new OAuthProvider(providerId, scopes);
        }
    }
}
