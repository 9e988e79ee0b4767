// Stand-in for Minecraft's entity/mob/MobEntity (class_1308): only what the mod uses. Target, goals, look and
// move control and navigation (the navigation walks straight at its target: no pathfinding), persistence,
// AI-disabled flag, despawn check and experience points.
package net.minecraft;

public abstract class class_1308 extends class_1309 {
    public int field_6194; // experiencePoints
    public final class_1355 field_6201; // goalSelector
    protected class_1333 field_6206; // lookControl
    protected class_1335 field_6207; // moveControl
    protected class_1408 field_6189; // navigation
    private class_1309 target;
    private boolean persistent;
    private boolean aiDisabled;

    protected class_1308(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
        this.field_6201 = new class_1355();
        this.field_6206 = new class_1333(this);
        this.field_6207 = new class_1335(this);
        this.field_6189 = new class_1408(this, world);
        if (world instanceof class_3218) method_5959();
    }

    public static class_5132.class_5133 method_26828() { // createMobAttributes
        return class_1309.method_26827().method_26868(class_5134.field_23717, 16.0);
    }

    protected void method_5959() { } // initGoals
    protected void method_5958(class_3218 world) { } // mobTick

    public class_1309 method_5968() { return target; } // getTarget
    public void method_5980(class_1309 target) { this.target = target; } // setTarget
    public class_1408 method_5942() { return field_6189; } // getNavigation
    public class_1335 method_5962() { return field_6207; } // getMoveControl
    public class_1333 method_5988() { return field_6206; } // getLookControl
    public void method_5938(float sidewaysSpeed) { field_6212 = sidewaysSpeed; } // setSidewaysSpeed
    public void method_5930(float forwardSpeed) { field_6250 = forwardSpeed; } // setForwardSpeed
    @Override
    public void method_6125(float speed) { // setMovementSpeed
        super.method_6125(speed);
        method_5930(speed);
    }

    public void method_5971() { persistent = true; } // setPersistent
    public void method_5977(boolean disabled) { aiDisabled = disabled; } // setAiDisabled
    public boolean method_5987() { return aiDisabled; } // isAiDisabled
    public boolean method_5974(double distanceSquared) { return true; } // canImmediatelyDespawn

    @Override
    public void method_5982() { // checkDespawn
        if (persistent) return;
        class_1657 player = method_73183().method_18460(this, -1.0);
        if (player != null && player.method_5858(this) > 128 * 128 && method_5974(player.method_5858(this)))
            method_31472();
    }

    protected class_3414 method_5994() { return null; } // getAmbientSound

    @Override
    int getXpToDrop() { return field_6194; }

    @Override
    protected void method_6023() { // tickNewAi
        if (aiDisabled) return;
        field_6201.method_19048();
        field_6189.method_6360();
        if (method_73183() instanceof class_3218 world) method_5958(world);
        field_6207.method_6240();
        field_6206.method_6231();
    }
}
