// Stand-in for Minecraft's command/argument/EntityAnchorArgumentType (class_2183): only the anchor enum.
package net.minecraft;

public class class_2183 {
    public static enum class_2184 { // EntityAnchor
        field_9851; // EYES

        public class_243 method_9302(class_1297 entity) { // positionAt
            return entity.method_33571();
        }
    }
}
