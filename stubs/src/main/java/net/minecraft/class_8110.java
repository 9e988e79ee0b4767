// Stand-in for Minecraft's entity/damage/DamageType (class_8110): damage types are used by key only.
package net.minecraft;

public final class class_8110 {
    private class_8110() {
    }
}
