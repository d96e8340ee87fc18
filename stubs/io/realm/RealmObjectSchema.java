// Stands in for Realm Java's native engine (io.realm), which cannot load on a desktop JVM: a plain
// in-memory store with only the members the SDK calls.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

/** A plain description of one stored class: its fields' types and which of them may hold null. */
public class RealmObjectSchema {
    private final String className;
    /** Field name -> type name. */
    private final Map<String, String> fields = new LinkedHashMap<>();
    /** Field name -> may hold null. */
    private final Map<String, Boolean> nullable = new LinkedHashMap<>();
    String primaryKey;

    RealmObjectSchema(String className) {
        this.className = className;
    }

    /** Primitive fields are required; boxed and String fields start nullable. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        // This stub takes any class and records its simple name, with no check on the field name.
        // Realm Java throws IllegalArgumentException for a field type it does not support, and for
        // a field name that is empty, holds a '.' or is too long.
        return describe(fieldName, fieldType.getSimpleName(), !fieldType.isPrimitive());
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        return describe(fieldName, objectSchema.className, true);
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return describe(fieldName, "RealmList<" + objectSchema.className + ">", false);
    }

    public RealmObjectSchema addRealmDictionaryField(String fieldName, Class<?> valueType) {
        return describe(fieldName, "RealmDictionary<" + valueType.getSimpleName() + ">", !valueType.isPrimitive());
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public boolean isNullable(String fieldName) {
        return nullable.get(field(fieldName));
    }

    public RealmObjectSchema setNullable(String fieldName, boolean isNullable) {
        nullable.put(field(fieldName), isNullable);
        return this;
    }

    RealmObjectSchema describe(String fieldName, String typeName, boolean isNullable) {
        if (hasField(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        fields.put(fieldName, typeName);
        nullable.put(fieldName, isNullable);
        return this;
    }

    private String field(String fieldName) {
        if (!hasField(fieldName)) {
            throw new IllegalArgumentException("Field name doesn't exist on object '" + className + "': " + fieldName);
        }
        return fieldName;
    }

    @Override
    public String toString() {
        final StringBuilder text = new StringBuilder(className).append(" {");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            text.append(' ').append(field.getKey()).append(": ").append(field.getValue())
                    .append(field.getKey().equals(primaryKey) ? " (primary key)" : "")
                    .append(nullable.get(field.getKey()) ? "?" : "").append(';');
        }
        return text.append(" }").toString();
    }
}
