/*
 * Stand-in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore), which no registry serves.
 * A small working in-memory store, one per process, with no server behind it: documents by slash path, each a
 * map of fields. Tasks complete on the main thread; snapshot listeners are called there with what is there at
 * once, and again after each write that changes their result.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** Fields of each document by its path; sorted, so a collection's documents come in id order. */
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Runnable> watchers = new CopyOnWriteArrayList<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public DocumentReference document(String path) {
        return new DocumentReference(this, path);
    }

    /** A copy of the document's fields, or null when there is no document at the path. */
    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : copy(data);
    }

    /** The documents directly in the collection, in id order. */
    synchronized List<DocumentSnapshot> list(String collection) {
        List<DocumentSnapshot> result = new ArrayList<>();
        String prefix = collection + "/";
        for (Map.Entry<String, Map<String, Object>> document : documents.tailMap(prefix).entrySet()) {
            if (!document.getKey().startsWith(prefix)) {
                break;
            }
            String id = document.getKey().substring(prefix.length());
            if (id.indexOf('/') < 0) {
                result.add(new DocumentSnapshot(id, copy(document.getValue())));
            }
        }
        return result;
    }

    /** Stores a copy of the fields (a map, or an object's public fields) and tells the watchers. */
    synchronized void write(String path, Object data) {
        documents.put(path, copy(data));
        onMain(() -> {
            for (Runnable watcher : watchers) {
                watcher.run();
            }
        });
    }

    /** Sets each field, a dotted key naming a field inside maps; false when there is no document to update. */
    @SuppressWarnings("unchecked")
    synchronized boolean update(String path, Map<String, Object> fields) {
        Map<String, Object> data = read(path);
        if (data == null) {
            return false;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String[] names = field.getKey().split("\\.");
            Map<String, Object> map = data;
            for (int i = 0; i < names.length - 1; i++) {
                if (!(map.get(names[i]) instanceof Map)) {
                    map.put(names[i], new LinkedHashMap<String, Object>());
                }
                map = (Map<String, Object>) map.get(names[i]);
            }
            map.put(names[names.length - 1], normalize(field.getValue()));
        }
        write(path, data);
        return true;
    }

    /** Runs the watcher on the main thread now and after each write, until the registration is removed. */
    ListenerRegistration watch(Runnable watcher) {
        watchers.add(watcher);
        onMain(() -> {
            if (watchers.contains(watcher)) {
                watcher.run();
            }
        });
        return () -> watchers.remove(watcher);
    }

    static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A task that completes on the main thread with the result, or fails with the error. */
    static <T> Task<T> complete(T result, Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        onMain(() -> {
            if (error == null) {
                source.setResult(result);
            } else {
                source.setException(error);
            }
        });
        return source.getTask();
    }

    /** The value at a field path, its names separated by dots; null when a step is missing. */
    static Object valueAt(Map<String, Object> data, String fieldPath) {
        Object value = data;
        for (String name : fieldPath.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(name) : null;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copy(Object data) {
        return (Map<String, Object>) normalize(data);
    }

    /**
     * A value as the store keeps it, copied: whole numbers as Long, other numbers as Double, maps and lists copied,
     * and an object of the app's document classes as the map of its public fields.
     */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        } else if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(normalize(item));
            }
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    map.put(String.valueOf(entry.getKey()), normalize(entry.getValue()));
                }
            } else {
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        map.put(field.getName(), normalize(field.get(value)));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return map;
    }
}
