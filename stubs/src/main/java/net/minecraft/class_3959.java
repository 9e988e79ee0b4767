// Stand-in for Minecraft's world/RaycastContext (class_3959): only what the mod uses.
// Plain data; the world performs the raycast.
package net.minecraft;

import org.jspecify.annotations.Nullable;

public class class_3959 {
    private final class_243 start;
    private final class_243 end;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluid, @Nullable class_1297 entity) {
        this.start = start;
        this.end = end;
    }

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluid, class_3726 context) {
        this(start, end, shapeType, fluid, (class_1297) null);
    }

    public class_243 method_17750() { return start; } // getStart
    public class_243 method_17747() { return end; } // getEnd

    public static enum class_242 { // FluidHandling
        field_1348; // NONE
    }

    public static enum class_3960 { // ShapeType
        field_17558; // COLLIDER
    }
}
