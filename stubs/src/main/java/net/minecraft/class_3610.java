// Stand-in for Minecraft's fluid/FluidState (class_3610): the fluid in a block. Plain: fluids do not flow, so a
// fluid block is always a still source of height 8/9.
package net.minecraft;

public final class class_3610 {
    private final class_3611 fluid;
    private final boolean still;
    private final boolean empty;

    class_3610(class_3611 fluid, boolean still, boolean empty) {
        this.fluid = fluid;
        this.still = still;
        this.empty = empty;
    }

    public boolean method_15769() { return empty; } // isEmpty
    public boolean method_15771() { return still; } // isStill
    public boolean method_39360(class_3611 f) { return fluid == f; } // isOf
    public float method_15763(class_4538 world, class_2338 pos) { return empty ? 0.0F : 8.0F / 9.0F; } // getHeight

    @Override
    public String toString() { return "FluidState{" + fluid + "}"; }
}
