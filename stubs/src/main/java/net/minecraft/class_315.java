// Stand-in for Minecraft's client/option/GameOptions (class_315): only the options the mod reads.
package net.minecraft;

public class class_315 {
    public boolean field_1842; // hudHidden
    private final class_7172<class_4066> particles = new class_7172<>("options.particles", class_4066.field_18197);
    private final class_7172<class_4061> attackIndicator =
        new class_7172<>("options.attackIndicator", class_4061.field_18152);

    public class_7172<class_4066> method_42475() { // getParticles
        return particles;
    }

    public class_7172<class_4061> method_42565() { // getAttackIndicator
        return attackIndicator;
    }
}
