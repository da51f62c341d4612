package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/** Stands in for Firestore's DocumentReference (see FirebaseFirestore). */
public class DocumentReference {
    private final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return firestore.run(() -> firestore.read(path));
    }

    public Task<Void> set(Map<String, Object> data) {
        return firestore.run(() -> {
            firestore.write(path, data);
            return null;
        });
    }

    public Task<Void> update(Map<String, Object> data) {
        return firestore.run(() -> {
            firestore.write(path, merged(firestore.read(path), data));
            return null;
        });
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return update(fields(field, value, moreFieldsAndValues));
    }

    public Task<Void> delete() {
        return firestore.run(() -> {
            firestore.delete(path);
            return null;
        });
    }

    /** The document's data with the updates applied; an update needs an existing document. */
    static Map<String, Object> merged(DocumentSnapshot current, Map<String, Object> updates)
            throws FirebaseFirestoreException {
        if (!current.exists()) {
            throw new FirebaseFirestoreException("No document to update: " + current.path,
                    FirebaseFirestoreException.Code.NOT_FOUND);
        }
        Map<String, Object> data = current.getData();
        // Keys are put in as top-level fields, so a dotted key stays one literal field here,
        // whereas Firestore's update reads dots as a path into nested maps.
        data.putAll(updates);
        return data;
    }

    static Map<String, Object> fields(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        // An unpaired trailing argument is dropped here; Firestore's update throws when fields and
        // values don't pair up.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return data;
    }
}
