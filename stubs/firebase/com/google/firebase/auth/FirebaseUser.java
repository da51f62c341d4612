package com.google.firebase.auth;

/** Stands in for Firebase Authentication's FirebaseUser (see FirebaseAuth). */
public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
