package com.google.firebase.firestore;

/** Stands in for Firestore's MetadataChanges (see FirebaseFirestore): metadata never changes here. */
public enum MetadataChanges {
    EXCLUDE,
    INCLUDE
}
