// Stand-in for Minecraft's loot/function/SetCountLootFunction (class_141): only what the mod uses.
package net.minecraft;

public class class_141 extends class_120 {
    private final class_5658 countRange;

    private class_141(class_5658 countRange) {
        this.countRange = countRange;
    }

    @Override
    class_1799 apply(class_1799 stack, class_5819 random) {
        stack.method_7939(Math.round(countRange.nextFloat(random)));
        return stack;
    }

    public static class_120.class_121<?> method_621(class_5658 countRange) { return new Builder(countRange); } // builder

    private static final class Builder extends class_120.class_121<Builder> {
        private final class_5658 countRange;

        Builder(class_5658 countRange) { this.countRange = countRange; }

        @Override
        public class_120 method_515() { return new class_141(countRange); }
    }
}
