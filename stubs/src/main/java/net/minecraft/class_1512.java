// Stand-in for Minecraft's entity/boss/dragon/phase/AbstractPhase (class_1512): only what the mod uses.
package net.minecraft;

public abstract class class_1512 implements class_1521 {
    protected final class_1510 field_7036; // dragon

    public class_1512(class_1510 dragon) {
        this.field_7036 = dragon;
    }

    @Override public boolean method_6848() { return false; } // isSittingOrHovering
    @Override public void method_6853() { } // clientTick
    @Override public void method_6855(class_3218 world) { } // serverTick
    @Override public void method_6856() { } // beginPhase
    @Override public void method_6854() { } // endPhase
    @Override public class_243 method_6851() { return null; } // getPathTarget
    @Override public float method_6852(class_1282 source, float amount) { return amount; } // modifyDamageTaken
}
