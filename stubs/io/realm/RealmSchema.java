// Stands in for Realm Java's native engine (io.realm), which cannot load on a desktop JVM: a plain
// in-memory store with only the members the SDK calls.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

/** A plain description of the classes a store holds, by class name. */
public class RealmSchema {
    private final Map<String, RealmObjectSchema> classes = new LinkedHashMap<>();

    public boolean contains(String className) {
        return classes.containsKey(className);
    }

    /** Null when the schema has no such class. */
    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    public RealmObjectSchema createWithPrimaryKeyField(String className, String primaryKeyFieldName, Class<?> fieldType) {
        if (contains(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        // Any field type is taken as the primary key here; Realm Java throws
        // IllegalArgumentException for a type it cannot use as one.
        final RealmObjectSchema objectSchema = create(className).addField(primaryKeyFieldName, fieldType);
        objectSchema.primaryKey = primaryKeyFieldName;
        return objectSchema;
    }

    RealmObjectSchema create(String className) {
        final RealmObjectSchema objectSchema = new RealmObjectSchema(className);
        classes.put(className, objectSchema);
        return objectSchema;
    }
}
