package com.google.firebase.firestore;

/** Stands in for Firestore's CollectionReference (see FirebaseFirestore). */
public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, path + "/" + documentPath);
    }
}
