// Stand-in for Minecraft's entity/mob/EvokerFangsEntity (class_1669): after its warmup it bites once (6 magic
// damage to living entities in its box, not its owner) and is gone 22 ticks later.
package net.minecraft;

public class class_1669 extends class_1297 {
    private int warmup;
    private int ticksLeft = 22;
    private boolean bitten;
    private class_1309 owner;

    public class_1669(class_1299<? extends class_1669> type, class_1937 world) {
        super(type, world);
    }

    public class_1669(class_1937 world, double x, double y, double z, float yaw, int warmup, class_1309 owner) {
        this(class_1299.field_6060, world);
        this.warmup = warmup;
        this.owner = owner;
        method_36456(yaw * (180f / (float) Math.PI));
        method_5814(x, y, z);
    }

    @Override
    public void method_5773() { // tick
        super.method_5773();
        if (!(method_73183() instanceof class_3218 world)) return;
        if (--warmup >= 0) return;
        // Bites on the first tick after warmup; the game bites 8 ticks later and spares the
        // owner's teammates.
        if (!bitten) {
            bitten = true;
            for (class_1309 e : world.method_8390(class_1309.class, method_5829().method_1009(0.2, 0, 0.2), e -> true)) {
                if (e.method_5805() && e != owner) e.method_64397(world, method_48923().method_48815(this, owner), 6f);
            }
        }
        if (--ticksLeft < 0) method_31472();
    }
}
