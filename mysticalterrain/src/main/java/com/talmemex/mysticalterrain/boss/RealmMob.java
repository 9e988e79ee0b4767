package com.talmemex.mysticalterrain.boss;

import java.util.List;

import net.minecraft.class_1259;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1588;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3414;

import org.jspecify.annotations.Nullable;

/**
 * The shared body of every realm mob, built on {@link MysticalBoss}. Each
 * {@linkplain RealmMobs.Kind kind} supplies its actions, movement and sounds.
 */
public class RealmMob extends MysticalBoss {

    /**
     * Zero-length, so it is safe to share between calls; empty means the mob has a single phase.
     */
    private static final float[] NO_PHASES = new float[0];

    public RealmMob(class_1299<? extends class_1588> type, class_1937 level) {
        // The boss id comes from the entity type, and kind() resolves every per-kind setting from
        // it.
        super(type, level, RealmMobs.idOf(type), class_1259.class_1260.field_5786);
    }

    private RealmMobs.Kind kind() {
        return RealmMobs.kind(bossId());
    }

    /** A realm mob is not a boss. */
    @Override
    public boolean isBoss() {
        return false;
    }

    // -- the script, contributed by the kind ---------------------------------

    @Override
    protected void defineActions(List<BossAction> out) {
        kind().actions().accept(out);
    }

    /** A single phase. */
    @Override
    protected float[] phaseThresholds() {
        return NO_PHASES;
    }

    @Override
    protected boolean hovers() {
        return kind().flies();
    }

    @Override
    protected double hoverHeight() {
        return kind().hover();
    }

    @Override
    protected double preferredDistance() {
        return kind().distance();
    }

    @Override
    protected double targetRange() {
        // Fixed for every kind, unlike hover height and distance.
        return 24.0;
    }

    /** A one-tick intro. */
    @Override
    public int introTicks() {
        return 1;
    }

    /** Death length comes from the kind. */
    @Override
    public int deathTicks() {
        return kind().deathTicks();
    }

    @Override
    protected String moveAnim() {
        var target = method_5968();
        // Compared against 5.0 * 5.0 = 25, so running starts once the target is more than 5 blocks
        // away.
        if (kind().runs() && target != null && method_5858(target) > 5.0 * 5.0) return "run";
        return "walk";
    }

    @Override
    protected void onDeathTick(class_3218 level, int deathTicks) {
        // Fires once, on the last tick when ticks count from zero. A kind with zero death ticks
        // never gets the burst.
        if (deathTicks == deathTicks() - 1) {
            // Sixteen particles centred at mid-height, spread half the width sideways and a third
            // of the height vertically.
            level.method_65096(kind().deathParticle(), method_23317(), method_23318() + method_17682() / 2.0F,
                    method_23321(), 16, method_17681() / 2.0F, method_17682() / 3.0F, method_17681() / 2.0F, 0.02);
        }
    }

    /** Realm mobs roar with their ambient sound. */
    @Override
    protected class_3414 roarSound() {
        // Realm mobs have no roar of their own, so the intro plays the ambient sound.
        return kind().sounds().ambient();
    }

    @Override
    protected @Nullable class_3414 method_5994() {
        return kind().sounds().ambient();
    }

    @Override
    protected class_3414 method_6011(class_1282 source) {
        return kind().sounds().hurt();
    }

    @Override
    protected class_3414 method_6002() {
        return kind().sounds().death();
    }
}
