/*
 * Stand-in for com.google.firebase.firestore.Query (firebase-firestore), which no registry serves.
 * Part of the in-memory store (see FirebaseFirestore): the documents of a collection that are equal on each
 * filter (field paths may be dotted), sorted by the order field; snapshot listeners get the changes.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    public enum Direction {
        ASCENDING, DESCENDING
    }

    final FirebaseFirestore store;
    final String path;
    private final List<Object[]> filters;
    private final String orderField;
    private final Direction direction;

    Query(FirebaseFirestore store, String path) {
        this(store, path, new ArrayList<>(), null, null);
    }

    private Query(FirebaseFirestore store, String path, List<Object[]> filters, String orderField, Direction direction) {
        this.store = store;
        this.path = path;
        this.filters = filters;
        this.orderField = orderField;
        this.direction = direction;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, FirebaseFirestore.normalize(value)});
        return new Query(store, path, more, orderField, direction);
    }

    public Query orderBy(String field, Direction direction) {
        return new Query(store, path, filters, field, direction);
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> documents = run();
        return FirebaseFirestore.complete(new QuerySnapshot(documents, changes(new LinkedHashMap<>(), documents)), null);
    }

    /** Called with the result as it is, all ADDED, then each time a write changes it, with those changes. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Map<String, DocumentSnapshot> shown = new LinkedHashMap<>();
        boolean[] first = {true};
        return store.watch(() -> {
            List<DocumentSnapshot> documents = run();
            List<DocumentChange> changes = changes(shown, documents);
            if (first[0] || !changes.isEmpty()) {
                first[0] = false;
                listener.onEvent(new QuerySnapshot(documents, changes), null);
            }
        });
    }

    /** As Firestore: a document without the order field is left out; equal values keep id order. */
    private List<DocumentSnapshot> run() {
        List<DocumentSnapshot> result = new ArrayList<>();
        for (DocumentSnapshot document : store.list(path)) {
            boolean match = orderField == null || document.get(orderField) != null;
            for (Object[] filter : filters) {
                match &= Objects.equals(filter[1], document.get((String) filter[0]));
            }
            if (match) {
                result.add(document);
            }
        }
        if (orderField != null) {
            Comparator<DocumentSnapshot> byField = (a, b) -> compare(a.get(orderField), b.get(orderField));
            Collections.sort(result, direction == Direction.DESCENDING ? byField.reversed() : byField);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.getClass() == b.getClass() && a instanceof Comparable ? ((Comparable<Object>) a).compareTo(b)
                : a.getClass().getName().compareTo(b.getClass().getName());
    }

    /**
     * The changes from the documents last shown to these, in query order, the removed ones after; the shown
     * documents become these.
     */
    private static List<DocumentChange> changes(Map<String, DocumentSnapshot> shown, List<DocumentSnapshot> documents) {
        List<DocumentChange> changes = new ArrayList<>();
        Map<String, DocumentSnapshot> now = new LinkedHashMap<>();
        for (DocumentSnapshot document : documents) {
            DocumentSnapshot before = shown.remove(document.getId());
            if (before == null) {
                changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
            } else if (!before.data.equals(document.data)) {
                changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, document));
            }
            now.put(document.getId(), document);
        }
        for (DocumentSnapshot removed : shown.values()) {
            changes.add(new DocumentChange(DocumentChange.Type.REMOVED, removed));
        }
        shown.clear();
        shown.putAll(now);
        return changes;
    }
}
