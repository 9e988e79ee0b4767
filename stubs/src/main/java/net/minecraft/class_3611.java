// Stand-in for Minecraft's fluid/Fluid (class_3611): a fluid kind with its still state (no flowing levels).
package net.minecraft;

public abstract class class_3611 {
    private final class_3610 still;

    protected class_3611(boolean empty) {
        this.still = new class_3610(this, !empty, empty);
    }

    class_3610 still() { return still; }
}
