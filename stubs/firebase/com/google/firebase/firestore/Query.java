package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/** Stands in for Firestore's Query (see FirebaseFirestore). */
public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final FirebaseFirestore firestore;
    final String path;
    private final List<Predicate<DocumentSnapshot>> filters = new ArrayList<>();
    private final List<Comparator<DocumentSnapshot>> orders = new ArrayList<>();
    private long limit = -1;

    Query(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    private Query with(java.util.function.Consumer<Query> change) {
        Query query = new Query(firestore, path);
        query.filters.addAll(filters);
        query.orders.addAll(orders);
        query.limit = limit;
        change.accept(query);
        return query;
    }

    public Query whereEqualTo(String field, Object value) {
        return with(q -> q.filters.add(doc -> {
            Object actual = doc.get(field);
            Integer compared = compare(actual, value);
            // A null value matches no document here, whereas Firestore's whereEqualTo with null
            // matches documents whose field holds null.
            return compared != null ? compared == 0 : actual != null && Objects.equals(actual, FirebaseFirestore.copy(value));
        }));
    }

    public Query whereLessThan(String field, Object value) {
        return with(q -> q.filters.add(doc -> {
            Integer compared = compare(doc.get(field), value);
            return compared != null && compared < 0;
        }));
    }

    /** A document without the field is left out, as in Firestore. */
    public Query orderBy(String field, Direction direction) {
        Comparator<DocumentSnapshot> byField = (a, b) -> {
            Integer compared = compare(a.get(field), b.get(field));
            // Values of different kinds compare as equal here, so their order falls back to the
            // id; Firestore instead sorts them by a fixed order of value types.
            return compared == null ? 0 : compared;
        };
        return with(q -> {
            q.filters.add(doc -> doc.get(field) != null);
            q.orders.add(direction == Direction.DESCENDING ? byField.reversed() : byField);
        });
    }

    public Query limit(long limit) {
        // Zero or a negative limit is accepted here, and a negative one means no limit, whereas
        // Firestore's limit throws on a value that isn't positive.
        return with(q -> q.limit = limit);
    }

    public Task<QuerySnapshot> get() {
        return firestore.run(() -> {
            List<DocumentSnapshot> documents = result();
            List<DocumentChange> changes = new ArrayList<>();
            for (DocumentSnapshot document : documents) {
                changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
            }
            return new QuerySnapshot(documents, changes);
        });
    }

    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges,
                                                    EventListener<QuerySnapshot> listener) {
        Listener registered = new Listener(listener);
        firestore.addListener(registered);
        return () -> {
            registered.active = false;
            firestore.removeListener(registered);
        };
    }

    /** Runs on the store's thread. */
    List<DocumentSnapshot> result() {
        List<DocumentSnapshot> documents = new ArrayList<>();
        for (DocumentSnapshot document : firestore.list(path)) {
            if (filters.stream().allMatch(filter -> filter.test(document))) {
                documents.add(document);
            }
        }
        Comparator<DocumentSnapshot> order = (a, b) -> 0;
        for (Comparator<DocumentSnapshot> next : orders) {
            order = order.thenComparing(next);
        }
        documents.sort(order.thenComparing(DocumentSnapshot::getId));
        return limit >= 0 && documents.size() > limit ? documents.subList(0, (int) limit) : documents;
    }

    /** Orders numbers, strings, Timestamps and booleans among their own kind; null for other pairs. */
    @SuppressWarnings("unchecked")
    private static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String && b instanceof String
                || a instanceof Timestamp && b instanceof Timestamp
                || a instanceof Boolean && b instanceof Boolean) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return null;
    }

    /** A snapshot listener: a first snapshot, then one after each write that changes the result. */
    class Listener {
        private final EventListener<QuerySnapshot> listener;
        private Map<String, DocumentSnapshot> previous = null;
        volatile boolean active = true;

        Listener(EventListener<QuerySnapshot> listener) {
            this.listener = listener;
        }

        /** Runs on the store's thread. */
        void check() {
            List<DocumentSnapshot> documents = result();
            Map<String, DocumentSnapshot> current = new HashMap<>();
            List<DocumentChange> changes = new ArrayList<>();
            for (DocumentSnapshot document : documents) {
                current.put(document.getId(), document);
                DocumentSnapshot before = previous == null ? null : previous.get(document.getId());
                if (before == null) {
                    changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
                } else if (!before.getData().equals(document.getData())) {
                    changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, document));
                }
            }
            if (previous != null) {
                for (DocumentSnapshot before : previous.values()) {
                    if (!current.containsKey(before.getId())) {
                        changes.add(new DocumentChange(DocumentChange.Type.REMOVED, before));
                    }
                }
            }
            boolean first = previous == null;
            previous = current;
            if (first || !changes.isEmpty()) {
                QuerySnapshot snapshot = new QuerySnapshot(documents, changes);
                firestore.post(() -> {
                    if (active) {
                        listener.onEvent(snapshot, null);
                    }
                });
            }
        }
    }
}
