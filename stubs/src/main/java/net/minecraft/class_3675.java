// Stand-in for Minecraft's client/util/InputUtil (class_3675): only the key type the mod uses.
package net.minecraft;

public class class_3675 {
    public enum class_307 { // Type
        field_1668 // KEYSYM
    }
}
