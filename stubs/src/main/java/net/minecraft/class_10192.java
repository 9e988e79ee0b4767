// Stand-in for Minecraft's component/type/EquippableComponent (class_10192): only what the mod uses. Nothing
// reads the slot, sound or model here, so the builder keeps none of them.
package net.minecraft;

public final class class_10192 {
    private class_10192() {
    }

    public static class_10192.class_10193 method_64202(class_1304 slot) { return new class_10193(); } // builder

    public static class class_10193 {
        private class_10193() { }

        public class_10192 method_64203() { return new class_10192(); } // build
        public class_10192.class_10193 method_64204(class_5321<?> model) { return this; } // model
        public class_10192.class_10193 method_64205(class_6880<class_3414> sound) { return this; } // equipSound
    }
}
