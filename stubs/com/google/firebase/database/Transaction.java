// Stand-in for the Firebase SDK class com.google.firebase.database.Transaction (stubs/ for use under Robolectric).
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        /** Runs once, synchronously inside runTransaction, on the current value. */
        Result doTransaction(MutableData currentData);

        /** Posted on the main looper after the commit (or abort). */
        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final boolean success;
        final Object value;

        private Result(boolean success, Object value) {
            this.success = success;
            this.value = value;
        }
    }

    private Transaction() {
    }

    public static Result success(MutableData resultData) {
        return new Result(true, resultData.value());
    }

    public static Result abort() {
        return new Result(false, null);
    }
}
