// Stand-in for Minecraft's nbt/NbtCompound (class_2487): only what the mod uses; a typed map.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_2487 {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void method_10569(String key, int v) { values.put(key, v); } // putInt
    public void method_10544(String key, long v) { values.put(key, v); } // putLong
    public void method_10549(String key, double v) { values.put(key, v); } // putDouble
    public void method_10582(String key, String v) { values.put(key, v); } // putString

    public int method_68083(String key, int fallback) { // getInt
        return values.get(key) instanceof Number n ? n.intValue() : fallback;
    }

    public long method_68080(String key, long fallback) { // getLong
        return values.get(key) instanceof Number n ? n.longValue() : fallback;
    }

    public double method_68563(String key, double fallback) { // getDouble
        return values.get(key) instanceof Number n ? n.doubleValue() : fallback;
    }

    public String method_68564(String key, String fallback) { // getString
        return values.get(key) instanceof String s ? s : fallback;
    }

    @Override
    public boolean equals(Object o) { return o instanceof class_2487 c && c.values.equals(values); }

    @Override
    public int hashCode() { return values.hashCode(); }

    /**
     * Prints Java map text like {a=1}, not the game's SNBT such as {a:1}.
     */
    @Override
    public String toString() { return values.toString(); }
}
