// Stand-in for Minecraft's client/particle/SpriteProvider (class_4002): only what the mod uses.
package net.minecraft;

public interface class_4002 {
    class_1058 method_18138(int age, int maxAge); // getSprite

    class_1058 method_74304(); // first
}
