// Stand-in for Minecraft's component/type/EquippableComponent (class_10192): only what the mod uses. It keeps the
// slot the piece is worn in (the give command equips by it); nothing reads the sound or model here.
package net.minecraft;

public final class class_10192 {
    private final class_1304 slot;

    private class_10192(class_1304 slot) {
        this.slot = slot;
    }

    public class_1304 slot() { return slot; }

    public static class_10192.class_10193 method_64202(class_1304 slot) { return new class_10193(slot); } // builder

    public static class class_10193 {
        private final class_1304 slot;

        private class_10193(class_1304 slot) { this.slot = slot; }

        public class_10192 method_64203() { return new class_10192(slot); } // build
        public class_10192.class_10193 method_64204(class_5321<?> model) { return this; } // model
        public class_10192.class_10193 method_64205(class_6880<class_3414> sound) { return this; } // equipSound
    }
}
