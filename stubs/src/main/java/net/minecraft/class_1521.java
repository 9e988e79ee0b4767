// Stand-in for Minecraft's entity/boss/dragon/phase/Phase (class_1521): only what the mod uses.
package net.minecraft;

public interface class_1521 {
    boolean method_6848(); // isSittingOrHovering
    void method_6853(); // clientTick
    void method_6855(class_3218 world); // serverTick
    void method_6856(); // beginPhase
    void method_6854(); // endPhase
    class_1527<?> method_6849(); // getType
    class_243 method_6851(); // getPathTarget
    float method_6852(class_1282 source, float amount); // modifyDamageTaken
}
