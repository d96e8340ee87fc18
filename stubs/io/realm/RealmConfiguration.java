// Stands in for Realm Java's native engine (io.realm), which cannot load on a desktop JVM: a plain
// in-memory store with only the members the SDK calls.
package io.realm;

import io.realm.annotations.RealmModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Names a store (one per name for the life of the process) and its schema version, migration and model classes. */
public class RealmConfiguration {
    final String name;
    final long schemaVersion;
    final RealmMigration migration;
    final List<Class<?>> modelClasses;

    private RealmConfiguration(Builder builder) {
        name = builder.name;
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
        modelClasses = builder.modelClasses;
    }

    /**
     * No Realm.init call is needed before a Builder is made here; Realm Java's Builder throws
     * IllegalStateException when Realm.init has not been called.
     */
    public static class Builder {
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;
        private final List<Class<?>> modelClasses = new ArrayList<>();

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            // A negative version is kept as given here; Realm Java throws IllegalArgumentException
            // for a schema version below 0.
            this.schemaVersion = schemaVersion;
            return this;
        }

        /** The in-memory store takes writes on any thread. */
        public Builder allowWritesOnUiThread(boolean allowWritesOnUiThread) {
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            final List<Object> modules = new ArrayList<>(Arrays.asList(additionalModules));
            modules.add(0, baseModule);
            for (Object module : modules) {
                final RealmModule annotation = module.getClass().getAnnotation(RealmModule.class);
                if (annotation == null) {
                    throw new IllegalArgumentException(module.getClass() + " is not a @RealmModule");
                }
                modelClasses.addAll(Arrays.asList(annotation.classes()));
            }
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
