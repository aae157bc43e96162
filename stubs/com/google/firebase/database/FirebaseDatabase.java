// Stand-in for the Firebase SDK class com.google.firebase.database.FirebaseDatabase (stubs/ for use under Robolectric).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One in-memory database per URL, for the life of the process. The tree is made of TreeMaps
 * (keys in Firebase order) with String, Long, Double and Boolean leaves; a write copies the maps
 * along its path and never changes a published map, so snapshots can share them. Writes happen at
 * call time; every callback is posted on the main looper.
 */
public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return getInstance("");
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        return INSTANCES.computeIfAbsent(url != null ? url : "", u -> new FirebaseDatabase());
    }

    /**
     * Not in the real SDK: empties every database and drops every listener. Robolectric keeps
     * static state between tests that share a sandbox, so tests call this to start clean.
     */
    public static synchronized void clearAll() {
        for (FirebaseDatabase db : INSTANCES.values()) {
            synchronized (db) {
                for (Registration r : db.registrations) {
                    r.active = false;
                }
                db.registrations.clear();
                db.root = null;
            }
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, ValueMapper.parsePath(path));
    }

    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    synchronized Object read(List<String> path) {
        return ValueMapper.childAt(root, path);
    }

    /** Applies every path -> tree value change, then raises one value event per listener whose data changed. */
    synchronized void write(Map<List<String>, Object> changes) {
        Object before = root;
        for (Map.Entry<List<String>, Object> change : changes.entrySet()) {
            root = ValueMapper.setAt(root, change.getKey(), 0, change.getValue());
        }
        for (Registration r : new ArrayList<>(registrations)) {
            Object now = ValueMapper.childAt(root, r.path);
            if (!r.once && !Objects.equals(ValueMapper.childAt(before, r.path), now)) {
                r.deliver(now);
            }
        }
    }

    synchronized void listen(List<String> path, ValueEventListener listener, boolean once) {
        Registration r = new Registration(path, listener, once);
        registrations.add(r);
        r.deliver(read(path));
    }

    synchronized void unlisten(List<String> path, ValueEventListener listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.listener == listener && r.path.equals(path)) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    void runTransaction(DatabaseReference ref, List<String> path, Transaction.Handler handler) {
        DatabaseError error = null;
        boolean committed = false;
        DataSnapshot snapshot;
        synchronized (this) {
            Transaction.Result result;
            try {
                result = handler.doTransaction(new MutableData(read(path)));
            } catch (RuntimeException e) {
                error = new DatabaseError("User code called from the Firebase Database runloop threw an exception: " + e);
                result = null;
            }
            if (result != null && result.success) {
                write(Collections.singletonMap(path, result.value));
                committed = true;
            }
            snapshot = new DataSnapshot(ref.getKey(), read(path));
        }
        DatabaseError finalError = error;
        boolean finalCommitted = committed;
        post(() -> handler.onComplete(finalError, finalCommitted, snapshot));
    }

    private final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        final boolean once;
        boolean active = true;

        Registration(List<String> path, ValueEventListener listener, boolean once) {
            this.path = path;
            this.listener = listener;
            this.once = once;
        }

        void deliver(Object value) {
            DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value);
            post(() -> {
                synchronized (FirebaseDatabase.this) {
                    if (!active) {
                        return;
                    }
                    if (once) {
                        active = false;
                        registrations.remove(this);
                    }
                }
                listener.onDataChange(snapshot);
            });
        }
    }
}
