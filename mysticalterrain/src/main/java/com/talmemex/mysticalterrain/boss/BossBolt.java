/*
 * Launches and flies a styled boss projectile: shoot spawns it with an owner, style, damage and
 * velocity, and the fluent setters then add burst radius, effect, gravity, homing, lifetime, fire
 * and rehit. On the server each tick counts down its life, steers toward a living homing target,
 * applies gravity and checks for collisions, which reach the entity or block hit handlers. Both
 * handlers end in impact, which deals burst damage when aoe is above zero, plays style particles
 * and sound, and removes the bolt. On the client the tick only spawns trail particles and advances
 * position, and the style travels as an ordinal in synced entity data so both sides pick the same
 * visuals.
 */
package com.talmemex.mysticalterrain.boss;

import com.talmemex.mysticalterrain.boss.entity.WardenShade;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.boss.vfx.VfxOptions;
import com.talmemex.mysticalterrain.boss.vfx.VfxParticles;

import java.util.Locale;

import net.minecraft.class_11978;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1675;
import net.minecraft.class_1676;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_9381;

import org.jspecify.annotations.Nullable;

/**
 * A boss projectile with optional gravity, homing, AoE payload, status effect and fire.
 */
public class BossBolt extends class_1676 {

    /**
     * STYLE stores these ordinals, so reordering or inserting constants changes which style an
     * existing ordinal decodes to.
     */
    public enum Style { THORN, SHADOW, RUNE, STAR, ICE, METEOR, SPORE, SAND, VOID }

    /**
     * Synced integer holding the Style ordinal; the data builder below defaults it to 0, which is
     * THORN.
     */
    private static final class_2940<Integer> STYLE =
            class_2945.method_12791(BossBolt.class, class_2943.field_13327);

    /**
     * Dealt once to the struck entity on a point hit, or once to each enemy inside the radius on a
     * burst.
     */
    private float damage = 6f;
    private double aoe = 0;                 // 0 = point hit, >0 = burst radius
    private @Nullable class_1293 effect;
    private double gravity = 0;             // per-tick downward
    /**
     * Used as the lerp fraction toward the target direction: 0 never steers, 1 replaces the
     * heading outright each tick.
     */
    private double homing = 0;              // 0..1 turn strength
    private @Nullable class_1309 homingTarget;
    /**
     * Ticks left before the server detonates the bolt in place; 120 ticks is six seconds at 20
     * ticks per second.
     */
    private int life = 120;
    private boolean setsFire;
    private boolean rehit;

    public BossBolt(class_1299<? extends BossBolt> type, class_1937 level) {
        super(type, level);
        this.field_5960 = true;
    }

    public static BossBolt shoot(class_3218 level, class_1309 owner, Style style,
                                 class_243 from, class_243 velocity, float damage) {
        // The bolt is added to the level before the caller chains any setters on the returned
        // instance, so those settings apply from its next tick onward.
        BossBolt b = new BossBolt(BossEntities.BOSS_BOLT, level);
        b.method_7432(owner);
        // Only the ordinal is stored; style() turns it back into the enum.
        b.field_6011.method_12778(STYLE, style.ordinal());
        b.damage = damage;
        b.method_5814(from.field_1352, from.field_1351, from.field_1350);
        b.method_18799(velocity);
        level.method_8649(b);
        // Per-style launch sound.
        BossSounds.play(level, from, "bolt." + style.name().toLowerCase(Locale.ROOT) + ".launch",
                1.4f, 0.9f + level.method_8409().method_43057() * 0.2f);
        return b;
    }

    public BossBolt aoe(double radius) { this.aoe = radius; return this; }
    public BossBolt effect(class_1293 e) { this.effect = e; return this; }
    public BossBolt gravity(double g) { this.gravity = g; return this; }
    /**
     * Passing a null target disables steering, because the tick checks for a non-null, living
     * target first.
     */
    public BossBolt homing(@Nullable class_1309 t, double strength) {
        this.homingTarget = t; this.homing = strength; return this;
    }
    public BossBolt life(int ticks) { this.life = ticks; return this; }
    public BossBolt fire() { this.setsFire = true; return this; }

    /** Reset the victim's hurt cooldown before damage, so repeated bolts can strike it again. */
    public BossBolt rehit() { this.rehit = true; return this; }

