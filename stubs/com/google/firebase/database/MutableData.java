// Stand-in for the Firebase SDK class com.google.firebase.database.MutableData (stubs/ for use under Robolectric).
package com.google.firebase.database;

/** The value a transaction handler reads and replaces; held in stored (tree) form. */
public class MutableData {
    private Object value;

    MutableData(Object value) {
        this.value = value;
    }

    Object value() {
        return value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) ValueMapper.convert(value, valueType);
    }

    public void setValue(Object value) {
        this.value = ValueMapper.toTree(value);
    }
}
