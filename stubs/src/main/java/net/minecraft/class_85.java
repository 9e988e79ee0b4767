// Stand-in for Minecraft's loot/entry/LeafEntry (class_85): only what the mod uses. A leaf entry carries the
// loot functions applied to what it yields.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_85 extends class_79 {
    private final List<class_120> functions;

    protected class_85(List<class_120> functions) {
        this.functions = List.copyOf(functions);
    }

    public List<class_120> functions() { return functions; }

    public static abstract class class_86<T extends class_85.class_86<T>> extends class_79.class_80<T> {
        protected final List<class_120> functions = new ArrayList<>();

        public T method_438(class_120.class_121<?> function) { // apply
            functions.add(function.method_515());
            return getThisBuilder();
        }

        protected abstract T getThisBuilder();
    }
}
