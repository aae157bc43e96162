// Part of the stand-in for the Firebase Realtime Database SDK (stubs/ for use under Robolectric):
// paths, key order, and conversion between app values (beans, maps, lists, scalars) and the stored tree.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * toTree runs on every write from DatabaseReference and MutableData, setAt builds the copied tree,
 * and toPlain, convert and toBean run on each DataSnapshot or MutableData read. A value thus goes
 * from a bean, map or list to TreeMaps with Long, Double, String and Boolean leaves, and back
 * again.
 */
final class ValueMapper {

    /** Firebase key order: keys that read as 32-bit integers first, numerically, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = asIndex(a);
        Integer ib = asIndex(b);
        if (ia != null && ib != null) {
            return Integer.compare(ia, ib);
        }
        if (ia != null || ib != null) {
            return ia != null ? -1 : 1;
        }
        return a.compareTo(b);
    };

    private ValueMapper() {
    }

    static Integer asIndex(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) {
            return null;
        }
        long n = Long.parseLong(key);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? (int) n : null;
    }

    // ---- paths and the tree ----

    static List<String> parsePath(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                checkKey(segment, path);
                segments.add(segment);
            }
        }
        return segments;
    }

    private static void checkKey(String key, String context) {
        for (char c : key.toCharArray()) {
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c == '/' || c < 32 || c == 127) {
                throw new IllegalArgumentException("Invalid Firebase Database key '" + key + "' in '" + context
                        + "': keys must not contain '/', '.', '#', '$', '[', ']' or control characters");
            }
        }
    }

    static Object childAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** A new tree with value (null deletes) at path; maps along the path are copied, parents left empty are dropped. */
    @SuppressWarnings("unchecked")
    static Object setAt(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        TreeMap<String, Object> copy = node instanceof Map
                ? new TreeMap<>((SortedMap<String, Object>) node) : new TreeMap<>(KEY_ORDER);
        String key = path.get(depth);
        Object child = setAt(copy.get(key), path, depth + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    // ---- app value -> stored tree ----

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new IllegalArgumentException("Firebase Database cannot store " + d);
            }
            if (d == Math.rint(d) && Math.abs(d) <= 9007199254740992.0) {
                return (long) d;
            }
            return d;
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Map keys must be Strings, got " + e.getKey());
                }
                checkKey((String) e.getKey(), String.valueOf(e.getKey()));
                putChild(node, (String) e.getKey(), toTree(e.getValue()));
            }
        } else if (value instanceof Collection) {
            int index = 0;
            for (Object item : (Collection<?>) value) {
                putChild(node, String.valueOf(index++), toTree(item));
            }
        } else if (value.getClass().isArray()) {
            throw new IllegalArgumentException("Arrays are not supported, use a List: " + value.getClass().getName());
        } else {
            beanToTree(value, node);
        }
        return node.isEmpty() ? null : node;
    }

    private static void putChild(TreeMap<String, Object> node, String key, Object child) {
        if (child != null) {
            node.put(key, child);
        }
    }

    /** Public getX()/isX() methods (not @Exclude, not getClass) and public fields. */
    private static void beanToTree(Object bean, TreeMap<String, Object> node) {
        Class<?> cls = bean.getClass();
        boolean found = false;
        try {
            for (Method m : cls.getMethods()) {
                String property = getterProperty(m);
                if (property != null) {
                    found = true;
                    m.setAccessible(true);
                    putChild(node, property, toTree(m.invoke(bean)));
                }
            }
            for (Field f : cls.getFields()) {
                if (isMappedField(f)) {
                    found = true;
                    putChild(node, f.getName(), toTree(f.get(bean)));
                }
            }
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Getter of " + cls.getName() + " threw", e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("Could not serialize " + cls.getName() + ": " + e, e);
        }
        if (!found) {
            throw new IllegalArgumentException("No properties to serialize found on class " + cls.getName());
        }
    }

    private static String getterProperty(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.getReturnType() == void.class
                || m.getDeclaringClass() == Object.class || m.isBridge() || m.isSynthetic()
                || m.isAnnotationPresent(Exclude.class)) {
            return null;
        }
        String name = m.getName();
        if (name.startsWith("get") && name.length() > 3) {
            return decapitalize(name.substring(3));
        }
        boolean isBoolean = m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class;
        if (name.startsWith("is") && name.length() > 2 && isBoolean) {
            return decapitalize(name.substring(2));
        }
        return null;
    }

    private static boolean isMappedField(Field f) {
        int mod = f.getModifiers();
        return !Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isAnnotationPresent(Exclude.class);
    }

    private static String decapitalize(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    // ---- stored tree -> app value ----

    /** A mutable deep copy: Maps for nodes (Lists for nodes keyed "0".."n"), scalars as stored. */
    static Object toPlain(Object tree) {
        if (!(tree instanceof Map)) {
            return tree;
        }
        Map<?, ?> node = (Map<?, ?>) tree;
        List<Object> items = asList(node);
        if (items != null) {
            items.replaceAll(ValueMapper::toPlain);
            return items;
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : node.entrySet()) {
            copy.put((String) e.getKey(), toPlain(e.getValue()));
        }
        return copy;
    }

    /** The children by index when every key is an index and they are dense enough, else null. */
    private static List<Object> asList(Map<?, ?> node) {
        int max = -1;
        for (Object key : node.keySet()) {
            Integer index = asIndex((String) key);
            if (index == null || index < 0) {
                return null;
            }
            max = Math.max(max, index);
        }
        if (max >= 2 * node.size()) {
            return null;
        }
        List<Object> items = new ArrayList<>(Collections.nCopies(max + 1, null));
        for (Map.Entry<?, ?> e : node.entrySet()) {
            items.set(Integer.parseInt((String) e.getKey()), e.getValue());
        }
        return items;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object tree, Type type) {
        if (tree == null) {
            return null;
        }
        Class<?> cls = rawClass(type);
        if (cls == Object.class) {
            return toPlain(tree);
        }
        if (cls == String.class) {
            if (tree instanceof Map) {
                throw cannotConvert(tree, type);
            }
            // Any stored scalar becomes its text here, so a stored Long 5 reads as "5", whereas
            // the SDK fails when a String is asked of a number or a boolean.
            return String.valueOf(tree);
        }
        if (cls == Boolean.class || cls == boolean.class) {
            if (tree instanceof Boolean) {
                return tree;
            }
            throw cannotConvert(tree, type);
        }
        if (cls.isPrimitive() || Number.class.isAssignableFrom(cls)) {
            if (!(tree instanceof Number)) {
                throw cannotConvert(tree, type);
            }
            Number n = (Number) tree;
            if (cls == Double.class || cls == double.class || cls == Number.class) {
                return n.doubleValue();
            }
            if (cls == Float.class || cls == float.class) {
                return n.floatValue();
            }
            if (cls == Long.class || cls == long.class) {
                return n.longValue();
            }
            if (cls == Integer.class || cls == int.class) {
                if (n.doubleValue() < Integer.MIN_VALUE || n.doubleValue() > Integer.MAX_VALUE) {
                    throw cannotConvert(tree, type);
                }
                return n.intValue();
            }
            throw cannotConvert(tree, type);
        }
        if (cls.isEnum()) {
            if (!(tree instanceof String)) {
                throw cannotConvert(tree, type);
            }
            return Enum.valueOf((Class) cls, (String) tree);
        }
        if (Map.class.isAssignableFrom(cls)) {
            if (!(tree instanceof Map) || !cls.isAssignableFrom(LinkedHashMap.class)) {
                throw cannotConvert(tree, type);
            }
            Type valueType = typeArgument(type, 1);
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) tree).entrySet()) {
                map.put((String) e.getKey(), convert(e.getValue(), valueType));
            }
            return map;
        }
        if (Collection.class.isAssignableFrom(cls)) {
            List<Object> items = tree instanceof Map ? asList((Map<?, ?>) tree) : null;
            if (items == null || !cls.isAssignableFrom(ArrayList.class)) {
                throw cannotConvert(tree, type);
            }
            Type itemType = typeArgument(type, 0);
            items.replaceAll(item -> convert(item, itemType));
            return items;
        }
        if (tree instanceof Map && !cls.isInterface() && !cls.isArray() && !Modifier.isAbstract(cls.getModifiers())) {
            return toBean((Map<?, ?>) tree, cls);
        }
        throw cannotConvert(tree, type);
    }

    /** No-arg constructor, then for each child a setX(one argument) setter or else a public field; unknown keys are ignored. */
    private static Object toBean(Map<?, ?> node, Class<?> cls) {
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> e : node.entrySet()) {
                String key = (String) e.getKey();
                Method setter = findSetter(cls, key, e.getValue());
                if (setter != null) {
                    setter.setAccessible(true);
                    setter.invoke(bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                // A key with neither a setter nor a field is dropped silently; the SDK also skips
                // it but logs a warning naming the key and the class.
                Field field = findField(cls, key);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, convert(e.getValue(), field.getGenericType()));
                }
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Class " + cls.getName() + " does not define a no-argument constructor");
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Constructor or setter of " + cls.getName() + " threw", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not deserialize " + cls.getName() + ": " + e, e);
        }
    }

    /**
     * When several one-argument setters share the name, the first match is kept only until a later
     * one whose parameter type fits the value replaces it, so the last fitting one wins; the SDK
     * instead rejects a class with such conflicting setters.
     */
    private static Method findSetter(Class<?> cls, String key, Object value) {
        String name = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        Method found = null;
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())
                    && !m.isBridge() && !m.isAnnotationPresent(Exclude.class)
                    && (found == null || accepts(m.getParameterTypes()[0], value))) {
                found = m;
            }
        }
        return found;
    }

    private static boolean accepts(Class<?> type, Object value) {
        if (type == Object.class) {
            return true;
        }
        if (value instanceof Map) {
            return !type.isPrimitive() && type != String.class && type != Boolean.class && !Number.class.isAssignableFrom(type);
        }
        if (value instanceof Number) {
            return type.isPrimitive() ? type != boolean.class : Number.class.isAssignableFrom(type);
        }
        return value instanceof Boolean ? (type == boolean.class || type == Boolean.class) : type == String.class;
    }

    private static Field findField(Class<?> cls, String key) {
        for (Field f : cls.getFields()) {
            if (f.getName().equals(key) && isMappedField(f) && !Modifier.isFinal(f.getModifiers())) {
                return f;
            }
        }
        return null;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof WildcardType) {
            return rawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            return rawClass(((TypeVariable<?>) type).getBounds()[0]);
        }
        throw new IllegalArgumentException("Unsupported type " + type);
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            return index < args.length ? args[index] : Object.class;
        }
        return Object.class;
    }

    private static RuntimeException cannotConvert(Object tree, Type type) {
        String from = tree instanceof Map ? "a node" : tree.getClass().getName() + " (" + tree + ")";
        return new IllegalStateException("Failed to convert " + from + " to type " + type.getTypeName());
    }
}
