/*
 * Persists a small key/value map to one text file in the app's files directory so several
 * processes can share it, and keeps a working copy in memory. Each entry is a line key:TYPE:value,
 * or key:NULL for a null. Puts only change the in-memory cache and set a dirty flag. commit then
 * reloads the file, lays the cache over it so in-memory values win, and rewrites the whole file.
 * Gets read the file only when the key is not cached yet, and remove reloads, deletes and writes
 * at once.
 */
package ai.cyrifen.sdk.core;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MultiProcessStorage {
    private static final String LOG_TAG = "a1";

    /**
     * Raw map from key to StoredValue; mergeFromFile replaces it with a new map each time it runs.
     */
    private HashMap cache = new HashMap();
    /**
     * Set by every put and cleared by commit; remove does not touch it.
     */
    private boolean dirty;
    private File file;
    /**
     * The constant names are written to the file as the second field, so renaming one makes
     * existing lines of that type unreadable.
     */
    private enum DataType { NULL, BOOLEAN, INTEGER, LONG, FLOAT, DOUBLE, STRING }

    private MultiProcessStorage(Context context, String storageName) {
        // The path is filesDir/storageName; the file itself is created on first write, not here.
        file = new File(context.getFilesDir() + File.separator + storageName);
    }

    // open() is equivalent to openNamed("cyrifen_multi_process_storage")
    public static MultiProcessStorage open(Context context) {
        CyrifenLogger.init(context);
        return MultiProcessStorage.openNamed(context, "cyrifen_multi_process_storage");
    }

    public static MultiProcessStorage openNamed(Context context, String storageName) {
        // An empty name gives null instead of an instance, a null name throws NullPointerException
        // here, and a name with a colon throws IllegalArgumentException.
        if (storageName.isEmpty()) {
            return null;
        }
        if (storageName.contains(":")) {
            throw new IllegalArgumentException("Storage name may not contain colons (:).");
        } else {
            return new MultiProcessStorage(context, storageName);
        }
    }

    private synchronized HashMap loadFromFile() {
        try {
            // A missing file raises FileNotFoundException, which is an IOException, so the result
            // is null; mergeFromFile treats that as an empty map.
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            HashMap<String, StoredValue> decodedItems = new HashMap<>();

            while ((line = reader.readLine()) != null) {
                Pair<String, StoredValue> kv = parseLine(line);
                if (kv != null) {
                    // If a key appears on several lines, the last line wins.
                    decodedItems.put(kv.first, kv.second);
                }
            }
            reader.close();

            return decodedItems;

        } catch (final IOException e) {
            CyrifenLogger.log("ERROR", "Could not read MultiProcessStorage: " + e.getMessage());
            return null;
        }
    }

    private Pair<String, StoredValue> parseLine(String line) {
        // Limit 3 keeps later colons inside the value, so "note:STRING:a:b" yields note, STRING
        // and a:b. A trailing empty field is kept, so "k:STRING:" stores the empty string.
        String[] parts = line.split(":", 3);
        if ((parts.length < 2) || (parts.length > 3) || (parts[0].length() <= 0) || (parts[1].length() <= 0)) {
            return null;
        }

        // Any two-field line becomes a NULL entry, whatever its second field says.
        if (parts.length == 2) {
            return new Pair<>(parts[0], StoredValue.ofNull());
        }

        DataType type;
        try {
            // An unknown type name drops the line.
            type = DataType.valueOf(parts[1]);
        } catch (final IllegalArgumentException e) {
            Log.e(LOG_TAG, "Illegal data type '" + parts[1] + "': " + e.getMessage());
            return null;
        }

        StoredValue value = null;

        try {
            // A number that fails to parse throws, is logged with the file dump, and leaves value
            // null, so the line is dropped. Boolean.valueOf never throws and reads anything other
            // than "true" (in any case) as false.
            switch (type) {
                case BOOLEAN:
                    value = StoredValue.ofBoolean(type, Boolean.valueOf(parts[2]));
                    break;
                case INTEGER:
                    value = StoredValue.ofInt(type, Integer.valueOf(parts[2]));
                    break;
                case LONG:
                    value = StoredValue.ofLong(type, Long.valueOf(parts[2]));
                    break;
                case FLOAT:
                    value = StoredValue.ofFloat(type, Float.valueOf(parts[2]));
                    break;
                case DOUBLE:
                    value = StoredValue.ofDouble(type, Double.valueOf(parts[2]));
                    break;
                case STRING:
                    value = StoredValue.ofString(type, parts[2]);
                    break;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            e.printStackTrace();
            Log.v(LOG_TAG, dumpFile());
        }

        if (null == value) {
            return null;
        }

        return new Pair<>(parts[0], value);
    }

    // Inserts entries from the file which are not contained in the in-memory cache
    private void mergeFromFile() {
        // Starts from the file's entries and copies every cached entry over them. For a key in
        // both, the in-memory value wins; keys only in the file, such as those written by another
        // process, are kept.
        HashMap<String, StoredValue> singleProcessCache = loadFromFile();
        if (singleProcessCache == null) {
            singleProcessCache = new HashMap<>();
        }

        for (String key: (Set<String>) cache.keySet()) {
            singleProcessCache.put(key, (StoredValue) cache.get(key));
        }

        cache = singleProcessCache;
    }

    private synchronized boolean writeToFile(HashMap cacheToStore) {
        try {
            // FileWriter truncates the file, so each write replaces the whole contents.
            file.createNewFile();
            FileWriter writer = new FileWriter(file);
            try (final BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
                bufferedWriter.write(serialize(cacheToStore));
                bufferedWriter.flush();
            }
        } catch (final IOException e) {
            CyrifenLogger.log("ERROR", "Could not store MultiProcessStorage: " + e.getMessage());
            return false;
        }
        return true;
    }

    private String serialize(HashMap cacheToStore) {
        // A null or empty map writes an empty file.
        if ((null == cacheToStore) || cacheToStore.isEmpty()) {
            return "";
        }

        List<String> encodedItems = new ArrayList<>();
        for (String key: (Set<String>) cacheToStore.keySet()) {
            StoredValue value = (StoredValue) cacheToStore.get(key);
            if (value == null) {
                continue;
            }
            // For example, INTEGER 5 under count becomes "count:INTEGER:5" and a null under k
            // becomes "k:NULL"; the value is written through its toString.
            encodedItems.add(key + ":" + value.type.name() + (value.type == DataType.NULL ? "" : (":" + value.getValue())));
        }
        // Lines are separated by newlines, with no newline after the last one.
        return join(encodedItems, "\n");
    }

    private String join(List<String> stringList, String delimiter) {
        if ((null == stringList) || stringList.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder(stringList.get(0));
        for (int i = 1; i < stringList.size(); i++) {
            builder.append(delimiter).append(stringList.get(i));
        }
        return builder.toString();
    }

    /**
     * Joins all lines with " | " after a leading space so they fit in one log message; returns
     * null if the file cannot be read.
     */
    public String dumpFile() {
        StringBuilder contents = new StringBuilder();
        String line;

        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));

            while ((line = reader.readLine()) != null) {
                contents.append(line).append(" | ");
            }
            reader.close();
        } catch (IOException e) {
            return null;
        }
        if (contents == null) {
            return " ";
        } else {
            return " " + contents.toString();
        }
    }

    public void commit() {
        // Nothing is written unless a put happened since the last commit.
        if (!dirty) {
            return;
        }

        // Merging before writing keeps entries that other processes wrote since this instance last
        // read the file.
        mergeFromFile();
        writeToFile(cache);
        dirty = false;
    }

    public MultiProcessStorage remove(String key) {
        // This writes at once, without commit, and any pending puts already in the cache are
        // written along with it.
        mergeFromFile();
        cache.remove(key);
        writeToFile(cache);
        return this;
    }

    public MultiProcessStorage putInt(String key, int value) {
        StoredValue entry = StoredValue.ofInt(DataType.INTEGER, value);
        if (entry == null) {
            return this;
        }
        dirty = true;
        cache.put(key, entry);
        return this;
    }

    public MultiProcessStorage putString(String key, String value) {
        // A null value is stored as a NULL entry, which getString reads back as null.
        StoredValue entry = value == null ? StoredValue.ofNull() : StoredValue.ofString(DataType.STRING, value);
        if (entry == null) {
            return this;
        }
        dirty = true;
        cache.put(key, entry);
        return this;
    }

    public int getInt(String key, int defaultValue) {
        StoredValue entry;
        // The file is read only when the key is missing from the cache. A key already cached is
        // never refreshed, so later changes to it by another process are not seen here.
        if ((cache == null) || !cache.containsKey(key)) {
            mergeFromFile();
        }

        if ((null == cache) || !cache.containsKey(key)) {
            return defaultValue;
        }

        entry = (StoredValue) cache.get(key);
        // An entry of any other type, including NULL, yields the default.
        if ((null == entry) || (entry.type != DataType.INTEGER)) {
            return defaultValue;
        }

        return (int) entry.getValue();
    }

    public String getString(String key, String defaultValue) {
        StoredValue entry;
        if ((cache == null) || !cache.containsKey(key)) {
            mergeFromFile();
        }

        if ((null == cache) || !cache.containsKey(key)) {
            return defaultValue;
        }

        entry = (StoredValue) cache.get(key);
        if (null == entry) {
            return defaultValue;
        } else if (entry.type == DataType.NULL) {
            return null;
        } else if (entry.type != DataType.STRING) {
            return defaultValue;
        } else {
            return (String) entry.getValue();
        }
    }

    /**
     * Pairs a DataType with its boxed value; each typed factory returns null when given a type
     * other than its own.
     */
    private static class StoredValue {
        private DataType type;
        private Object value;

        private StoredValue(DataType type, Object value) {
            this.type = type;
            this.value = value;
        }

        static StoredValue ofNull() {
            return new StoredValue(DataType.NULL, null);
        }

        static StoredValue ofBoolean(DataType type, boolean value) {
            if (type != DataType.BOOLEAN) {
                return null;
            } else {
                return new StoredValue(type, value);
            }
        }

        static StoredValue ofInt(DataType type, int value) {
            if (type != DataType.INTEGER) {
                return null;
            } else {
                return new StoredValue(type, value);
            }
        }

        static StoredValue ofLong(DataType type, long value) {
            if (type != DataType.LONG) {
                return null;
            } else {
                return new StoredValue(type, value);
            }
        }

        static StoredValue ofFloat(DataType type, float value) {
            if (type != DataType.FLOAT) {
                return null;
            } else {
                return new StoredValue(type, value);
            }
        }

        static StoredValue ofDouble(DataType type, double value) {
            if (type != DataType.DOUBLE) {
                return null;
            } else {
                return new StoredValue(type, value);
            }
        }

        static StoredValue ofString(DataType type, String value) {
            if (type != DataType.STRING) {
                return null;
            } else {
                return new StoredValue(type, value);
            }
        }

        public Object getValue() {
            return value;
        }
    }
}
