// Stand-in for Minecraft's component/type/EquippableComponent (class_10192): only what the mod uses.
package net.minecraft;

public final class class_10192 {
    private final class_1304 slot;
    private final class_6880<class_3414> equipSound;
    private final class_5321<?> assetId;

    private class_10192(class_1304 slot, class_6880<class_3414> equipSound, class_5321<?> assetId) {
        this.slot = slot;
        this.equipSound = equipSound;
        this.assetId = assetId;
    }

    public class_1304 slot() { return slot; }
    public class_6880<class_3414> equipSound() { return equipSound; }
    public class_5321<?> assetId() { return assetId; }

    public static class_10192.class_10193 method_64202(class_1304 slot) { return new class_10193(slot); } // builder

    public static class class_10193 {
        private final class_1304 slot;
        private class_6880<class_3414> equipSound;
        private class_5321<?> model;

        private class_10193(class_1304 slot) { this.slot = slot; }

        public class_10192 method_64203() { return new class_10192(slot, equipSound, model); } // build
        public class_10192.class_10193 method_64204(class_5321<?> model) { this.model = model; return this; } // model
        public class_10192.class_10193 method_64205(class_6880<class_3414> sound) { this.equipSound = sound; return this; } // equipSound
    }
}
