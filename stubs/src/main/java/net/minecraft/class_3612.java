// Stand-in for Minecraft's fluid/Fluids (class_3612): empty, water and lava.
package net.minecraft;

public class class_3612 {
    public static final class_3611 field_15906 = new Kind("empty", true); // EMPTY
    public static final class_3611 field_15910 = new Kind("water", false); // WATER
    public static final class_3611 field_15908 = new Kind("lava", false); // LAVA

    private static final class Kind extends class_3611 {
        private final String id;

        Kind(String id, boolean empty) {
            super(empty);
            this.id = id;
        }

        @Override
        public String toString() { return "minecraft:" + id; }
    }
}