    /**
     * Indexes Style.values() by the synced ordinal, so a value outside the enum's range throws.
     */
    public Style style() { return Style.values()[field_6011.method_12789(STYLE)]; }

    protected void method_5693(class_2945.class_9222 b) {
        b.method_56912(STYLE, 0);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        class_243 v = this.method_18798();
        if (this.method_73183().method_8608()) {
            // Client: cosmetic trail + position advance; despawning and collisions are server-side.
            trail(v);
        } else {
            // Pre-decrement means that with the default 120, impact fires on the 120th server tick
            // at the current position, and the return skips steering and movement for that tick.
            if (--life <= 0) { impact((class_3218) this.method_73183(), method_73189()); return; }

            if (homingTarget != null && homingTarget.method_5805()) {
                // Direction from the bolt to the target, normalized and rescaled to the current
                // speed, so steering turns the bolt without speeding it up.
                class_243 want = homingTarget.method_33571().method_1020(method_73189()).method_1029()
                        .method_1021(v.method_1033());
                // With homing 0.25 the velocity moves a quarter of the way toward that direction
                // each tick, bending the path over several ticks.
                v = v.method_35590(want, homing);
            }
            // Applied after homing: with gravity 0.03 the vertical speed drops by 0.6 over 20
            // ticks, giving arc styles their curve.
            v = v.method_1031(0, -gravity, 0);       // gravity for arc styles
            method_18799(v);

            // Candidate entities are filtered through method_26958 below, so the owner-dependent
            // exclusions decide what can be struck.
            class_239 hit = class_1675.method_49997(this, this::method_26958);
            if (hit.method_17783() != class_239.class_240.field_1333) {
                // The return skips the position step below, since both hit handlers finish in
                // impact, which removes the bolt.
                this.method_59860(hit);
                return;
            }
        }

        // Position is advanced by hand on both sides; the client moves by its unmodified velocity,
        // while the server moves by the steered and gravity-adjusted one.
        method_5814(method_23317() + v.field_1352, method_23318() + v.field_1351, method_23321() + v.field_1350);
    }

    @Override
    protected boolean method_26958(class_1297 entity) {
        // Player-owned bolts skip players and bolts; others skip bosses, bolts and shades.
        if (this.method_24921() instanceof class_1657) {
            return super.method_26958(entity) && !(entity instanceof class_1657)
                    && !(entity instanceof BossBolt);
        }
        return super.method_26958(entity) && !(entity instanceof MysticalBoss)
                && !(entity instanceof BossBolt) && !(entity instanceof WardenShade);
    }

    protected void method_7454(class_3966 result) {
        // Point hits damage the struck entity here; bursts (aoe > 0) damage in impact().
        if (method_73183() instanceof class_3218 sl && aoe <= 0 && result.method_17782() instanceof class_1309 le) {
            class_1297 o = this.method_24921();
            // Zeroing the hurt timer before damage lets a bolt that lands during the victim's hurt
            // cooldown still deal its full damage.
            if (this.rehit) le.field_6008 = 0;
            le.method_64397(sl, method_48923().method_48815(this, o), damage);
            if (effect != null) le.method_37222(new class_1293(effect), o);
            if (setsFire) le.method_5639(4f);
        }
        // Runs for point and burst bolts alike, so an entity hit always ends the bolt.
        if (method_73183() instanceof class_3218 sl) impact(sl, result.method_17784());
    }

    @Override
    protected void method_24920(class_3965 result) {
        super.method_24920(result);
        if (method_73183() instanceof class_3218 sl) {
            // A block hit bursts at the exact hit location, so AoE bolts still damage enemies when
            // they strike the ground.
            impact(sl, result.method_17784());
            // Fire goes into the block space above the struck block, and only when that space is
            // air.
            if (setsFire && sl.method_8320(result.method_17777().method_10084()).method_26215())
                sl.method_8501(result.method_17777().method_10084(), class_2246.field_10036.method_9564());
        }
    }

