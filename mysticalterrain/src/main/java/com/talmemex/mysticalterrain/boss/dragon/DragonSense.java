package com.talmemex.mysticalterrain.boss.dragon;

import com.talmemex.mysticalterrain.boss.ai.ThreatTable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1510;
import net.minecraft.class_1839;
import net.minecraft.class_243;
import net.minecraft.class_3213;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.jspecify.annotations.Nullable;

/**
 * The dragon's read of the fight, refreshed each tick: who is engaged, whom it focuses (threat
 * with a periodic mark in a group), and what the focus is doing (gliding, pillaring, aiming,
 * healing, blocking, kiting, hugging the body), plus how much of the recent damage came from
 * projectiles. The boss-side equivalent is {@code BossContext} with {@link ThreatTable}.
 */
final class DragonSense {
    /** Players this far from the portal take part in the fight. */
    private static final double ENGAGE_RADIUS = 150;
    private static final double KITE_DISTANCE = 48;
    private static final double HUG_DISTANCE = 10;
    private static final int WINDOW = 200;

    private record Hit(int tick, float amount, boolean projectile) {}

    final ThreatTable threat = new ThreatTable();
    List<class_3222> engaged = List.of();
    @Nullable class_3222 target;
    @Nullable class_3222 marked;
    int idleTicks;
    int markTicks;
    int airTicks;
    int glidingTicks;
    boolean healing, gliding, pillaring, aiming, blocking;

    private final ArrayDeque<Hit> hits = new ArrayDeque<>();
    private int ticks;
    private int kitingTicks;
    private int huggingTicks;
    private int markTimer = 400;

    @Nullable class_3222 target() {
        return target;
    }

    /** The focus has stayed far from the dragon for 3 s. */
    boolean kiting() {
        return kitingTicks >= 60;
    }

    /** Players have stayed close to the dragon's body for 3 s. */
    boolean hugging() {
        return huggingTicks >= 60;
    }

    /** Share of the recent damage (last 10 s) dealt by projectiles, 0..1. */
    float projectileShare() {
        float all = 0, projectile = 0;
        for (Hit h : hits) {
            all += h.amount();
            if (h.projectile()) projectile += h.amount();
        }
        return all <= 0 ? 0 : projectile / all;
    }

    void recordDamage(float raw, boolean projectile) {
        if (raw > 0) hits.addLast(new Hit(ticks, raw, projectile));
    }

    void tick(class_3218 level, class_1510 dragon, class_243 portal, @Nullable class_3213 bar) {
        ticks++;
        while (!hits.isEmpty() && ticks - hits.peekFirst().tick() > WINDOW) hits.pollFirst();

        engaged = DragonFx.players(level, portal, ENGAGE_RADIUS);
        if (bar != null) {
            for (class_3222 p : engaged) bar.method_14088(p);
        }
        threat.tick(dragon, engaged);
        tickMark(dragon);
        target = marked != null && markTicks > 0 ? marked : threat.pick(engaged, target, dragon);

        int hugging = 0;
        for (class_3222 p : engaged) {
            if (p.method_5739(dragon) <= HUG_DISTANCE) hugging++;
        }
        huggingTicks = hugging > 0 ? huggingTicks + 1 : 0;

        class_3222 t = target;
        if (t == null) {
            healing = gliding = pillaring = aiming = blocking = false;
            airTicks = glidingTicks = kitingTicks = 0;
            return;
        }
        gliding = t.method_6128();
        glidingTicks = gliding ? glidingTicks + 1 : 0;
        airTicks = t.method_24828() ? 0 : airTicks + 1;
        // Standing on a tower of blocks well above the island.
        pillaring = t.method_24828() && t.method_23318() > portal.field_1351 + 8;
        blocking = t.method_6039();
        class_1839 use = t.method_6115() ? t.method_6030().method_7976() : class_1839.field_8952;
        aiming = use == class_1839.field_8953 || use == class_1839.field_8947
                || use == class_1839.field_63380 || use == class_1839.field_8951;
        healing = use == class_1839.field_8950 || use == class_1839.field_8946;
        kitingTicks = t.method_5739(dragon) > KITE_DISTANCE ? kitingTicks + 1 : 0;
    }

    /** In a group, marks a player other than the focus every 20-30 s for 6 s. */
    private void tickMark(class_1510 dragon) {
        if (markTicks > 0) {
            markTicks--;
            if (marked == null || !engaged.contains(marked)) {
                markTicks = 0;
                marked = null;
            }
            return;
        }
        marked = null;
        if (engaged.size() < 2 || target == null || --markTimer > 0) return;
        markTimer = 400 + dragon.method_59922().method_43048(201);
        List<class_3222> others = new ArrayList<>(engaged);
        others.remove(target);
        if (others.isEmpty()) return;
        marked = others.get(dragon.method_59922().method_43048(others.size()));
        markTicks = 120;
    }

    void reset() {
        threat.clear();
        hits.clear();
        engaged = List.of();
        target = null;
        marked = null;
        idleTicks = markTicks = airTicks = glidingTicks = kitingTicks = huggingTicks = 0;
        markTimer = 400;
        healing = gliding = pillaring = aiming = blocking = false;
    }
}
