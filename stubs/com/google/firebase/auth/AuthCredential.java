/*
 * Stand-in for Firebase Authentication's credential (see FirebaseAuth).
 */
package com.google.firebase.auth;

public class AuthCredential {

    final String providerId;

    final String secret;

    AuthCredential(String providerId, String secret) {
        this.providerId = providerId;
        this.secret = secret;
    }
}