    private void impact(class_3218 sl, class_243 at) {
        // Burst damage needs a living owner for the damage source and the enemy query; an
        // ownerless burst still plays its effects and is removed.
        if (aoe > 0 && this.method_24921() instanceof class_1309 owner) {
            // Every enemy returned for the impact point and radius takes the full damage; there is
            // no falloff with distance.
            for (class_1309 e : BossFx.enemies(sl, owner, at, aoe)) {
                if (this.rehit) e.field_6008 = 0;
                e.method_64397(sl, method_48923().method_48815(this, owner), damage);
                if (effect != null) e.method_37222(new class_1293(effect), owner);
                if (setsFire) e.method_5639(4f);
            }
        }
        // The burst particle count and spread grow with aoe: a point hit spawns 24 particles with
        // spread 0.3, while aoe 2 spawns 44 with horizontal spread 0.9.
        Style s = style();
        Vfx.Palette pal = palette(s);
        // Point hits bloom small, bursts bloom to the AoE radius.
        if (aoe > 0) {
            // The explosion size is floored at 1.2, so aoe 0.5 still blooms at 1.2 while aoe 3
            // blooms at 3.
            Vfx.explosion(sl, at, pal, Math.max(1.2, aoe));
        } else {
            Vfx.impact(sl, at, pal, 0.6);
        }
        // Per-style burst particles.
        sl.method_65096(burstParticle(s), at.field_1352, at.field_1351, at.field_1350,
                24 + (int) (aoe * 10), 0.3 + aoe * 0.3, 0.3, 0.3 + aoe * 0.3, 0.08);
        if (s == Style.METEOR || s == Style.STAR) { // extra explosion flash
            sl.method_65096(class_2398.field_11236,
                    at.field_1352, at.field_1351, at.field_1350, 1, 0, 0, 0, 0);
        }
        // A per-style sound looked up by name wins; when it is null, impactSound supplies a
        // built-in fallback.
        class_3414 custom =
                BossSounds.event("bolt." + s.name().toLowerCase(Locale.ROOT) + ".impact");
        // Pitch is randomized between 0.9 and 1.1 each impact.
        sl.method_43128(null, at.field_1352, at.field_1351, at.field_1350,
                custom != null ? custom : impactSound(s), class_3419.field_15251,
                1.6f, 0.9f + this.field_5974.method_43057() * 0.2f);
        // Removal comes last, after damage, particles and sound have used the bolt's state.
        method_31472();
    }

    /** Style → Vfx palette (shared by all style-colored bolt FX). */
    public static Vfx.Palette palette(Style s) {
        // The switch has no default, so adding a Style without a case here fails to compile.
        return switch (s) {
            case THORN -> Vfx.Palette.FAE;
            case SHADOW -> Vfx.Palette.SHADOW;
            case RUNE -> Vfx.Palette.ARCANE;
            case STAR -> Vfx.Palette.STAR;
            case ICE -> Vfx.Palette.FROST;
            case METEOR -> Vfx.Palette.FIRE;
            case SPORE -> Vfx.Palette.SPORE;
            case SAND -> Vfx.Palette.SAND;
            case VOID -> Vfx.Palette.VOID;
        };
    }

    /**
     * Per-style in-flight glow: a lit core with a halo, a fading trail back along the velocity,
     * and an occasional spark, all in the style's palette.
     */
    private void glowTrail(Style s, class_243 v) {
        var pal = palette(s);
        class_2396<VfxOptions> flare = VfxParticles.type(VfxParticles.Kind.FLARE);
        class_2396<VfxOptions> spark = VfxParticles.type(VfxParticles.Kind.SPARK);
        // For example, aoe 2 gives size 1.4, and the halo drawn at 1.8 times that is 2.52.
        float size = 0.9f + (float) aoe * 0.25f;       // AoE bolts glow larger
        // halo + core at the bolt, three steps of fading trail back along -v, one spark
        method_73183().method_8406(new VfxOptions(flare, pal.glow(), size * 1.8f, 5, 0f),
                method_23317(), method_23318(), method_23321(), 0, 0, 0);
        method_73183().method_8406(new VfxOptions(flare, pal.core(), size, 3, 0f),
                method_23317(), method_23318(), method_23321(), 0, 0, 0);
        // Steps sit 0.25, 0.5 and 0.75 of one tick's velocity behind the bolt, shrinking to 1.1,
        // 0.8 and 0.5 times size while living 8, 10 and 12 ticks.
        for (int i = 1; i <= 3; i++) {
            double k = i * 0.25;
            method_73183().method_8406(new VfxOptions(flare, pal.glow(),
                            size * (1.4f - i * 0.3f), 6 + i * 2, 0f),
                    method_23317() - v.field_1352 * k, method_23318() - v.field_1351 * k,
                    method_23321() - v.field_1350 * k, 0, 0, 0);
        }
        // On about half of the ticks a spark drifts backward at 0.3 of the velocity with small
        // random jitter.
        if (this.field_5974.method_43048(2) == 0) {
            method_73183().method_8406(new VfxOptions(spark, pal.core(), 0.25f, 10, 0f),
                    method_23317(), method_23318(), method_23321(),
                    -v.field_1352 * 0.3 + this.field_5974.method_43059() * 0.04,
                    -v.field_1351 * 0.3 + this.field_5974.method_43059() * 0.04,
                    -v.field_1350 * 0.3 + this.field_5974.method_43059() * 0.04);
        }
    }

