// Stand-in for Minecraft's component/type/BlocksAttacksComponent (class_10707): only what the mod uses.
package net.minecraft;

public final class class_10707 {
    private final float disableCooldownScale;

    public class_10707(float disableCooldownScale) {
        this.disableCooldownScale = disableCooldownScale;
    }

    /** Puts a player's blocking item on cooldown for {@code seconds} (scaled by this component). */
    public void method_67200(class_3218 world, class_1309 entity, float seconds, class_1799 stack) { // applyShieldCooldown
        int ticks = Math.round(seconds * disableCooldownScale * 20.0F);
        if (ticks > 0 && entity instanceof class_1657 player) {
            player.method_7357().method_62835(stack, ticks);
        }
    }
}
