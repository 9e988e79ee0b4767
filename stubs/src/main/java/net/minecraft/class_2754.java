// Stand-in for Minecraft's state/property/EnumProperty (class_2754): a choice among enum constants.
package net.minecraft;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public final class class_2754<T extends Enum<T>> extends class_2769<T> {
    private class_2754(String name, Class<T> type, List<T> values) {
        super(name, type, values);
    }

    static <T extends Enum<T>> class_2754<T> of(String name, Class<T> type, Predicate<T> allowed) {
        // If the filter keeps no constants, this stub builds a property with no values, unlike the
        // game's EnumProperty, which throws for an empty value list.
        return new class_2754<>(name, type, Arrays.stream(type.getEnumConstants()).filter(allowed).toList());
    }
}
