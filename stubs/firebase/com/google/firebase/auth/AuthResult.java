package com.google.firebase.auth;

/** Stands in for Firebase Authentication's AuthResult (see FirebaseAuth). */
public interface AuthResult {
    FirebaseUser getUser();
}
