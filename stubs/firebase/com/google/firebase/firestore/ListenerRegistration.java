package com.google.firebase.firestore;

/** Stands in for Firestore's ListenerRegistration (see FirebaseFirestore). */
public interface ListenerRegistration {
    void remove();
}
