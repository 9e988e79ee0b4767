// Stand-in for Minecraft's entity/boss/dragon/phase/AbstractSittingPhase (class_1514): only what the mod uses.
// A perched dragon takes no damage from projectiles.
package net.minecraft;

public abstract class class_1514 extends class_1512 {
    public class_1514(class_1510 dragon) {
        super(dragon);
    }

    @Override public boolean method_6848() { return true; } // isSittingOrHovering

    @Override
    public float method_6852(class_1282 source, float amount) { // modifyDamageTaken
        return source.method_5526() instanceof class_1676 ? 0.0F : amount;
    }
}
