package com.google.firebase.firestore;

/** Stands in for Firestore's SnapshotMetadata (see FirebaseFirestore): every snapshot is the server's. */
public class SnapshotMetadata {

    public boolean isFromCache() {
        return false;
    }

    public boolean hasPendingWrites() {
        return false;
    }
}
