package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

/** Stands in for Firestore's DocumentSnapshot (see FirebaseFirestore): a copy, later writes don't change it. */
public class DocumentSnapshot {
    final String path;
    private final Map<String, Object> data;

    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = FirebaseFirestore.copy(data);
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Map<String, Object> getData() {
        return FirebaseFirestore.copy(data);
    }

    public boolean contains(String field) {
        return data != null && data.containsKey(field);
    }

    public Object get(String field) {
        // A dotted name is looked up here as one literal key, not as a nested path as in
        // Firestore.
        return data == null ? null : FirebaseFirestore.copy(data.get(field));
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Long getLong(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.longValue();
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    public Timestamp getTimestamp(String field) {
        return (Timestamp) get(field);
    }
}
