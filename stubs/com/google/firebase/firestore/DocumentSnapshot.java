/*
 * Stand-in for com.google.firebase.firestore.DocumentSnapshot (firebase-firestore), which no registry serves.
 * Part of the in-memory store (see FirebaseFirestore): a document's fields as they were read.
 */
package com.google.firebase.firestore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    /** Null when there is no document. */
    final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    /** The field's value; a dotted path names a field inside maps. */
    public Object get(String field) {
        return data == null ? null : FirebaseFirestore.valueAt(data, field);
    }

    /** A new object of the class with each public field that the document has filled in; null with no document. */
    public <T> T toObject(Class<T> valueType) {
        if (data == null) {
            return null;
        }
        try {
            T object = valueType.getConstructor().newInstance();
            for (Field field : valueType.getFields()) {
                Object value = FirebaseFirestore.normalize(data.get(field.getName()));
                if (Modifier.isStatic(field.getModifiers()) || value == null) {
                    continue;
                }
                Class<?> type = field.getType();
                if (type == int.class || type == Integer.class) {
                    value = ((Number) value).intValue();
                }
                field.set(object, value);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not make a " + valueType.getName() + " of document " + id, e);
        }
    }
}