    /** Client-side trail: the palette glow plus per-style trail and accent particles. */
    private void trail(class_243 v) {
        Style s = style();
        glowTrail(s, v);
        // Three trail particles sit at 0, 1/3 and 2/3 of a tick's travel behind the bolt, each
        // drifting up to 0.01 per axis.
        for (int i = 0; i < 3; i++) {
            double f = i / 3.0;
            method_73183().method_8406(trailParticle(s),
                    method_23317() - v.field_1352 * f, method_23318() - v.field_1351 * f,
                    method_23321() - v.field_1350 * f, (field_5974.method_43058() - 0.5) * 0.02,
                    (field_5974.method_43058() - 0.5) * 0.02, (field_5974.method_43058() - 0.5) * 0.02);
        }
        // One chance in three per tick for the style's accent particle.
        if (field_5974.method_43048(3) == 0) {
            method_73183().method_8406(accentParticle(s), method_23317(), method_23318(), method_23321(), 0, 0, 0);
        }
    }

    private static class_2394 trailParticle(Style s) {
        return switch (s) {
            case THORN -> new class_2390(0x6FD06A, 1.2f);
            case SHADOW -> class_2398.field_11233;
            case RUNE -> class_2398.field_11215;
            case STAR -> class_2398.field_11207;
            case ICE -> class_2398.field_28013;
            case METEOR -> class_2398.field_11240;
            case SPORE -> class_2398.field_28803;
            case SAND -> new class_2390(0xE0C07A, 1.4f);
            case VOID -> class_2398.field_11214;
        };
    }

    private static class_2394 accentParticle(Style s) {
        return switch (s) {
            case THORN -> class_2398.field_43379;
            case SHADOW -> class_2398.field_23114;
            case RUNE -> class_9381.method_58256(class_2398.field_11226, 0xFF60E0FF);
            case STAR -> class_2398.field_11248;
            case ICE -> class_2398.field_11230;
            case METEOR -> class_2398.field_11237;
            case SPORE -> class_2398.field_22249;
            case SAND -> class_2398.field_23956;
            case VOID -> class_2398.field_23190;
        };
    }

    private static class_2394 burstParticle(Style s) {
        return switch (s) {
            case THORN -> class_2398.field_43379;
            case SHADOW -> class_2398.field_38002;
            case RUNE -> class_2398.field_11208;
            case STAR -> class_2398.field_11248;
            case ICE -> class_2398.field_28013;
            case METEOR -> class_2398.field_11239;
            case SPORE -> class_2398.field_28803;
            case SAND -> class_2398.field_23956;
            case VOID -> class_11978.method_74410(class_2398.field_11216, 1.0f);
        };
    }

    /**
     * Styles without a case here, namely THORN, SPORE and SAND, along with VOID, fall back to the
     * default sound.
     */
    private static class_3414 impactSound(Style s) {
        return switch (s) {
            case ICE -> class_3417.field_15081;
            case METEOR -> class_3417.field_15152.comp_349();
            case STAR, RUNE -> class_3417.field_26979;
            case SHADOW -> class_3417.field_23060.comp_349();
            default -> class_3417.field_15037;
        };
    }

    public boolean method_31746() {
        return false;
    }

    public boolean method_5863() {
        return false;
    }
}
