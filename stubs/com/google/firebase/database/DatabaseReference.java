// Stand-in for the Firebase SDK class com.google.firebase.database.DatabaseReference (stubs/ for use under Robolectric).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A path into the in-memory FirebaseDatabase: setValue, updateChildren and removeValue change the
 * stored tree at call time, and each completion listener is posted with a null error, whereas the
 * SDK reports a write's result once the server accepts or rejects it. Push keys keep the SDK's 20
 * characters and 8 time characters, but follow them with a running count and 7 random characters
 * where the SDK uses 12 random ones.
 */
public class DatabaseReference {
    // Sorted in ASCII order, so comparing two push keys as strings compares what they encode.
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static long lastPushTime;
    private static long pushCount;

    private final FirebaseDatabase db;
    private final List<String> path;

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = Collections.unmodifiableList(path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, append(ValueMapper.parsePath(pathString)));
    }

    /**
     * A new child whose 20-character key sorts after every key pushed before it in this process:
     * 8 characters of time, 5 of a running count, then 7 random ones.
     */
    public DatabaseReference push() {
        String key;
        synchronized (DatabaseReference.class) {
            lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime);
            key = encode(lastPushTime, 8) + encode(pushCount++, 5) + encode(RANDOM.nextLong() & Long.MAX_VALUE, 7);
        }
        return child(key);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        db.write(Collections.singletonMap(path, ValueMapper.toTree(value)));
        complete(listener);
    }

    /** Keys may be multi-segment paths ("sales/id/amount"); a null value deletes. */
    public void updateChildren(Map<String, Object> update) {
        updateChildren(update, null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        Map<List<String>, Object> changes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            List<String> target = append(ValueMapper.parsePath(e.getKey()));
            for (List<String> other : changes.keySet()) {
                if (startsWith(other, target) || startsWith(target, other)) {
                    throw new IllegalArgumentException("updateChildren: path '" + e.getKey() + "' overlaps another path in the same update");
                }
            }
            changes.put(target, ValueMapper.toTree(e.getValue()));
        }
        db.write(changes);
        complete(listener);
    }

    public void removeValue() {
        setValue(null, null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(path, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(path, listener);
    }

    public void runTransaction(Transaction.Handler handler) {
        db.runTransaction(this, path, handler);
    }

    private void complete(CompletionListener listener) {
        if (listener != null) {
            FirebaseDatabase.post(() -> listener.onComplete(null, this));
        }
    }

    private List<String> append(List<String> more) {
        List<String> result = new ArrayList<>(path);
        result.addAll(more);
        return result;
    }

    private static boolean startsWith(List<String> full, List<String> prefix) {
        return full.size() >= prefix.size() && full.subList(0, prefix.size()).equals(prefix);
    }

    private static String encode(long value, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (value % 64));
            value /= 64;
        }
        return new String(chars);
    }
}
