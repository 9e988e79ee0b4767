// Stand-in for Minecraft's block/entity/BlockEntity (class_2586): type, position and cached state (the world it is
// set in is not kept).
// The save format is not modelled: writeData/readData are only there for subclasses to extend.
package net.minecraft;

public abstract class class_2586 {
    private final class_2591<?> type;
    protected final class_2338 field_11867; // pos
    private class_2680 cachedState;
    private boolean removed;

    public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
        // No check that the type supports this state; the game's constructor throws
        // IllegalStateException then.
        this.type = type;
        this.field_11867 = pos.method_10062();
        this.cachedState = state;
    }

    public class_2591<?> method_11017() { return type; } // getType
    public class_2338 method_11016() { return field_11867; } // getPos
    public void method_31662(class_1937 world) { } // setWorld
    public class_2680 method_11010() { return cachedState; } // getCachedState
    public void method_31664(class_2680 state) { this.cachedState = state; } // setCachedState
    public void method_5431() { } // markDirty (nothing is saved here)
    public boolean method_11015() { return removed; } // isRemoved
    public void method_11012() { removed = true; } // markRemoved

    protected void method_11007(class_11372 view) { } // writeData
    protected void method_11014(class_11368 view) { } // readData
}
