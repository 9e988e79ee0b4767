package com.talmemex.mysticalterrain.boss.entity;

import com.talmemex.mysticalterrain.boss.BossAction;
import com.talmemex.mysticalterrain.boss.BossBolt;
import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.RealmMob;
import com.talmemex.mysticalterrain.boss.RealmMobs;
import com.talmemex.mysticalterrain.boss.ai.BossContext;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1259;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_5132;
import net.minecraft.class_6880;
import net.minecraft.class_8103;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.manager.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * <b>Mycelord</b>, a fungal boss. Its attacks build spore infestation stacks on players (five stacks
 * burst), seed the arena with blight patches, spore mines and hyphal strips, and it can burrow and
 * re-emerge under its target. Phase 3 turns the palette to rot and adds a spore storm; at the end it
 * casts The Last Bloom, which breaks into a husk rupture if its shield is broken first.
 */
public class MycelordBoss extends MysticalBoss {
  private static final BossSounds SOUNDS = BossSounds.of("mycelord");
  private static final Vfx.Palette P = Vfx.Palette.SPORE.withDebris(Vfx.Debris.ASH);
  /** The rotting violet palette of phase 3 and the ultimates. */
  private static final Vfx.Palette ROT =
      new Vfx.Palette(0xF2E0FF, 0xC04AE8, 0x2A1A2E).withDebris(Vfx.Debris.ASH);
  private static final int VIOLET = 0xC04AE8;
  private static final int TEAL = 0x40E8C8;
  /** The hyphal-impale fan: four spikes, one per hit. */
  private static final float[] IMPALE_YAW = {-30f, 30f, -12f, 12f};
  private static final int[] IMPALE_TICK = {16, 20, 24, 28};
  /** {forward, side} offset of each impale spike's root from the lord. */
  private static final double[][] IMPALE_AT = {{0.3, 2.8}, {0.3, -2.8}, {-1.5, 1.5}, {-1.5, -1.5}};
  private static final double[] IMPALE_LEN = {16, 16, 18, 18};
  /** Burrow tick at which the emerge spot is chosen, and the lead/telegraph length used for it. */
  private static final int EMERGE_DRAW = 16;
  private static final int EMERGE_FILL = 21;
  // Per-boss ground-hazard caps.
  private static final int MAX_PATCHES = 8, MAX_MINES = 10, MAX_STRIPS = 8, MAX_SPORELINGS = 8;
  /** Ground speeds the walk and run clips are authored for. */
  private static final double WALK_FEET = 1.68, RUN_FEET = 3.88;

  public static final float WIDTH = 3.0f, HEIGHT = 6.0f;
  public static final boolean FIRE_IMMUNE = false;

  public static class_5132.class_5133 attributes() {
    return MysticalBoss.bossAttributes(960.0, 16.0, 0.22, 12.0);
  }

  public MycelordBoss(class_1299<? extends class_1588> type, class_1937 level) {
    super(type, level, "mycelord", class_1259.class_1260.field_5780);
  }

  @Override protected boolean v2() { return true; }
  @Override public float defense() { return 0.42f; }
  @Override public int bossLevel() { return 66; }
  @Override public float poiseMax() { return 150f; }
  @Override public int enrageTicks() { return 7200; }   // 6 min
  @Override protected double runSpeed() { return 1.35; }
  @Override protected double preferredDistance() { return 5.0; }
  @Override protected boolean canDodge() { return true; }
  @Override protected boolean preferBlink() { return false; }
  @Override protected float[] phaseThresholds() { return new float[] { 0.75f, 0.50f, 0.25f }; }
  @Override public int introTicks() { return 140; }
  @Override public int deathTicks() { return 150; }

  // Phase 3 switches to the rot palette.
  @Override public Vfx.Palette palette() { return phase() >= 3 ? ROT : P; }
  private Vfx.Palette pal() { return palette(); }

  @Override protected boolean isHeld(String anim) { return "rhizome_dive".equals(anim); }
  /** Untouchable while buried. */
  @Override protected boolean immune() { return underground; }


  // ===== attack pool ===========================================================

  @Override
  protected void defineActions(List<BossAction> out) {
    // --- core melee ---
    out.add(BossAction.of("shelf_cleave", 1.4, 0.60)
        .range(0, 6.5).cooldown(50).weight(14).tags("melee").lockFacing().advance(0.35, 0.6, 0.2)
        .telegraph(0.0, 0.60).combo("rootgrasp_rake", 0.35f)
        .utility((b, t, c) -> c.targetBlocking ? 0.6f : 1f)
        .start((b, level, t, i) -> { begin(); aim(t, 6, 180f); setAnchor(level, 2.0);
          // The 12-tick cone is the 0.60 s until the hit.
          Vfx.telegraphCone(level, anchor, anchorYaw, 65f, 6.5, 12, pal()); })
        .hit((b, level, t, i) -> {
          for (var e : sector(level, anchor, anchorYaw, 65f, 6.5)) {
            physical(level, e, 18f); shove(e, method_73189(), 1.1, 0.35); Vfx.impact(level, mid(e), pal(), 0.7);
          }
          Vfx.slashArc(level, local(0.4, 2.4, 0), anchorYaw, 0f, 8f, 6, pal(), 210f);
        })
        .end((b, level, t, i) -> guard(i)));

    out.add(BossAction.of("rootgrasp_rake", 1.25, 0.50)
        .range(0, 6).cooldown(60).weight(11).tags("melee").lockFacing().advance(0.15, 0.5, 0.15)
        .telegraph(0.0, 0.50).combo("cap_crash_feint", 0.15f).combo("cap_crash", 0.25f)
        .start((b, level, t, i) -> { begin(); aim(t, 6, 90f); setAnchor(level, 2.05);
          Vfx.telegraphCone(level, anchor, anchorYaw, 45f, 6.0, 10, pal()); })
        .hit((b, level, t, i) -> {
          var hand = local(1.2, 1.8, 1.0);
          for (var e : sector(level, anchor, anchorYaw, 45f, 6.0)) {
            // A guarding target still takes the hit, but not the affliction or infestation.
            boolean guarded = e.method_62821() != null;
            physical(level, e, 16f);
            if (!guarded) { afflict(e, class_1294.field_5920, 60, 0); infest(level, e, 1); }
            // Bodies more than 2.5 blocks from him are pulled in by the negative shove instead of
            // pushed away.
            if (e.method_73189().method_1020(method_73189()).method_37267() > 2.5)
              shove(e, method_73189(), -0.9, 0.15);   // yank the far ones into reach
          }
          Vfx.claw(level, hand, anchorYaw, 20f, 5.5, pal());
          Vfx.debris(level, hand, Vfx.Debris.ASH, pal().glow(), 8, 0.2);
        })
        .end((b, level, t, i) -> { guard(i);
          // The feint window opens only when the rake ends with -1. An interrupted rake (-2)
          // leaves chainTick alone.
          if (i == -1) chainTick = field_6012; }));

    out.add(BossAction.of("cap_crash", 2.0, 0.95)
        .range(0, 8.5).cooldown(140).weight(12).tags("melee aoe guard_break")
        .lockFacing().superArmor().telegraph(0.0, 0.95)
        .utility((b, t, c) -> c.targetHealth < 0.35f ? 1.5f : 1f)
        .start((b, level, t, i) -> { begin(); aim(t, 10, 90f); setAnchor(level, 0.5);
          Vfx.telegraphLine(level, anchor, dirOf(anchorYaw), 8.0, 3.6, 19, pal()); })
        .tick((b, level, t, tick) -> {   // spores gather at the cap before the fall
          // The spores gather on ticks 8–18, ending just before the hit at 0.95 s (tick 19).
          if (tick >= 8 && tick <= 18 && tick % 2 == 0)
            Vfx.gather(level, local(0.0, 5.2, 0.0), pal(), 3.0, 8);
        })
        .hit((b, level, t, i) -> capCrash(level, 2.1, 32f, 1.4))
        .end((b, level, t, i) -> guard(i)));

    out.add(BossAction.of("cap_crash_feint", 2.6, 1.45)
        .range(0, 8.5).cooldown(160).phase(2).weight(6).tags("melee aoe guard_break")
        .lockFacing().superArmor().telegraph(0.0, 1.45)
        .when((b, t) -> field_6012 - chainTick <= 1)   // only right after a rake
        .start((b, level, t, i) -> { begin(); aim(t, 12, 90f); setAnchor(level, 0.5);
          Vfx.telegraphLine(level, anchor, dirOf(anchorYaw), 8.0, 4.4, 29, pal()); })
        .tick((b, level, t, tick) -> {
          // Tick 19 is when the plain crash would land. The real hit comes at 1.45 s (tick 29),
          // where the 29-tick line ends.
          if (tick == 19) {   // the feint: loud, but harmless
            Vfx.smoke(level, local(2.5, 0.3, 0.0), pal().smoke(), 6, 1.2, 0.8);
            Vfx.shake(level, method_73189(), 16.0, 0.25, 4);
          } else if (tick >= 20 && tick <= 28 && tick % 2 == 0)   // the real crash winds up
            Vfx.gather(level, local(0.0, 5.2, 0.0), pal(), 3.0, 8);
        })
        .hit((b, level, t, i) -> capCrash(level, 2.5, 36f, 1.7))   // lands heavier than the plain crash
        .end((b, level, t, i) -> guard(i)));

    // Rootquake Stomp — a stomp, then a follow-up that rolls out as a wave from phase 2.
    out.add(BossAction.of("rootquake_stomp", 1.8, 0.70, 1.2)
        .range(0, 6.5).cooldown(100).weight(9).tags("melee aoe").superArmor().telegraph(0.0, 1.2)
        .combo("rot_grasp", 0.25f)
        .utility((b, t, c) -> c.surroundCount >= 2 ? 1.8f : c.dist < 4 ? 1.2f : 0.7f)
        .start((b, level, t, i) -> { begin(); Vfx.telegraphCircle(level, feet(level), 5.0, 14, pal()); })
        .hit((b, level, t, i) -> {
          var f = feet(level);
          // The second hit comes 0.5 s (10 ticks) after the first, so the 10-tick ring warns
          // exactly until it.
          if (i == 0) {
            BossFx.slam(level, this, f, 5.0, 22f, 1.2);
            Vfx.heavyImpact(level, f, pal(), 1.0);
            Vfx.groundCrack(level, f, 5.0, pal());
            Vfx.telegraphCircle(level, f, phase() >= 2 ? 9.0 : 4.0, 10, pal());
          } else if (phase() >= 2) {
            wave(level, f, 9.0, 12, 20f, 1.0);
            Vfx.heavyImpact(level, f, pal(), 1.2);
          } else {
            BossFx.slam(level, this, f, 4.0, 10f, 0.8);
            Vfx.shockwave(level, f, pal(), 4.0);
          }
        })
        .end((b, level, t, i) -> guard(i)));

    // Sporeback Eruption — catches players behind him: the back sacs erupt and shove them away.
    out.add(BossAction.of("sporeback_eruption", 1.1, 0.45)
        .range(0, 7).cooldown(80).weight(10).tags("melee aoe behind").lockFacing()
        .telegraph(0.0, 0.45).combo("shelf_cleave", 0.35f)
        .start((b, level, t, i) -> { begin(); anchor = feet(level); anchorYaw = method_36454() + 180f;
          Vfx.telegraphCone(level, anchor, anchorYaw, 70f, 7.0, 9, pal());
          Vfx.chargeUp(level, sacs(), pal(), 9); })
        .hit((b, level, t, i) -> {
          var sacs = local(0.2, 4.0, 0.0);
          for (var e : sector(level, anchor, anchorYaw, 70f, 7.0)) {
            magic(level, e, 20f); afflict(e, class_1294.field_5899, 60, 1); infest(level, e, 2);
            shove(e, method_73189(), 1.3, 0.4);
          }
          Vfx.explosion(level, sacs, pal(), 2.0); Vfx.streaks(level, sacs, fwd().method_1021(-1), pal(), 12);
          Vfx.smoke(level, sacs, pal().smoke(), 12, 2.0, 2.0);
        })
        .end((b, level, t, i) -> guard(i)));

    // Rot Grasp — grabs the player in front, holds them up at the hand, then slams them into the
    // marked crater. Phase 2+, never against fliers.
    out.add(BossAction.of("rot_grasp", 2.4, 0.55, 1.6)
        .range(0, 6.5).cooldown(220).phase(2).weight(9).tags("melee guard_break").lockFacing().superArmor().advance(0.4, 0.55, 0.25)
        .telegraph(0.0, 1.6)
        .utility((b, t, c) -> c.targetFlying ? 0f : c.dist < 5 ? 1.3f : 1f)
        .start((b, level, t, i) -> { begin(); releaseGrab(); aim(t, 8, 90f); setAnchor(level, 1.5);
          Vfx.telegraphCone(level, anchor, anchorYaw, 30f, 6.5, 11, pal());
          // The crater marks where the grabbed body will be slammed.
          grabSpot = groundAt(level, feet(level).method_1019(dirOf(anchorYaw).method_1021(3.5)), 6);
          Vfx.telegraphCircle(level, grabSpot, 3.5, 32, pal()); })
        .tick((b, level, t, tick) -> {   // hold the grabbed player through ticks 12–31
          var g = grabbed;
          if (g == null || tick < 12 || tick > 31) return;
          // The grab is released if the body is dead, in another level, or more than 12 blocks
          // away (144 squared).
          if (!g.method_5805() || g.method_73183() != method_73183() || g.method_5858(this) > 144) { releaseGrab(); return; }
          // Tick 12 is the tick after the grab hit at 0.55 s (tick 11). k rises by 1/13 per tick
          // and reaches 1 at tick 24, after which the hand stays at forward 1.6, up 4.2. The slam
          // hit at 1.6 s falls on tick 32, just after the hold ends.
          double k = Math.min(1.0, (tick - 11) / 13.0);
          var hand = local(3.6 - 2.0 * k, 0.9 + 3.3 * k, 0.6);   // the hand lifts over time
          // Each tick closes 60% of the gap between the body and the hand.
          g.method_18799(hand.method_1020(g.method_73189()).method_1021(0.6));   // pulled toward the hand
          g.field_6037 = true; g.method_38785();
          if (tick % 10 == 0) { afflict(g, class_1294.field_5920, 40, 1); infest(level, g, 1); }
          if (tick % 3 == 0) Vfx.sparks(level, hand, pal().glow(), 6, 0.2, 0.14);
        })
        .hit((b, level, t, i) -> {
          if (i == 0) { grab(level); return; }   // first hit: the grab
          var g = grabbed; var at = grabSpot;
          if (g != null && g.method_5805()) {   // second hit: the slam
            // The body is placed 0.1 above the crater and its motion zeroed before the damage, so
            // the slam always lands on the marked spot.
            g.method_5859(at.field_1352, at.field_1351 + 0.1, at.field_1350); g.method_18799(class_243.field_1353);
            physical(level, g, 28f); afflict(g, class_1294.field_5909, 40, 2); infest(level, g, 2);
          }
          // The grabbed body is skipped here so the crater never hits it a second time.
          for (var e : column(level, at, 3.5, 1.5, 3.0))
            if (e != g) physical(level, e, 14f);   // the crater catches bystanders too
          releaseGrab();
          if (g != null && g.method_5805()) shove(g, method_73189(), 0.4, 0.8);
          Vfx.heavyImpact(level, at, pal(), 1.3); Vfx.groundCrack(level, at, 3.5, pal());
        })
        .end((b, level, t, i) -> { guard(i); releaseGrab(); }));

    // Puffball Vault — leaps in an arc to a foothold near the target and slams down; from phase 2
    // the landing leaves a ring of spore mines.
    out.add(BossAction.of("puffball_vault", 2.4, 0.50, 1.5)
        .range(7, 24).cooldown(200).weight(9).tags("gap_closer aoe").lockFacing().superArmor()
        .telegraph(0.5, 1.5)
        .utility((b, t, c) -> vaultScore(t, c))
        .start((b, level, t, i) -> { begin(); vaulting = false; aim(t, 20, 180f); })
        .tick((b, level, t, tick) -> {
          if (tick < 10) {   // spores gather at his feet
            if (tick % 3 == 0) Vfx.gather(level, feet(level), pal(), 2.5, 6);
            return;
          }
          // The launch hit at 0.5 s (tick 10) sets vaulting, and the landing hit at 1.5 s is tick
          // 30. If the launch never ran, vaulting stays false and there is no flight.
          if (tick <= 10 || tick > 30 || !vaulting) return;
          double s = (tick - 10) / 20.0;   // progress along the flight
          // 4·s·(1−s) is 0 at both ends and 1 at s = 0.5, so the arc peaks exactly vaultApex above
          // the straight line at the midpoint. Flight ticks 11–30 give s = 0.05 … 1.0.
          var p = vaultFrom.method_35590(vaultTo, s).method_1031(0, vaultApex * 4.0 * s * (1.0 - s), 0);   // parabola
          var v = p.method_1020(method_73189());
          // Each tick's step is capped at 3 blocks (9 squared) so a long jump cannot teleport him
          // in one tick.
          if (v.method_1027() > 9.0) v = v.method_1029().method_1021(3.0);   // cap the per-tick step
          method_18799(v);
          // Steps shorter than 0.05 (0.0025 squared) keep the old facing, so a near-zero vector
          // cannot swing him to an arbitrary yaw.
          if (v.method_37268() > 0.0025)
            face((float) (class_3532.method_15349(v.field_1350, v.field_1352) * 57.2957763671875) - 90f);   // face the flight direction
          if (tick % 2 == 0) Vfx.trail(level, local(0.0, 3.0, 0.0), pal(), 1.2);
        })
        .hit((b, level, t, i) -> { if (i == 0) vaultLaunch(level, t); else vaultLand(level); })
        .end((b, level, t, i) -> { guard(i);
          if (vaulting || i == -2) method_5875(false);   // cancelled mid-air: fall
          vaulting = false; }));

    // Rhizome Dive — burrows underground; ownCourse() steers him there and forces the emerge.
    out.add(BossAction.of("rhizome_dive", 1.6, 1.1)
        .range(6, 32).cooldown(320).phase(1).weight(8).tags("mobility gap_closer").lockFacing().superArmor()
        .utility((b, t, c) -> !canBurrow() ? 0f : (c.targetUnreachable ? 2f : 1f) * (c.kitingTicks > 60 ? 1.5f : 1f))
        .start((b, level, t, i) -> { begin(); Vfx.groundCrack(level, feet(level), 3.5, pal()); })
        .tick((b, level, t, tick) -> {   // ticks 4–22: digging in, then at 25: vanish
          if (tick >= 4 && tick <= 22 && tick % 4 == 0) {
            var f = feet(level);
            Vfx.debris(level, f, Vfx.Debris.ASH, pal().smoke(), 8, 0.2);
            Vfx.smoke(level, f, pal().smoke(), 4, 1.5, 0.6);
          }
          // The burrow hit at 1.1 s (tick 22) sets underground, so by tick 25 he is under unless
          // the cast was cut short.
          if (tick == 25 && underground) method_5648(true);   // hidden while buried
        })
        .hit((b, level, t, i) -> {
          underground = true;
          // Phases 0 and 1 stay under for 44 ticks, phase 2 for 36 and phase 3 for 28. ownCourse
          // counts this down by one each tick.
          burrowTicks = 44 - 8 * Math.max(0, phase() - 1);   // later phases stay under for less time
          emergeAt = null;
          Vfx.explosion(level, feet(level), pal(), 1.4);
        })
        .end((b, level, t, i) -> { guard(i);
          // An interrupted dive surfaces without the emerge, so no eruption damage follows.
          if (i == -2) surface(level, false); }));   // interrupted: come back up without the emerge

    // Rhizome Emerge — the eruption that ends a dive. Only ever forced, never picked.
    out.add(BossAction.of("rhizome_emerge", 1.8, 0.25)
        .range(0, 64).cooldown(0).weight(1).tags("aoe gap_closer").anyTarget().superArmor()
        .when((b, t) -> false).combo("shelf_cleave", 0.4f).combo("rot_grasp", 0.2f)
        .start((b, level, t, i) -> begin())
        .hit((b, level, t, i) -> {
          var f = feet(level);
          for (var e : column(level, f, 4.5, 1.5, 4.0)) physical(level, e, 30f);
          BossFx.launch(level, this, f, 4.5, 1.0);
          Vfx.heavyImpact(level, f, pal(), 1.6);
          Vfx.pillar(level, f, pal(), 9.0, 1.4);
          Vfx.groundCrack(level, f, 4.5, pal());
          Vfx.debris(level, f, Vfx.Debris.ASH, pal().glow(), 24, 0.4);
          if (phase() >= 2)   // six delayed spikes in a ring around the eruption
            for (int k = 0; k < 6; k++) {
              // The six spikes sit 60° apart, 6 blocks out, each with up to 0.3 rad of random
              // extra angle, and hit 8 ticks after the eruption.
              double a = k * Math.PI / 3 + method_59922().method_43058() * 0.3;
              var s = groundAt(level, f.method_1031(Math.cos(a) * 6, 0, Math.sin(a) * 6), 6);
              Vfx.telegraphCircle(level, s, 1.3, 8, pal());
              later(8, () -> {
                for (var e : column(level, s, 1.3, 1.0, 3.0)) physical(level, e, 12f);
                Vfx.pillar(level, s, pal(), 3.0, 0.6);
                Vfx.shards(level, s.method_1031(0, 0.5, 0), pal().glow(), 8, 0.35);
              });
            }
        })
        .end((b, level, t, i) -> guard(i)));

    // Rhizome Snare — roots the target's predicted spot, slows them hard and drags them toward him.
    out.add(BossAction.of("rhizome_snare", 1.6, 0.85)
        .range(8, 26).cooldown(240).phase(1).weight(8).tags("ranged gap_closer punish")
        .telegraph(0.15, 0.85).combo("rot_grasp", 0.35f).combo("shelf_cleave", 0.3f)
        .utility((b, t, c) -> (c.kitingTicks > 60 ? 1.5f : 1f) * (c.targetFlying ? 1.5f : 1f))
        .start((b, level, t, i) -> { begin(); snareAt = null; })
        .tick((b, level, t, tick) -> {   // tick 3: pick the snare spot and mark it
          // Marking on tick 3 with a 14-tick ring and a 14-tick lead ends exactly at the hit at
          // 0.85 s (tick 17).
          if (tick != 3 || t == null) return;
          var at = groundAt(level, predict(t, 14), 40);
          snareAt = at;
          Vfx.telegraphCircle(level, at, 2.2, 14, pal());
          var f = feet(level);
          var vec = at.method_1020(f).method_61890();
          if (vec.method_1027() > 0.01)
            Vfx.telegraphLine(level, f, vec.method_1029(), vec.method_1033(), 1.2, 14, pal());
        })
        .hit((b, level, t, i) -> {
          var at = snareAt;
          if (at == null) return;
          for (var e : column(level, at, 2.2, 1.0, 8.0)) {
            magic(level, e, 14f);
            afflict(e, class_1294.field_5909, 25, 6);
            infest(level, e, 1);
            // This uses the same glider knock-down as the geyser.
            if (e.method_6128()) e.method_66281();
            Vfx.beam(level, local(0.6, 1.5, 1.5), e.method_73189().method_1031(0, 1, 0), pal(), 0.35, 12);
            // Drag toward the lord over 8 ticks, stopping once within 3.5 blocks.
            for (int k = 1; k <= 8; k++) later(k, () -> {
              // The drag stops early once the body is dead or within 3.5 blocks. Each tick
              // replaces the body's motion with 0.9 toward him and 0.12 up.
              if (!e.method_5805() || e.method_73189().method_1020(method_73189()).method_37267() <= 3.5) return;
              var v = method_73189().method_1020(e.method_73189()).method_61890().method_1029().method_1021(0.9);
              e.method_18800(v.field_1352, 0.12, v.field_1350);
              e.field_6037 = true;
            });
          }
          Vfx.pillar(level, at, pal(), 3.0, 0.8);
          Vfx.groundCrack(level, at, 2.2, pal());
        })
        .end((b, level, t, i) -> guard(i)));

    // --- ranged artillery ---
    out.add(BossAction.of("puffball_barrage", 2.2, 0.70, 1.05, 1.4)
        .range(5, 30).cooldown(110).weight(11).tags("ranged")
        .utility((b, t, c) -> c.dist > 10 ? 1.3f : 1f)
        .start((b, level, t, i) -> begin())
        .hit((b, level, t, i) -> {
          if (t == null) return;
          // Phase 0 throws 1 lob and later phases throw 2, with one more when enraged.
          int n = (phase() == 0 ? 1 : 2) + (enraged() ? 1 : 0);
          var first = groundAt(level, predict(t, 20), 24);   // the first lob leads the target
          var from = local(3.3, 2.2, 0.15);
          for (int j = 0; j < n; j++) {
            var at = j == 0 ? first : groundAt(level, BossFx.around(level, this, first, 2.5, 5.0), 6);   // the rest scatter
            lob(level, from, at);
            // Even-numbered lobs leave a mine 21 ticks later, one tick after the 20-tick lob
            // lands. With 2 lobs only the first leaves one; with 3, the first and third do.
            if (phase() >= 2 && j % 2 == 0) later(21, () -> addMine(level, at));
          }
          Vfx.flare(level, from, pal().glow(), 1.2, 5);
        })
        .end((b, level, t, i) -> guard(i)));

    // Gill Torrent — a spore cone from the gills that keeps tracking the target while it pours.
    out.add(BossAction.of("gill_torrent", 2.6, 1.0, 1.3, 1.6, 1.9)
        .range(3, 13).cooldown(160).weight(10).tags("ranged aoe").lockFacing().telegraph(0.0, 1.0)
        .utility((b, t, c) -> c.dist >= 4 && c.dist <= 10 ? 1.3f : 1f)
        .start((b, level, t, i) -> {
          begin(); aim(t, 12, 90f);
          boolean bloom = phase() >= 3;   // phase 3: wider and longer
          torrentHalf = bloom ? 40f : 30f;
          torrentRange = bloom ? 14.0 : 12.0;
          Vfx.telegraphCone(level, feet(level), method_36454(), torrentHalf, torrentRange, 20, pal());
        })
        .tick((b, level, t, tick) -> {   // slow tracking while the torrent pours
          // The hits fall at 1.0–1.9 s (ticks 20–38). Turning is limited to 3°, or 4.5° in phase
          // 3, on ticks 21–39 so the cone can be outrun.
          if (tick < 21 || tick > 39 || t == null) return;
          aim(t, 0, phase() >= 3 ? 4.5f : 3f);
        })
        .hit((b, level, t, i) -> {
          var f = feet(level); float yaw = method_36454();
          for (var e : sector(level, f, yaw, torrentHalf, torrentRange)) {
            magic(level, e, 9f); afflict(e, class_1294.field_5916, 100, 0);
            afflict(e, class_1294.field_5899, 40, 0); infest(level, e, 1);
          }
          var fw = dirOf(yaw); var maw = maw();
          Vfx.streaks(level, maw, fw.method_1031(0, -0.25, 0), pal(), 14);
          Vfx.smoke(level, maw.method_1019(fw.method_1021(torrentRange * 0.5)), pal().smoke(), 10, torrentRange * 0.35, 1.2);
          Vfx.debris(level, maw.method_1019(fw.method_1021(3)), Vfx.Debris.ASH, pal().glow(), 12, 0.5);
          // The billow spread is tan(half-angle)/2: about 0.29 for 30° and 0.42 for 40°.
          double spreadK = Math.tan(Math.toRadians(torrentHalf)) * 0.5;   // the billow widens with the cone
          for (int k = 1; k <= 6; k++) {
            // The six puffs are spaced at k/6.5 of the range, so the last sits at 6/6.5 and stays
            // inside the cone.
            double along = torrentRange * k / 6.5;
            var p = f.method_1019(fw.method_1021(along)).method_1031(0, 1.0 + 2.5 * (1.0 - k / 6.0), 0);   // sinks toward the far end
            level.method_65096(class_2398.field_22249, p.field_1352, p.field_1351, p.field_1350, 5, along * spreadK, 0.4, along * spreadK, 0.02);
          }
        })
        .end((b, level, t, i) -> guard(i)));

    // Blinding Sporebolt — a fast bolt at the predicted position; three in a fan from phase 2.
    out.add(BossAction.of("blinding_sporebolt", 0.9, 0.35)
        .range(6, 34).cooldown(120).weight(6).tags("ranged punish")
        .combo("puffball_vault", 0.30f)
        .utility((b, t, c) -> c.targetUnreachable ? 1.5f : 1f)
        .start((b, level, t, i) -> { begin(); Vfx.chargeUp(level, maw(), pal(), 7); boltAim = null;
          if (t != null) {
            // The lead is the distance divided by the bolt speed of 2.2 blocks per tick. For
            // example, a target 22 blocks away is led by 10 ticks.
            var aimAt = predict(t, Math.sqrt(method_5858(t)) / 2.2);   // lead by the bolt's travel time
            boltAim = aimAt;
            var f = feet(level); var vec = aimAt.method_1020(f).method_61890();
            if (vec.method_1027() > 0.01)
              Vfx.telegraphLine(level, f, vec.method_1029(), vec.method_1033(), 0.8, 7, pal());
          }
        })
        .hit((b, level, t, i) -> {   // fires at the aim frozen at the start
          var aimAt = boltAim;
          if (aimAt == null) return;
          // The aim is frozen at the start, 1 block above the predicted ground position.
          var maw = maw(); var dir = aimAt.method_1031(0, 1, 0).method_1020(maw).method_1029();
          int shots = phase() >= 2 ? 3 : 1;
          for (int k = 0; k < shots; k++) {
            // In phase 2 and later, the two extra bolts are turned 6° to either side of the main
            // line.
            var d = k == 0 ? dir : dir.method_1024((float) Math.toRadians(k == 1 ? 6 : -6));
            BossBolt.shoot(level, this, BossBolt.Style.SPORE, maw, d.method_1021(2.2), dmg(16f))
                .effect(new class_1293(class_1294.field_5919, 60, 0)).life(30);
          }
          Vfx.flare(level, maw, pal().glow(), 1.4, 5);
        })
        .end((b, level, t, i) -> guard(i)));

    // Skyrot Geyser — spore columns burst under predicted positions and slam fliers down.
    out.add(BossAction.of("skyrot_geyser", 1.6, 0.90)
        .range(0, 36).cooldown(140).weight(7).tags("ranged anti_air").combo("blinding_sporebolt", 0.3f)
        .utility((b, t, c) -> c.targetFlying || c.targetAirborne ? 1f : c.targetUnreachable ? 3f : 0.35f)
        .start((b, level, t, i) -> { begin(); geyserNext = null;
          // With no target, the geyser marks his own feet.
          anchor = t != null ? groundAt(level, predict(t, 18), 40) : feet(level);
          geyserMark(level, anchor, 18); })
        .tick((b, level, t, tick) -> {   // phase 2+: two more columns follow the first
          if (phase() < 2 || t == null) return;
          if (tick == 4) {
            var g2 = groundAt(level, predict(t, 22), 40);
            geyserNext = g2;
            geyserMark(level, g2, 18);
            // The 18-tick delay matches the 18-tick mark, so each column erupts as its ring ends.
            later(18, () -> geyser(level, g2));
          } else if (tick == 8 && geyserNext != null) {
            // 4 blocks past the second column along the target's motion.
            var v = ctx().target == t ? ctx().targetVelocity.method_61890() : t.method_18798().method_61890();
            // If the target is still, the lord-to-second-column direction is used, and if that is
            // zero too, his facing.
            var dir = v.method_1027() > 0.001 ? v.method_1029() : geyserNext.method_1020(method_73189()).method_61890();
            dir = dir.method_1027() > 1.0E-4 ? dir.method_1029() : fwd();
            var g2 = groundAt(level, geyserNext.method_1019(dir.method_1021(4)), 40);
            geyserMark(level, g2, 18);
            later(18, () -> geyser(level, g2));
          }
        })
        .hit((b, level, t, i) -> geyser(level, anchor))
        .end((b, level, t, i) -> guard(i)));

    // Hyphal Impale — four spike lines fan out one after another; phase 3 leaves strips behind.
    out.add(BossAction.of("hyphal_impale", 2.0, 0.80, 1.0, 1.2, 1.4)
        .range(3, 18).cooldown(170).phase(2).weight(10).tags("ranged aoe").lockFacing().telegraph(0.0, 1.4)
        .utility((b, t, c) -> c.dist > 6 ? 1.3f : 0.8f)
        .start((b, level, t, i) -> {
          begin(); aim(t, 12, 90f); anchorYaw = method_36454();
          var f = feet(level); var fw = dirOf(anchorYaw); var left = dirOf(anchorYaw - 90f);
          for (int k = 0; k < 4; k++) {
            var d = dirOf(anchorYaw + IMPALE_YAW[k]);
            impaleFrom[k] = groundAt(level, f.method_1019(fw.method_1021(IMPALE_AT[k][0])).method_1019(left.method_1021(IMPALE_AT[k][1])), 4);
            // The telegraph lengths 16, 20, 24 and 28 ticks are the hit times 0.8, 1.0, 1.2 and
            // 1.4 s, so each line's warning ends as its spike hits.
            Vfx.telegraphLine(level, impaleFrom[k], d, IMPALE_LEN[k], 2.0, IMPALE_TICK[k], pal());
          }
        })
        .hit((b, level, t, i) -> {   // one spike line per hit
          // i runs 0..3 over the four hit times and indexes every IMPALE_* array. A fifth hit time
          // would need a fifth entry in each.
          var from = impaleFrom[i];
          if (from == null) return;
          float yaw = anchorYaw + IMPALE_YAW[i]; var d = dirOf(yaw); double len = IMPALE_LEN[i];
          for (var e : rect(level, from, yaw, len, 1.3)) {
            physical(level, e, 20f);
            shove(e, method_73189(), 0.2, 0.7); infest(level, e, 1);
          }
          Vfx.groundCrack(level, from, 1.2, pal());
          // Pillars stand at 1, 3, 5 … blocks along the line. A 16-block line gets 8, the last at
          // 15.
          for (int s = 1; s <= (int) (len / 2.0); s++)   // a spike every two blocks
            Vfx.pillar(level, groundAt(level, from.method_1019(d.method_1021(s * 2 - 1)), 4), pal(), 2.5, 0.5);
          Vfx.shards(level, from.method_1019(d.method_1021(5)).method_1031(0, 0.6, 0), pal().glow(), 6, 0.35);
          Vfx.shards(level, from.method_1019(d.method_1021(len - 5)).method_1031(0, 0.6, 0), pal().glow(), 6, 0.35);
          Vfx.groundCrack(level, groundAt(level, from.method_1019(d.method_1021(len / 2)), 4), 2.5, pal());
          if (phase() >= 3) addStrip(from, yaw, len, 60);   // phase 3 leaves a hazard strip along the line
        })
        .end((b, level, t, i) -> guard(i)));

    // --- area denial ---
    // Spore Maelstrom — pulls everyone in while pulsing spore waves; the last pulse hits the center hard.
    out.add(BossAction.of("spore_maelstrom", 3.0, 1.0, 1.5, 2.0, 2.5).combo("rootquake_stomp", 0.5f)
        .range(0, 16).cooldown(260).phase(1).weight(8).tags("aoe").anyTarget().superArmor()
        .telegraph(0.0, 2.5).utility((b, t, c) -> (c.engagedPlayers >= 2 ? 1.4f : 1f) * (c.dist > 8 ? 1.3f : 1f))
        .start((b, level, t, i) -> { begin(); var f = feet(level);
          Vfx.vortex(level, f, 16.0, 10.0, pal(), 60);
          Vfx.runeCircle(level, f, 5.0, pal(), 60, 0.08f); })
        .tick((b, level, t, tick) -> {
          // The pull fires on ticks 12, 16 … 56, with strength 0.18 + 0.03 per phase.
          if (tick < 10 || tick > 56 || tick % 4 != 0) return;
          BossFx.pull(level, this, feet(level), 16.0, 0.18 + 0.03 * phase());
        })
        .hit((b, level, t, i) -> {
          var f = feet(level);
          for (var e : column(level, f, 16.0, 2.0, 5.0)) {
            magic(level, e, 6f); afflict(e, class_1294.field_5899, 40, 0); infest(level, e, 1);
          }
          // The shockwave radius grows 4, 7, 10, 13 across hits 0–3.
          Vfx.shockwave(level, f, pal(), 4 + 3 * i);
          if (i == 3) for (var e : column(level, f, 5.0, 2.0, 4.0)) {   // the collapse hits the center
            magic(level, e, 18f); afflict(e, class_1294.field_5909, 30, 1);
          }
        })
        .end((b, level, t, i) -> guard(i)));

    // Blight Field — spore patches bloom around the arena, the first ahead of the target.
    out.add(BossAction.of("blight_field", 2.2, 1.10)
        .range(0, 30).cooldown(420).phase(1).weight(7).tags("aoe").anyTarget().superArmor()
        .telegraph(0.0, 1.10)
        .utility((b, t, c) -> patches.size() >= 6 ? 0f : 1f)
        .start((b, level, t, i) -> {
          begin(); blightSpots.clear();
          // The target is 3 + phase spots, with up to 4 tries per spot. Spacing is 4 blocks and
          // each spot is at least 3 from him, so a crowded arena can end with fewer patches.
          int n = 3 + phase();
          if (t != null) blightSpots.add(groundAt(level, predict(t, 22), 24));   // first patch on their path
          for (int tries = 0; blightSpots.size() < n && tries < n * 4; tries++) {
            var s = BossFx.around(level, this, method_73189(), 5.0, 16.0);
            if (spaced(s, blightSpots, 4.0) && s.method_1020(method_73189()).method_37267() >= 3)
              blightSpots.add(s);
          }
          for (var s : blightSpots) Vfx.telegraphCircle(level, s, 3.0, 22, pal()); })
        .hit((b, level, t, i) -> {
          // Patch lifetimes are 240 ticks, or 320 in phase 3. Enraged, they become 360 and 480.
          int life = patchLife();
          for (var s : blightSpots) {
            for (var e : column(level, s, 3.0, 1.0, 3.0)) { magic(level, e, 16f); infest(level, e, 1); }
            Vfx.groundCrack(level, s, 3.0, pal()); Vfx.explosion(level, s, pal(), 1.2);
            addPatch(s, 3.0, life, true);
          }
          Vfx.heavyImpact(level, local(1.5, 0, 0), pal(), 0.9);
        })
        .end((b, level, t, i) -> guard(i)));

    out.add(BossAction.of("shelfshell_ward", 2.0, 0.90)
        .range(0, 40).cooldown(600).phase(1).weight(6).tags("defensive").anyTarget()
        .utility((b, t, c) -> warded() ? 0f : method_6032() / method_6063() > 0.9f ? 0.3f : 1f)
        .start((b, level, t, i) -> { begin(); Vfx.gather(level, local(0.0, 3.0, 0.0), pal(), 4.0, 16); })
        .hit((b, level, t, i) -> {
          // The shield is 12% of max health for 240 ticks, and wardPulse runs for the same 240
          // ticks.
          shield(method_6063() * 0.12f, 240); Vfx.shieldBubble(level, local(0.0, 3.0, 0.0), 4.5, pal(), 32);
          wardPulse = 240;
        })
        .end((b, level, t, i) -> guard(i)));

    out.add(BossAction.of("sporeling_brood", 2.4, 1.30)
        .range(0, 32).cooldown(500).weight(7).tags("summon").anyTarget().telegraph(0.6, 1.30)
        .utility((b, t, c) -> sporelingsNear() >= 6 ? 0f : 1f)
        .start((b, level, t, i) -> begin())
        .tick((b, level, t, tick) -> {
          if (tick >= 12 && tick <= 26 && tick % 3 == 0)
            Vfx.flare(level, sacs(), pal().glow(), 1.0 + tick * 0.05, 6);
        })
        .hit((b, level, t, i) -> {
          Vfx.explosion(level, sacs(), pal(), 2.0);
          brood(level, 2 + phase(), phase() >= 3);
          if (phase() >= 2) summonShaman(level);
        })
        .end((b, level, t, i) -> guard(i)));

    // Deathcap Nova — a huge burst around him; only the placed safe rings protect, and standing in
    // one sheds infestation. Phase 3 follows it with a spore fog.
    out.add(BossAction.of("deathcap_nova", 4.0, 2.4)
        .range(0, 18).cooldown(900).phase(1).weight(8).tags("aoe ultimate").anyTarget()
        .superArmor().telegraph(0.2, 2.4)
        .utility((b, t, c) -> c.engagedPlayers >= 2 ? 1.3f : 1f)
        .start((b, level, t, i) -> { begin(); placeRings(level, 3, 8.0, 13.0, 2.2);
          // The 48-tick ring visuals last the 2.4 s until the nova.
          for (var r : rings) { Vfx.ward(level, r, 2.2, P, 48); Vfx.runeCircle(level, r, 2.2, P, 48, 0.05f, Vfx.Rune.ARCANE); }
          Vfx.telegraphCircle(level, feet(level), 14.0, 48, ROT);
          Vfx.chargeUp(level, local(0.0, 4.6, 0.0), ROT, 48); })
        .tick((b, level, t, tick) -> {
          // The gather radius shrinks from 12.4 at tick 8 to 5.2 at tick 44.
          if (tick >= 8 && tick <= 46 && tick % 4 == 0)
            Vfx.gather(level, local(0.0, 3.5, 0.0), ROT, 14.0 - tick * 0.2, 16);   // the draw tightens as it builds
        })
        .hit((b, level, t, i) -> {
          var f = feet(level);
          Vfx.nova(level, local(0.0, 3.0, 0.0), ROT, 14.0); Vfx.heavyImpact(level, f, ROT, 2.5);
          Vfx.impactFrame(level, f, 40.0, VIOLET, 0.6f);
          for (var e : column(level, f, 14.0, 2.0, 6.0)) {
            // A ring counts if the player is within its radius + 0.3 horizontally and 2 blocks
            // vertically.
            if (inRing(e, rings, ringRadius)) { infest(level, e, -2); continue; }   // safe in a ring: sheds 2 stacks
            physical(level, e, 52f); afflict(e, class_1294.field_5920, 100, 1); infest(level, e, 3); shove(e, f, 1.6, 0.5);
          }
          for (var r : rings) Vfx.auraRing(level, r, P, 2.2);
          // The rings are copied because end() clears the rings list. The fog therefore keeps its
          // own safe spots after the nova finishes. It starts one tick later and still respects
          // the cast's cancel mark.
          if (phase() >= 3) { var safe = List.copyOf(rings); double rr = ringRadius; later(1, () -> startFog(level, f, safe, rr)); }
        })
        .end((b, level, t, i) -> { guard(i); rings.clear(); }));

    // --- ultimates ---
    // Sporefall — spore motes rain on random engaged players, then a crown slam lands on the marked target.
    out.add(BossAction.of("sporefall", 4.2, 1.40, 1.8, 2.2, 2.6, 3.4)
        .range(0, 32).cooldown(1000).phase(2).weight(8).tags("ranged aoe anti_air ultimate").anyTarget()
        .superArmor().telegraph(0.4, 3.4)
        .start((b, level, t, i) -> {
          begin(); sporefallMark = t; crownAt = null;
          if (t instanceof class_3222 sp) markTarget(sp, 90);
          Vfx.chargeUp(level, local(0.0, 6.0, 0.0), ROT, 28);
        })
        .tick((b, level, t, tick) -> {
          if (tick >= 8 && tick <= 28 && tick % 4 == 0)
            Vfx.streaks(level, local(0.0, 6.0, 0.0), new class_243(0, 1, 0), pal(), 10);
        })
        .hit((b, level, t, i) -> {
          // Hits 0–3 (1.4–2.6 s) drop motes. Hit 4 at 3.4 s is the crown, 24 ticks after it is
          // marked at hit 2 (2.2 s). That is why the mark uses a 24-tick lead and a 24-tick ring.
          if (i < 4) {   // four motes per hit: two near a random player, two scattered
            var players = engaged();
            // With no engaged players this falls back to the current target, and if that is null,
            // the near-player motes become scattered ones.
            var victim = players.isEmpty() ? t : players.get(method_59922().method_43048(players.size()));
            for (int k = 0; k < 4; k++) {
              class_243 at;
              if (k < 2 && victim != null) {
                double a = method_59922().method_43058() * Math.PI * 2;
                double r = method_59922().method_43058() * 1.5;
                at = groundAt(level, predict(victim, 20).method_1031(Math.cos(a) * r, 0, Math.sin(a) * r), 24);
              } else at = BossFx.around(level, this, method_73189(), 4.0, 18.0);
              sporeMote(level, at);
            }
            if (i == 2) {   // mark the crown on the marked target (or the current one if it died)
              var c = sporefallMark != null && sporefallMark.method_5805() ? sporefallMark : t;
              var s = c != null ? groundAt(level, predict(c, 24), 24) : feet(level);
              crownAt = s;
              Vfx.telegraphCircle(level, s, 5.5, 24, ROT);
              Vfx.chargeUp(level, s.method_1031(0, 12, 0), ROT, 24);
            }
            return;
          }
          var s = crownAt;   // last hit: the crown slam
          if (s == null) return;
          BossFx.slam(level, this, s, 5.5, 48f, 1.5);
          for (var e : column(level, s, 5.5, 1.5, 4.0)) {
            afflict(e, class_1294.field_5920, 80, 0); infest(level, e, 2);
          }
          Vfx.heavyImpact(level, s, ROT, 2.2); Vfx.groundCrack(level, s, 5.5, ROT);
          Vfx.nova(level, s, ROT, 6.0);
        })
        .end((b, level, t, i) -> { guard(i); crownAt = null; sporefallMark = null; }));

    // The Last Bloom — desperation move: shielded waves, then a huge final burst that only the safe
    // rings escape. Breaking the shield before the fourth hit turns it into a husk rupture instead.
    out.add(BossAction.of("the_last_bloom", 7.0, 1.60, 2.6, 3.6, 4.6, 6.0)
        .range(0, 64).cooldown(0).phase(3).weight(1).tags("aoe ultimate").anyTarget().superArmor().when((b, t) -> false)
        .telegraph(0.0, 6.0)
        .start((b, level, t, i) -> {
          begin(); surface(level, false); rings.clear();
          int extra = Math.max(0, engaged().size() - 1);
          // With three engaged players, extra = 2, so the shield is 10% of max health; solo it is
          // 4%. It lasts 130 ticks, past the check at hit 3 (4.6 s, tick 92), so before that check
          // it can only end by being broken.
          shield(method_6063() * (0.04f + 0.03f * extra), 130);   // stronger shield with more players
          var f = feet(level);
          Vfx.shieldBubble(level, local(0.0, 3.0, 0.0), 4.5, ROT, 32);
          Vfx.telegraphCircle(level, f, 24.0, 120, ROT);
          Vfx.vortex(level, f, 20.0, 16.0, ROT, 120);
          Vfx.screen(level, method_73189(), 48.0, 0.15, 120, ROT.smoke(), 0.3f);
        })
        .tick((b, level, t, tick) -> {   // refresh the shield bubble while it holds
          if (tick % 30 == 0 && tick < 130 && shield() > 0)
            Vfx.shieldBubble(level, local(0.0, 3.0, 0.0), 4.5, ROT, 32);
        })
        .hit((b, level, t, i) -> {
          var f = feet(level);
          switch (i) {
            case 0 -> {   // place the safe rings
              placeRings(level, 3, 10.0, 16.0, 2.5);
              for (var r : rings) { Vfx.ward(level, r, 2.5, P, 90); Vfx.runeCircle(level, r, 2.5, P, 90, 0.04f); }
              wave(level, f, 20.0, 30, 12f, 0.8);
            }
            case 1, 2 -> wave(level, f, 20.0, 30, 14f, 0.8);
            case 3 -> {   // shield broken: the bloom fails into a husk rupture
              // Hit 3 is the only point where a broken shield diverts the bloom. The return skips
              // this hit's wave and ring refresh.
              if (shield() <= 0) { forceAction(level, "husk_rupture"); return; }
              wave(level, f, 20.0, 30, 16f, 0.8);
              for (var r : rings) Vfx.runeCircle(level, r, 2.5, ROT, 28, 0.12f);
            }
            // This is the fifth hit at 6.0 s (tick 120), where the 120-tick telegraph and vortex
            // end.
            default -> {   // the final burst
              for (var e : column(level, f, 24.0, 3.0, 10.0)) {
                if (inRing(e, rings, ringRadius)) { infest(level, e, -2); continue; }
                physical(level, e, 66f); afflict(e, class_1294.field_5920, 160, 1);
                afflict(e, class_1294.field_38092, 100, 0); infest(level, e, 5);
              }
              Vfx.impactFrame(level, f, 64.0, VIOLET, 0.9f);
              Vfx.heavyImpact(level, f, ROT, 3.0); Vfx.nova(level, local(0, 3, 0), ROT, 24);
              Vfx.pillar(level, f, ROT, 30, 3.0);
              buff(100, 1.25f, 1f);
            }
          }
        })
        .end((b, level, t, i) -> { guard(i); rings.clear(); }));

    // Husk Rupture — what The Last Bloom becomes when its shield breaks.
    out.add(BossAction.of("husk_rupture", 2.6, 0.40).when((b, t) -> false)
        .range(0, 64).cooldown(0).phase(3).weight(1).tags("aoe").anyTarget()
        .start((b, level, t, i) -> begin())
        .hit((b, level, t, i) -> {
          var f = feet(level);
          BossFx.slam(level, this, f, 5.0, 8f, 1.4);
          Vfx.nova(level, local(0, 3, 0), ROT, 6);
          BossFx.wardShatter(level, this);
          Vfx.debris(level, local(0, 3, 0), Vfx.Debris.ASH, ROT.glow(), 30, 0.4);
          buff(160, 1.5f, 0.8f);
        })
        .end((b, level, t, i) -> guard(i)));
  }

  // ===== attack helpers ===========================================================

  /** The cap slam down the anchor line: breaks guards, then leaves a blight patch from phase 1
   * and two delayed side lines from phase 3. */
  private void capCrash(class_3218 level, double half, float dmg, double power) {
    var dir = dirOf(anchorYaw);
    for (var e : rect(level, anchor, anchorYaw, 8.0, half)) {
      // The 100-tick item cooldown applies only to a player holding a block item.
      guardBreak(level, e, 100);
      physical(level, e, dmg);
      afflict(e, class_1294.field_5916, 60, 0);
      shove(e, method_73189(), 0.8, 0.6);
    }
    var at = groundAt(level, anchor.method_1019(dir.method_1021(1.5)), 6);
    Vfx.heavyImpact(level, at, pal(), power);
    Vfx.groundCrack(level, at, 4.0, pal());
    Vfx.smoke(level, at, pal().smoke(), 10, 2.0, 1.5);
    if (phase() >= 1) {   // a short-lived patch where the cap landed
      Vfx.telegraphCircle(level, at, 2.5, 20, pal());
      int life = hazardLife(80);
      // Like the motes above, this uses schedule, so the patch still appears if the crash is
      // cancelled. The 20-tick delay matches the warning ring.
      schedule(20, () -> addPatch(at, 2.5, life, false));
    }
    if (phase() >= 3)   // two side lines fan out from the impact
      for (int side = -1; side <= 1; side += 2) {
        float yaw = anchorYaw + 25 * side;
        var vec = dirOf(yaw);
        // The side lines warn at tick 6 for 6 ticks and hit at tick 12.
        later(6, () -> Vfx.telegraphLine(level, at, vec, 8.0, 1.4, 6, ROT));
        later(12, () -> {
          for (var e : rect(level, at, yaw, 8.0, 1.0)) physical(level, e, 14f);
          Vfx.groundCrack(level, groundAt(level, at.method_1019(vec.method_1021(4)), 4), 3.0, ROT);
        });
      }
  }

  /** Rot Grasp's grab: takes the player closest to the grab line in front of him. */
  private void grab(class_3218 level) {
    var hand = local(3.3, 2.35, 0.1);
    var f = dirOf(anchorYaw);
    class_1309 best = null; double bestOff = Double.MAX_VALUE;
    for (var e : sector(level, anchor, anchorYaw, 30f, 6.5)) {
      // Only players can be grabbed. Other living targets in the cone are ignored.
      if (!(e instanceof class_1657)) continue;   // players only
      double dx = e.method_23317() - anchor.field_1352, dz = e.method_23321() - anchor.field_1350;
      // The cross product with the unit facing gives the perpendicular distance to the grab line.
      // The player nearest the centre line wins, not the nearest one overall.
      double off = Math.abs(dx * f.field_1350 - dz * f.field_1352);   // lateral distance to the grab line
      if (off < bestOff) { bestOff = off; best = e; }
    }
    grabbed = best;
    if (best != null) {
      Vfx.claw(level, hand, anchorYaw, 10f, 3.0, pal());
      Vfx.flare(level, hand, pal().glow(), 1.5, 6);
    } else {
      Vfx.smoke(level, hand, pal().smoke(), 8, 0.8, 1.0);   // an empty grasp
    }
  }

  private void releaseGrab() {
    if (grabbed != null) { grabbed.method_38785(); grabbed = null; }
  }

  /** Vault launch: pick a landing spot near the target and take off (the flight runs in tick). */
  private void vaultLaunch(class_3218 level, @Nullable class_1309 t) {
    class_243 from = method_73189(), to = from; double apex = 3.0;
    if (t != null) {
      class_243 spot = landingSpot(level, t, 20);
      double a = vaultApex(level, from, spot);
      // vaultApex returns -1 when every arc is blocked. He then hops in place with the default
      // 3-block apex.
      if (a > 0) { to = spot; apex = a; }   // no clear arc: hop in place
    }
    vaultFrom = from; vaultTo = to; vaultApex = apex;
    Vfx.telegraphCircle(level, to, 6.0, 20, pal());
    var f = feet(level);
    BossFx.slam(level, this, f, 3.5, 10f, 1.0);   // the take-off slam
    Vfx.explosion(level, f, pal(), 2.2);
    Vfx.pillar(level, f, pal(), 4.0, 1.2);
    method_5942().method_6340();
    method_5875(true);
    vaulting = true;
  }

  /** Vault landing: snap onto the landing spot if close, slam, and ring it with mines from phase 2. */
  private void vaultLand(class_3218 level) {
    method_5875(false); vaulting = false;
    var to = vaultTo;
    // He snaps onto the landing spot only if he ended within 2.5 blocks and fits there. Otherwise
    // he stays where the flight left him.
    if (method_73189().method_1022(to) <= 2.5 && fitsAt(level, to)) method_5859(to.field_1352, to.field_1351, to.field_1350);
    method_18799(class_243.field_1353);
    // The slam is centred on the landing spot only if he is within 1 block of it, and on his feet
    // otherwise.
    var land = method_73189().method_1022(to) <= 1.0 ? to : feet(level);
    BossFx.slam(level, this, land, 6.0, 36f, 1.6);
    Vfx.heavyImpact(level, land, pal(), 1.8);
    Vfx.groundCrack(level, land, 6.0, pal());
    if (phase() >= 2)   // six mines in a ring around the landing
      for (int k = 0; k < 6; k++) {
        double a = k * Math.PI / 3;
        addMine(level, groundAt(level, land.method_1031(Math.cos(a) * 5, 0, Math.sin(a) * 5), 6));
      }
  }

  private float vaultScore(@Nullable class_1309 t, BossContext c) {
    if (t == null || !(method_73183() instanceof class_3218 level)) return 0f;
    var spot = landingSpot(level, t, 20);
    // A landing spot within 3 blocks makes the vault pointless, so it scores 0.
    if (spot.method_1020(method_73189()).method_37267() < 3.0) return 0f;   // not worth the leap
    if (vaultApex(level, method_73189(), spot) <= 0) return 0f;   // no room to take off
    if (c.targetUnreachable) return 0.2f;
    return c.kitingTicks > 40 ? 1.5f : 1f;
  }

  /** A landing spot for the vault: toward the target's predicted position (at most 22 blocks away),
   * stepping back toward the lord in 1.5-block steps until the ground is safe and he fits. */
  private class_243 landingSpot(class_3218 level, class_1309 t, int lead) {
    var from = method_73189();
    var aim = predict(t, lead);
    var d = aim.method_1020(from).method_61890();
    // The distance is capped at 22 blocks. Up to 12 tries step back 1.5 blocks each and stop once
    // the step-back exceeds the distance. For example, with a distance of 10 the tries are at 10,
    // 8.5, 7, … 1.
    double len = Math.min(22.0, d.method_1033());
    // A target closer than 0.5 blocks horizontally has no usable direction, so the vault lands in
    // place.
    if (len < 0.5) return from;
    var dir = d.method_1029();
    for (int k = 0; k < 12; k++) {
      double back = k * 1.5;
      if (back > len) break;
      var p = from.method_1019(dir.method_1021(len - back));
      // The search uses the predicted target's height and looks up to 12 blocks down from there.
      var g = groundAt(level, new class_243(p.field_1352, aim.field_1351, p.field_1350), 12);
      if (BossFx.safeGround(level, g, 3) && fitsAt(level, g)) return g;
    }
    return from;   // no spot found: stay put
  }

  /** Tallest clear arc apex (3..7 blocks plus the rise) between two points, sampled with his own
   * hitbox; -1 when even the lowest arc is blocked. */
  private double vaultApex(class_3218 level, class_243 from, class_243 to) {
    double rise = Math.max(0, to.field_1351 - from.field_1351);
    var box = method_5829().method_1011(0.1);
    // Apex heights are tried from 7 down to 3, and the first clear one is returned, so this gives
    // the tallest clear arc. The rise is added so that a higher landing spot keeps the same
    // clearance.
    for (int apex = 7; apex >= 3; apex--) {
      double a = apex + rise;
      boolean clear = true;
      for (int k = 1; k <= 3 && clear; k++) {
        double s = k * 0.25;
        // Only s = 0.25, 0.5 and 0.75 are sampled, at heights 0.75a, a and 0.75a above the line.
        // The ends are not checked here because landingSpot already requires fitsAt at the
        // landing.
        var p = from.method_35590(to, s).method_1031(0, a * 4.0 * s * (1.0 - s), 0);
        // His hitbox, shrunk by 0.1, is moved from his current position to the sample point before
        // testing.
        clear = level.method_8587(this, box.method_989(p.field_1352 - method_23317(), p.field_1351 - method_23318(), p.field_1350 - method_23321()));
      }
      if (clear) return a;
    }
    return -1;
  }

  /** One lobbed puffball: a ballistic bolt that lands on the marked spot after {@code n} ticks. */
  private void lob(class_3218 level, class_243 from, class_243 at) {
    int n = 20; double gravity = 0.05;
    var aim = at.method_1031(0, -0.2, 0);
    // This is the straight-line velocity to reach the aim in n ticks, plus g·(n+1)/2 upward to pay
    // back the fall. With n = 20 and g = 0.05 that adds 0.525 per tick, which spreads the total
    // drop 0.05·(1+2+…+20) = 10.5 blocks over 20 ticks. Changing n or the gravity requires
    // changing this term with it.
    var v = aim.method_1020(from).method_1021(1.0 / n).method_1031(0, gravity * (n + 1) / 2.0, 0);
    Vfx.telegraphCircle(level, at, 2.5, n, pal());
    BossBolt.shoot(level, this, BossBolt.Style.SPORE, from, v, dmg(14f))
        .gravity(gravity).aoe(2.5).effect(new class_1293(class_1294.field_5899, 80, 1)).life(n + 6);
    later(n, () -> {   // infest whoever is at the landing spot
      for (var e : column(level, at, 2.5, 1.5, 3.0)) infest(level, e, 1);
    });
  }

  /** The geyser telegraph: a ground ring and a thin beam up the column. */
  private void geyserMark(class_3218 level, class_243 g, int ticks) {
    Vfx.telegraphCircle(level, g, 2.5, ticks, pal());
    Vfx.beam(level, g, g.method_1031(0, 22, 0), pal(), 0.12, ticks);
  }

  /** A spore geyser: a tall column that hits and slams anything in it down. */
  private void geyser(class_3218 level, class_243 g) {
    for (var e : column(level, g, 2.5, 1.0, 22.0)) {
      physical(level, e, 24f);
      if (e.method_6128()) e.method_66281();   // knocks gliders out of the air
      var v = e.method_18798();
      e.method_18800(v.field_1352 * 0.2, -1.2, v.field_1350 * 0.2);   // thrown down
      e.field_6037 = true;
      afflict(e, class_1294.field_5909, 60, 1); infest(level, e, 2);
    }
    Vfx.pillar(level, g, pal(), 22.0, 2.2);
    Vfx.heavyImpact(level, g, pal(), 1.0);
    Vfx.streaks(level, g, new class_243(0, 1, 0), pal(), 14);
  }

  /** One falling spore mote: landing ring, falling trail, spore burst after 20 ticks. */
  private void sporeMote(class_3218 level, class_243 at) {
    Vfx.telegraphCircle(level, at, 3.0, 20, pal());
    for (int k = 4; k <= 19; k += 2) {
      double h = 20 - k;
      later(k, () -> Vfx.meteorTrail(level, at.method_1031(0, h, 0), new class_243(0, -1, 0), pal()));
    }
    later(20, () -> {
      for (var e : column(level, at, 3.0, 1.0, 20.0)) {
        magic(level, e, 26f); afflict(e, class_1294.field_5899, 60, 1); infest(level, e, 1);
      }
      Vfx.heavyImpact(level, at, pal(), 0.9);
    });
  }

  /** An expanding ground ring from `c`; hits each grounded entity at most once as the front passes. */
  private void wave(class_3218 level, class_243 c, double maxR, int ticks, float base, double push) {
    Set<Integer> hit = new HashSet<>();
    // The ring visual lasts 1.3 times the wave's ticks, so it outlives the front.
    Vfx.ring(level, c, pal().glow(), maxR, (int) (ticks * 1.3));
    Vfx.flare(level, c.method_1031(0, 0.4, 0), pal().core(), 2.5, 6);
    for (int k = 1; k <= ticks; k++) {
      // The front grows linearly. For example, 20 blocks over 30 ticks is about 0.67 blocks per
      // tick.
      double r = maxR * k / ticks;
      int step = k;
      later(k, () -> {
        if (step % 2 == 1) Vfx.ring(level, c.method_1031(0, 0.15, 0), pal().core(), r, 4);
        if (step % 3 == 0)   // particles along the front
          for (int j = 0; j < 6; j++) {
            double a = j * Math.PI / 3 + step * 0.3;
            level.method_65096(class_2398.field_22249, c.field_1352 + Math.cos(a) * r, c.field_1351 + 0.3,
                c.field_1350 + Math.sin(a) * r, 3, 0.3, 0.1, 0.3, 0.01);
          }
        for (var e : column(level, c, r + 1.0, 1.0, 3.0)) {
          double d = Math.sqrt(sq(e.method_23317() - c.field_1352) + sq(e.method_23321() - c.field_1350));
          // An entity is hit only while on the ground and within 1 block of the front. The hit set
          // keeps it to one hit per wave even though the front overlaps over several ticks.
          if (Math.abs(d - r) < 1.0 && e.method_24828() && hit.add(e.method_5628())) {   // once per entity
            physical(level, e, base); shove(e, c, push, 0.4);
          }
        }
      });
    }
  }

  private void brood(class_3218 level, int count, boolean fast) {
    var type = RealmMobs.type("sporeling");
    // The summon fills up to MAX_SPORELINGS. For example, with 7 already near, a request for 4
    // summons 1.
    int n = Math.min(count, MAX_SPORELINGS - sporelingsNear());
    if (type == null || n <= 0) return;
    BossFx.summonMinions(level, this, type, n, 6.0, null, m -> {
      if (fast) m.method_6092(new class_1293(class_1294.field_5904, 600, 0));
    });
    // Setting countTick to -1 invalidates the one-tick cache, so new sporelings are counted on the
    // next query.
    countTick = -1;   // recount on next query
  }

  private void summonShaman(class_3218 level) {
    var type = RealmMobs.type("myconid_shaman");
    // At most two shamans within 24 blocks. Beyond that, the summon does nothing.
    if (type == null || countNear("myconid_shaman") >= 2) return;
    BossFx.summonMinions(level, this, type, 1, 6.0, null, m -> {});
  }

  private int sporelingsNear() {
    // The count is taken at most once per tick, and several callers in the same tick share it.
    if (countTick != field_6012) { countTick = field_6012; sporelingCount = countNear("sporeling"); }
    return sporelingCount;
  }

  private int countNear(String kind) {
    return method_73183().method_8390(RealmMob.class, method_5829().method_1014(24),
        e -> e.method_5805() && kind.equals(e.bossId())).size();
  }

  /** Place {@code count} safe rings around the lord, spread apart and on safe ground where possible. */
  private void placeRings(class_3218 level, int count, double minR, double maxR, double radius) {
    rings.clear();
    ringRadius = radius;
    var c = method_73189();
    double base = method_59922().method_43058() * Math.PI * 2;
    for (int k = 0; k < count; k++) {
      // Up to 6 tries for a spot that is far enough, on safe ground and spaced; otherwise the first try.
      class_243 pick = null, fallback = null;
      for (int tries = 0; tries < 6 && pick == null; tries++) {
        // Rings are spread evenly (120° apart for three) from a random base angle, each with ±20°
        // of jitter and a radius in [minR, maxR).
        double a = base + k * Math.PI * 2 / count + Math.toRadians(method_59922().method_43058() * 40 - 20);
        double r = minR + method_59922().method_43058() * (maxR - minR);
        var at = groundAt(level, c.method_1031(Math.cos(a) * r, 0, Math.sin(a) * r), 12);
        if (fallback == null) fallback = at;
        // A try is accepted only if it is 6 blocks from him, on safe ground, and 5 blocks from
        // earlier rings. After 6 failures the first try is used anyway, so a ring is always
        // placed.
        if (at.method_1020(c).method_37267() >= 6.0
            && BossFx.safeGround(level, at, 3) && spaced(at, rings, 5.0)) pick = at;
      }
      var at = pick != null ? pick : fallback;
      if (at != null) rings.add(at);
    }
  }

  private static boolean inRing(class_1309 e, List<class_243> rings, double radius) {
    double rr = (radius + 0.3) * (radius + 0.3);
    for (var r : rings)
      if (sq(e.method_23317() - r.field_1352) + sq(e.method_23321() - r.field_1350) <= rr
          && Math.abs(e.method_23318() - r.field_1351) <= 2) return true;
    return false;
  }

  /** Spore fog for 80 ticks around `at`; the given rings stay safe. */
  private void startFog(class_3218 level, class_243 at, List<class_243> safe, double radius) {
    fogAt = at; fogRings = safe; fogRingRadius = radius; fogUntil = field_6012 + 80;
    Vfx.vortex(level, at, 14.0, 3.0, ROT, 80);
    Vfx.smoke(level, at.method_1031(0, 1, 0), ROT.smoke(), 16, 8.0, 3.0);
  }

  /** Whether the Rhizome Dive may be used: on the ground, over safe ground. */
  private boolean canBurrow() {
    return method_73183() instanceof class_3218 level && method_24828() && BossFx.safeGround(level, method_73189(), 1);
  }

  /** Movement while buried: tunnel toward the target, pick the emerge spot, then force the emerge. */
  @Override
  protected boolean ownCourse(class_3218 level, @Nullable class_1309 target) {
    // This returns true only while buried, and only then does it take over movement.
    if (!underground) return false;
    BossFx.current(this);
    method_5942().method_6340();
    // With no target, come up soon.
    if (target == null && burrowTicks > EMERGE_DRAW + 1) burrowTicks = EMERGE_DRAW + 1;
    // EMERGE_DRAW = 16 ticks before surfacing, plus the emerge hit at 0.25 s (5 ticks), makes 21 =
    // EMERGE_FILL. That is why the prediction lead and the warning ring both run until the
    // eruption lands.
    if (--burrowTicks == EMERGE_DRAW) {
      var at = target != null ? groundAt(level, predict(target, EMERGE_FILL), 24) : method_73189();
      // Fall back to his own spot if the predicted one is unsafe or blocked.
      if (!BossFx.safeGround(level, at, 3) || !fitsAt(level, at)) at = method_73189();
      emergeAt = at;
      Vfx.telegraphCircle(level, at, 4.5, EMERGE_FILL, pal());
    }
    var goal = emergeAt != null ? emergeAt
        : target != null ? predict(target, Math.max(0, burrowTicks)) : method_73189();
    var d = goal.method_1020(method_73189()).method_61890();
    // The tunnelling speed is 0.55 blocks per tick in phase 0, rising to 0.85 in phase 3.
    double speed = 0.55 + 0.10 * phase();
    if (d.method_1033() > speed) d = d.method_1029().method_1021(speed);
    if (d.method_1027() > 1.0E-4) {
      var g = groundAt(level, method_73189().method_1019(d), 3);
      // A step is skipped if it changes height by more than 2 blocks, lands on unsafe ground or
      // does not fit. He then stays put that tick.
      if (Math.abs(g.field_1351 - method_23318()) <= 2 && BossFx.safeGround(level, g, 1)   // no steep steps
          && fitsAt(level, g)) method_5814(g.field_1352, g.field_1351, g.field_1350);
    }
    // Horizontal motion is zeroed and vertical motion is kept only when falling, so the position
    // steps above are the only thing moving him.
    method_18800(0, Math.min(0, method_18798().field_1351), 0);
    if (field_6012 % 2 == 0) {   // particles marking where he is
      var at = method_73189();
      level.method_65096(class_2398.field_11219, at.field_1352, at.field_1351 + 0.2, at.field_1350, 10, 0.8, 0.1, 0.8, 0.05);
      Vfx.debris(level, at, Vfx.Debris.ASH, pal().glow(), 4, 0.15);
    }
    if (field_6012 % 4 == 0)
      BossFx.burst(level, method_73189().method_1031(0, 0.2, 0), class_2398.field_11219, 10, 0.8, 0.05);
    if (field_6012 % 6 == 0) Vfx.shockwave(level, method_73189(), pal(), 1.6);
    if (burrowTicks <= 0) {
      var at = emergeAt != null ? emergeAt : method_73189();
      // Re-check the spot before moving there.
      if (BossFx.safeGround(level, at, 3) && fitsAt(level, at)) method_5859(at.field_1352, at.field_1351, at.field_1350);
      // underground goes false before the emerge is forced, so damage reaches him again and
      // ownCourse stops steering from the next tick.
      underground = false; emergeAt = null; method_5648(false);
      forceAction(level, "rhizome_emerge");
    }
    return true;
  }

  /** Bring him up out of the ground, optionally with the emerge attack. */
  private void surface(class_3218 level, boolean emerge) {
    if (!underground) return;
    underground = false; burrowTicks = 0; emergeAt = null; method_5648(false);
    var f = feet(level);
    Vfx.explosion(level, f, pal(), 1.4);
    Vfx.debris(level, f, Vfx.Debris.ASH, pal().glow(), 12, 0.3);
    if (emerge) forceAction(level, "rhizome_emerge");
  }

  @Override
  public boolean method_64397(class_3218 level, class_1282 source, float amount) {
    // Buried: only damage that bypasses invulnerability reaches him.
    if (underground && !source.method_48789(class_8103.field_42242)) return false;
    return super.method_64397(level, source, amount);
  }

  private void begin() {
    castSeq++;
    // Once more than 64 cancelled casts are stored, only those from the last 16 casts are kept.
    // Follow-ups of older cancelled casts lose their cancel mark.
    if (deadCasts.size() > 64) { int keep = castSeq - 16; deadCasts.removeIf(s -> s < keep); }   // prune old cancelled casts
  }

  /** An interrupted cast (index -2) is marked dead so its scheduled follow-ups are skipped. */
  private void guard(int index) {
    // Only index -2 cancels. Other end indices, including the -1 the rake checks, leave the
    // follow-ups running.
    if (index == -2) deadCasts.add(castSeq);
  }

  /** Like {@code schedule}, but skipped if he died or the cast that queued it was cancelled. */
  private void later(int delay, Runnable r) {
    // The cast number is captured when the callback is queued. If guard(-2) or clearFight() later
    // adds that number to deadCasts, the callback is skipped, and it is also skipped if he has
    // died.
    int seq = castSeq;
    schedule(delay, () -> {
      if (method_5805() && !deadCasts.contains(seq)) r.run();
    });
  }

  /** Add or remove spore infestation stacks on a player; five stacks burst. */
  private void infest(class_3218 level, class_1309 e, int delta) {
    // Only living server players that pass the same two exclusion checks inBox uses can carry
    // stacks. A delta of 0 does nothing.
    if (delta == 0 || !(e instanceof class_3222 p) || !p.method_5805() || p.method_68878() || p.method_7325())
      return;
    int[] s = spores.get(p.method_5667());
    if (s == null) {
      // A removal for a player with no entry creates nothing, so a ring or stagger never makes an
      // empty entry.
      if (delta < 0) return;   // nothing to remove
      // The entry is {stacks, tick of last gain}. tickSpores measures decay from the second value.
      spores.put(p.method_5667(), s = new int[] { 0, field_6012 });
    }
    // Stacks are clamped to 0..5. For example, 4 stacks + 3 gives 5, which bursts at once and
    // drops the entry, so the next infest starts again from zero.
    s[0] = class_3532.method_15340(s[0] + delta, 0, 5);
    // Removals do not refresh the timer, so shedding stacks never delays the decay of the rest.
    if (delta > 0) s[1] = field_6012;
    if (s[0] >= 5) {
      spores.remove(p.method_5667());
      sporeburst(level, p);
    } else if (s[0] <= 0) {
      spores.remove(p.method_5667());
    }
  }

  /** A full infestation bursts: damage, debuffs, and from phase 2 a sporeling that targets the victim. */
  private void sporeburst(class_3218 level, class_3222 p) {
    Vfx.nova(level, p.method_73189().method_1031(0, 1, 0), pal(), 2.5);
    p.method_64397(level, method_48923().method_48815(this, this), dmg(10f));
    afflict(p, class_1294.field_5909, 30, 3); afflict(p, class_1294.field_5899, 60, 1);
    if (phase() >= 2 && sporelingsNear() < MAX_SPORELINGS) {
      var type = RealmMobs.type("sporeling");
      var s = type == null ? null : type.method_5883(level, class_3730.field_16471);
      if (s != null) {
        s.method_5808(p.method_23317(), p.method_23318(), p.method_23321(), method_59922().method_43057() * 360f, 0);
        s.method_5980(p);
        level.method_8649(s);
        countTick = -1;
      }
    }
  }

  private void addPatch(class_243 at, double r, int life, boolean seeds) {
    // Removing index 0 drops the oldest, since entries are only ever appended.
    if (patches.size() >= MAX_PATCHES) patches.remove(0);   // drop the oldest
    patches.add(new Patch(at, r, field_6012, field_6012 + life, seeds));
  }

  private void addMine(class_3218 level, class_243 at) {
    if (mines.size() >= MAX_MINES) mines.remove(0);
    mines.add(new Mine(at, field_6012));
    Vfx.glint(level, at.method_1031(0, 0.4, 0), pal().glow(), 0.8);
  }

  private void addStrip(class_243 from, float yaw, double length, int life) {
    if (strips.size() >= MAX_STRIPS) strips.remove(0);
    strips.add(new Strip(from, yaw, length, field_6012, field_6012 + life));
  }

  /** Hazard duration, 1.5× when enraged. */
  private int hazardLife(int base) { return enraged() ? base * 3 / 2 : base; }

  private int patchLife() { return hazardLife(phase() >= 3 ? 320 : 240); }

  // ===== tick: hazards, spores, ambience ============================

  @Override
  protected void method_5958(class_3218 level) {
    super.method_5958(level);
    if (method_29504() || inIntro()) return;
    BossFx.current(this);
    // Clear leftover invisibility once he is above ground.
    if (method_5767() && !underground) method_5648(false);
    // phaseSeen only rises here, so onPhaseChange can tell a first crossing from a repeat.
    phaseSeen = Math.max(phaseSeen, phase());
    // A deferred Last Bloom starts on the first tick that is free of a phase transition and a
    // stagger.
    if (pendingDesperation && !currentAction().startsWith("phase_") && !staggered()) lastBloom(level);
    // 600 ticks without a target: reset the fight and bring him up.
    if (method_5968() == null) {
      // The comparison is == so the reset fires once per targetless stretch, at 30 s. The counter
      // resets when a target returns.
      if (++lonely == 600) { clearFight(); surface(level, true); }
    } else lonely = 0;
    tickHazards(level);
  }

  /** All per-tick hazard upkeep. */
  private void tickHazards(class_3218 level) {
    int now = field_6012;
    tickPatches(level, now);
    tickMines(level, now);
    tickStrips(level, now);
    tickFog(level, now);
    tickWard(level);
    tickStorm(level, now);
    if (now % 20 == 0) {
      tickSpores(level, now);
      if (!underground) ambient(level, now);
    }
  }

  /** Blight patches: damage every second, visuals, and a mine on expiry for seeded patches from phase 2. */
  private void tickPatches(class_3218 level, int now) {
    if (patches.isEmpty()) return;
    var it = patches.iterator();
    while (it.hasNext()) {
      var p = it.next();
      // Seeded patches leave a mine where they end, from phase 2 on.
      if (now >= p.until()) {
        it.remove();
        if (p.seeds() && phase() >= 2) addMine(level, p.at());
        continue;
      }
      int age = now - p.born();
      // Age 0 is skipped so a new patch does not add a tick of damage on the same tick it is
      // created.
      if (age > 0 && age % 20 == 0) {
        for (var e : column(level, p.at(), p.r(), 2.0, 2.0)) {
          magic(level, e, 3f); afflict(e, class_1294.field_5899, 60, 0); infest(level, e, 1);
        }
      }
      if (age % 60 == 0) Vfx.groundCrack(level, p.at(), p.r(), pal());
      if (age % 10 == 5) {
        var a = p.at();
        level.method_65096(class_2398.field_22249, a.field_1352, a.field_1351 + 0.3, a.field_1350, 6, p.r() * 0.5, 0.2, p.r() * 0.5, 0.01);
        Vfx.smoke(level, a, pal().smoke(), 3, p.r() * 0.6, 0.6);
      }
    }
  }

  /** Spore mines: armed after 20 ticks, triggered by a nearby player or after 150 ticks, burst 10 ticks later. */
  private void tickMines(class_3218 level, int now) {
    if (mines.isEmpty()) return;
    var it = mines.iterator();
    while (it.hasNext()) {
      var m = it.next();
      // burstAt stays -1 until the mine is triggered, and after that the mine only waits for its
      // fuse.
      if (m.burstAt >= 0) {   // triggered: burst when the fuse runs out
        if (now >= m.burstAt) { it.remove(); burstMine(level, m.at); }
        continue;
      }
      int age = now - m.placed;
      boolean armed = age >= 20;
      // A mine is armed after 20 ticks and checks for players every other tick. At age 150 it
      // triggers regardless.
      if (age >= 150 || (armed && now % 2 == 0 && playerNear(m.at, 1.8))) {
        // The fuse is 10 ticks, matching the 10-tick warning ring.
        m.burstAt = now + 10;
        Vfx.telegraphCircle(level, m.at, 2.5, 10, pal());
        continue;
      }
      if (age % 30 == 0) {   // idle flicker
        Vfx.glint(level, m.at.method_1031(0, 0.4, 0), pal().glow(), 0.6);
        Vfx.wisps(level, m.at, pal(), 2, 0.5, 30);
      }
    }
  }

  private void burstMine(class_3218 level, class_243 m) {
    for (var e : column(level, m, 2.5, 1.5, 2.5)) { magic(level, e, 14f); afflict(e, class_1294.field_5899, 60, 0); infest(level, e, 1); }
    Vfx.explosion(level, m, pal(), 1.6);
  }

  private boolean playerNear(class_243 at, double r) {
    // Only engaged players set mines off: within 1.8 blocks horizontally and less than 2
    // vertically.
    for (var p : engaged())
      if (sq(p.method_23317() - at.field_1352) + sq(p.method_23321() - at.field_1350) <= r * r && Math.abs(p.method_23318() - at.field_1351) < 2) return true;
    return false;
  }

  /** Hyphal strips: afflict and infest along the strip every second, with smoke markers. */
  private void tickStrips(class_3218 level, int now) {
    if (strips.isEmpty()) return;
    var it = strips.iterator();
    while (it.hasNext()) {
      var se = it.next();
      if (now >= se.until()) { it.remove(); continue; }
      int age = now - se.born();
      if (age > 0 && age % 20 == 0)
        for (var e : rect(level, se.from(), se.yaw(), se.length(), 1.3)) {
          afflict(e, class_1294.field_5899, 40, 0); infest(level, e, 1);
        }
      if (age % 10 == 0) {
        var d = dirOf(se.yaw());
        for (int k = 0; k < 3; k++)   // three puffs along the strip
          Vfx.smoke(level, se.from().method_1019(d.method_1021(se.length() * (k + 0.5) / 3.0)), pal().smoke(), 3, 1.0, 0.7);
      }
    }
  }

  /** Spore fog: afflicts everyone outside the safe rings once a second. */
  private void tickFog(class_3218 level, int now) {
    var at = fogAt;
    if (at == null) return;
    if (now >= fogUntil) { fogAt = null; return; }
    // Pulses are counted from the end, whenever the remaining time is a multiple of 20.
    if ((fogUntil - now) % 20 == 0)
      for (var e : column(level, at, 14.0, 2.0, 6.0)) {
        if (inRing(e, fogRings, fogRingRadius)) continue;
        afflict(e, class_1294.field_5899, 40, 0);
      }
  }

  /** Shelfshell ward: pulses damage while the shield holds; a burst when it breaks. */
  private void tickWard(class_3218 level) {
    if (wardPulse <= 0) return;
    wardPulse--;
    if (shield() <= 0) {   // shield broken
      // A pulse count above 5 means the shield broke early. If the shield only goes at the end of
      // its 240 ticks, there is no burst.
      if (wardPulse > 5) {
        Vfx.nova(level, local(0.0, 3.0, 0.0), pal(), 5.0);
        Vfx.debris(level, local(0.0, 3.0, 0.0), Vfx.Debris.ASH, pal().glow(), 20, 0.35);
      }
      wardPulse = 0;
      return;
    }
    // While the shield holds, anyone within 4 blocks takes 4 damage and a stack every second.
    if (wardPulse % 20 == 0) {   // hurts anyone hugging the shell
      var f = feet(level);
      for (var e : column(level, f, 4.0, 1.5, 5.0)) { magic(level, e, 4f); infest(level, e, 1); }
      Vfx.auraRing(level, f, pal(), 4.0);
    }
    if (wardPulse % 30 == 0) Vfx.shieldBubble(level, local(0.0, 3.0, 0.0), 4.5, pal(), 32);
  }

  /** Phase 3 spore storm: every few seconds, motes fall on and around a random engaged player. */
  private void tickStorm(class_3218 level, int now) {
    if (phase() < 3) return;
    // -1 means unset. The first storm comes 60 ticks after phase 3 is first seen.
    if (stormNext < 0) stormNext = now + 60;
    var t = method_5968();
    if (t == null || underground || currentAction().startsWith("phase_")) return;
    if (now < stormNext) return;
    // Storms come every 100 ticks, or every 60 while enraged.
    stormNext = now + (enraged() ? 60 : 100);
    var players = engaged();
    var p = players.isEmpty() ? t : players.get(method_59922().method_43048(players.size()));
    stormMote(level, groundAt(level, predict(p, 24), 24));
    for (int k = 0; k < 2; k++)   // plus two motes scattered around them
      stormMote(level, groundAt(level, BossFx.around(level, this, p.method_73189(), 2.0, 7.0), 4));
    if (now >= vortexNext) {
      vortexNext = now + 100;
      Vfx.vortex(level, feet(level), 14.0, 16.0, ROT, 100);
    }
  }

  /** One storm mote: landing ring, falling trail, small burst after 24 ticks. */
  private void stormMote(class_3218 level, class_243 at) {
    Vfx.telegraphCircle(level, at, 2.2, 24, ROT);
    // These use schedule rather than later, so storm motes already queued still land after he dies
    // or a cast is cancelled.
    for (int k = 8; k <= 22; k += 2) {
      double h = (24 - k) * 0.9;
      schedule(k, () -> Vfx.meteorTrail(level, at.method_1031(0, h, 0), new class_243(0, -0.9, 0), ROT));
    }
    schedule(24, () -> {
      for (var e : column(level, at, 2.2, 1.0, 4.0)) { magic(level, e, 12f); infest(level, e, 1); }
      Vfx.heavyImpact(level, at, ROT, 0.6);
    });
  }

  private void tickSpores(class_3218 level, int now) {
    if (spores.isEmpty()) return;
    var it = spores.entrySet().iterator();
    while (it.hasNext()) {
      var en = it.next();
      class_1657 p = level.method_18470(en.getKey());
      int[] s = en.getValue();
      if (p == null || !p.method_5805() || p.method_5858(this) > 64 * 64) { it.remove(); continue; }
      // Decay runs in this 20-tick pass. Once 80 ticks have gone by without a gain, one stack is
      // lost per pass, so 3 stacks are gone about 6 s after the last gain (at 4, 5 and 6 s). The
      // entry is dropped when it reaches zero.
      if (now - s[1] >= 80) s[0]--;   // four seconds without new spores: one stack fades
      if (s[0] <= 0) { it.remove(); continue; }
      Vfx.wisps(level, p.method_73189().method_1031(0, 1, 0), P, s[0], 0.7, 22);   // one wisp per stack
    }
  }

  /** Phase-scaled idle particles. */
  private void ambient(class_3218 level, int now) {
    class_243 heart = heart();
    switch (Math.min(3, phase())) {
      case 0 -> Vfx.wisps(level, heart, P, 2, 0.8, 24);
      case 1 -> {
        Vfx.wisps(level, heart, P, 3, 0.9, 24);
        if (now % 40 == 0) {
          Vfx.flare(level, heart, P.glow(), 1.3, 5);
          schedule(5, () -> Vfx.flare(level, heart(), P.glow(), 1.1, 5));
        }
      }
      case 2 -> {
        Vfx.wisps(level, heart, P, 5, 1.2, 24);
        Vfx.debris(level, local(0.0, 5.0, 0.0), Vfx.Debris.ASH, P.glow(), 6, 0.12);
      }
      default -> {
        Vfx.wisps(level, local(0.0, 4.5, 0.0), ROT, 6, 2.6, 24);
        if (now % 40 == 0) Vfx.auraRing(level, feet(level), ROT, 3.0);
      }
    }
  }

  /** Clear every transient fight state — on death and on reset. */
  private void clearFight() {
    spores.clear();
    patches.clear(); mines.clear(); strips.clear(); rings.clear(); fogAt = null;
    stormNext = -1; wardPulse = 0;
    // Marking the current cast dead stops its queued later() follow-ups. schedule() callbacks
    // still run.
    deadCasts.add(castSeq);   // cancel the current cast's follow-ups
    releaseGrab();
  }

  // ===== phases, stagger, enrage, desperation =============================

  /** Phase threshold burst. */
  @Override
  protected void phaseBurst(class_3218 level, int phase) {
    var f = feet(level);
    if (phase <= 1) {
      BossFx.slam(level, this, f, 7.0, 8f, 1.6);
      Vfx.nova(level, local(0.0, 3.1, 0.0), P, 9.0);
      Vfx.heavyImpact(level, f, P, 1.5);
      BossFx.knockback(level, this, f, 8.0, 1.4);
      brood(level, 3, false);
      int life = patchLife();
      for (int k = 0; k < 3; k++) {   // three blight patches around him
        var s = BossFx.around(level, this, method_73189(), 6.0, 14.0);
        Vfx.telegraphCircle(level, s, 3.0, 20, P);
        schedule(20, () -> addPatch(s, 3.0, life, true));
      }
    } else if (phase == 2) {
      BossFx.slam(level, this, f, 8.0, 10f, 1.8);
      Vfx.vortex(level, f, 9.0, 12.0, P, 50);
      Vfx.nova(level, local(0.0, 3.1, 0.0), P, 10.0);
      for (int k = 0; k < 4; k++) {   // four spike lines on the diagonals
        float yaw = method_36454() + 45 + 90 * k;
        var d = dirOf(yaw);
        var from = f.method_1019(d.method_1021(1.5));
        Vfx.telegraphLine(level, from, d, 12.0, 1.6, 10, P);
        later(10, () -> {
          for (var e : rect(level, from, yaw, 12.0, 1.1)) physical(level, e, 12f);
          for (int s = 1; s <= 4; s++)
            Vfx.pillar(level, groundAt(level, from.method_1019(d.method_1021(s * 3 - 1.5)), 4), P, 2.5, 0.5);
        });
      }
      brood(level, 2, false);
      summonShaman(level);
    } else {
      BossFx.slam(level, this, f, 9.0, 12f, 2.0);
      Vfx.impactFrame(level, f, 48.0, VIOLET, 0.7f);
      Vfx.heavyImpact(level, f, ROT, 2.5);
      Vfx.nova(level, local(0.0, 3.0, 0.0), ROT, 12.0);
      Vfx.pillar(level, f, ROT, 26.0, 2.4);
      brood(level, 4, true);
      stormNext = field_6012 + 60;   // first storm mote 3s after the burst
    }
  }

  /** Phase change: cancel the current cast, surface, and push the signature ultimates' cooldowns
   * so they are not cast immediately after entering their phase. */
  @Override
  protected void onPhaseChange(class_3218 level, int phase) {
    // A new cast number means follow-ups queued after the change are not covered by the
    // interrupted cast's cancel mark.
    begin();
    surface(level, false);
    releaseGrab();
    Vfx.chargeUp(level, local(0.5, 3.2, 0.0), phase >= 3 ? ROT : P, 28);
    // Only once per boundary, and never lowering a longer cooldown already running.
    if (phaseSeen < 1 && phase >= 1) setCooldown("deathcap_nova", Math.max(cooldownLeft("deathcap_nova"), 240));
    if (phaseSeen < 2 && phase >= 2) setCooldown("sporefall", Math.max(cooldownLeft("sporefall"), 300));
    phaseSeen = phase;
  }

  /** Stagger: drop the grab, end the vault and the burrow, and shed one infestation stack from everyone. */
  @Override
  protected void onStagger(class_3218 level) {
    releaseGrab();
    method_5875(false); vaulting = false;
    surface(level, false);
    Vfx.debris(level, local(0.0, 3.0, 0.0), Vfx.Debris.ASH, pal().smoke(), 24, 0.35);
    Vfx.smoke(level, local(0.0, 4.0, 0.0), pal().smoke(), 10, 2.0, 1.2);
    // On stagger, every engaged player loses one stack, and players with none are unaffected.
    for (var p : engaged()) infest(level, p, -1);
  }

  @Override
  protected void onEnrage(class_3218 level) {
    var f = feet(level);
    Vfx.vortex(level, f, 12.0, 14.0, ROT, 100);
    Vfx.auraRing(level, f, ROT, 5.0);
  }

  /** Desperation: The Last Bloom, deferred while a phase transition or stagger is running. */
  @Override
  protected void desperation(class_3218 level) {
    if (currentAction().startsWith("phase_") || staggered()) { pendingDesperation = true; return; }
    lastBloom(level);
  }

  private void lastBloom(class_3218 level) {
    pendingDesperation = false;
    surface(level, false);
    forceAction(level, "the_last_bloom");
  }

  // ===== hooks + animation ==================================================

  @Override protected void onLand(class_3218 level) {
    var f = feet(level);
    Vfx.heavyImpact(level, f, pal(), 0.8);
    Vfx.debris(level, f, Vfx.Debris.ASH, pal().glow(), 12, 0.3);
  }

  /** The intro: runes and gathering spores, an eruption, the husk cracking, and the rise. */
  @Override
  protected void onIntroTick(class_3218 level, int left) {
    var f = feet(level);
    double t = (introTicks() - left) / 20.0;   // seconds since the intro started

    if (left == introTicks() - 1) {
      Vfx.runeCircle(level, f, 3.0, P, 140, 0.03f);
      Vfx.wisps(level, f.method_1031(0, 1, 0), P, 8, 1.8, 60);
    }
    // The gathering (0..1.5s).
    if (t < 1.5 && left % 6 == 0) {
      Vfx.gather(level, f.method_1031(0, 0.5, 0), P, 3.0, 10);
      Vfx.flare(level, f.method_1031(0, 0.5, 0), P.glow(), 0.8 + t * 0.3, 6);
    }
    // With 140 intro ticks, left = 110 is 1.5 s in, where the gathering stops. left = 70 is 3.5 s,
    // the end of the cracking.
    if (left == 110) {
      Vfx.explosion(level, f.method_1031(0, 1, 0), P, 1.5);
      Vfx.pillar(level, f, P, 6.0, 1.0);
      Vfx.groundCrack(level, f, 4.0, P);
    }
    // The husk cracks (1.5..3.5s).
    if (t >= 1.5 && t < 3.5 && left % 6 == 0) {
      Vfx.debris(level, f.method_1031(0, 2, 0), Vfx.Debris.ASH, P.smoke(), 6, 0.2);
      Vfx.smoke(level, f.method_1031(0, 1, 0), P.smoke(), 4, 1.5, 1.0);
    }
    if (left == 70) {
      Vfx.nova(level, local(0.0, 5.5, 0.0), P, 6.0);
      Vfx.debris(level, local(0.0, 5.0, 0.0), Vfx.Debris.ASH, P.glow(), 30, 0.4);
    }
    if (left == 54 || left == 46) {
      Vfx.groundCrack(level, local(0.0, 0.0, left == 54 ? 0.8 : -0.8), 2.5, P);
      Vfx.shake(level, method_73189(), 24.0, 0.3, 6);
    }
    if (left == 28) Vfx.chargeUp(level, local(0.5, 3.2, 0.0), P, 20);
    if (left == 8) {
      Vfx.radialFlash(level, method_73189(), 40.0, TEAL, 0.4f);
      Vfx.wisps(level, local(0.0, 4.0, 0.0), P, 12, 3.5, 60);
    }
  }

  /** The death sequence. */
  @Override
  protected void onDeathTick(class_3218 level, int tick) {
    var f = feet(level);
    var heart = heart();
    if (tick <= 12 && tick % 4 == 0) {
      Vfx.flare(level, heart, P.glow(), 1.5, 6);
      Vfx.sparks(level, heart, P.core(), 8, 0.25, 0.15);
    }
    if (tick == 28) {
      Vfx.heavyImpact(level, f.method_1019(leftDir()), P, 0.8);
      Vfx.groundCrack(level, f, 3.0, P);
    }
    // Flares fire on ticks 40, 46, 52, 58 and 64, shrinking by 0.03 per tick from 1.4 with a floor
    // of 0.4.
    if (tick >= 40 && tick <= 64 && tick % 6 == 4)
      Vfx.flare(level, local(0.95, 1.95, 0.0), P.glow(), Math.max(0.4, 1.4 - (tick - 40) * 0.03), 6);
    if (tick == 68) {
      Vfx.nova(level, local(0.0, 5.0, 0.0), P, 10.0);
      Vfx.vortex(level, f, 8.0, 10.0, P, 60);
      Vfx.debris(level, local(0.0, 4.0, 0.0), Vfx.Debris.ASH, P.glow(), 30, 0.4);
      Vfx.smoke(level, local(0.0, 3.0, 0.0), P.smoke(), 20, 4.0, 3.0);
    }
    if (tick >= 72 && tick <= 120 && tick % 5 == 2) {
      Vfx.smoke(level, local(0.0, 2.0, 0.0), P.smoke(), 4, 2.0, 1.5);
      Vfx.debris(level, local(0.0, 3.0, 0.0), Vfx.Debris.ASH, P.smoke(), 4, 0.1);
      if (tick % 10 == 2) Vfx.wisps(level, local(0.0, 1.5, 0.0), P, 3, 2.2, 40);
    }
    if (tick == 120)
      Vfx.groundCrack(level, f, 5.0, P);
    if (tick == 145) {
      Vfx.runeCircle(level, f, 5.0, P, 200, 0.01f);
      Vfx.wisps(level, f, P, 12, 5.0, 200);
    }
  }

  /** Death: clear the fight state and restore visibility and gravity. */
  @Override
  public void method_6078(class_1282 source) {
    super.method_6078(source);
    // This runs only on the server level. It leaves him neither hidden nor floating after death.
    if (method_73183() instanceof class_3218) { clearFight(); underground = false; vaulting = false; method_5648(false); method_5875(false); }
  }

  private static class_243 dirOf(float yaw) { return class_243.method_1030(0, yaw); }

  /** Body-relative forward/left unit vectors and a point at (forward, up, left) off his position. */
  private class_243 fwd() { return dirOf(method_36454()); }

  private class_243 leftDir() { return dirOf(method_36454() - 90); }

  /**
   * The left offset runs along leftDir, 90° counter to his facing, so positive values are on his
   * left.
   */
  private class_243 local(double forward, double up, double left) {
    return method_73189().method_1019(fwd().method_1021(forward)).method_1019(leftDir().method_1021(left)).method_1031(0, up, 0);
  }

  /** The maw (sporebolt origin) and the heart. */
  private class_243 maw() { return local(1.4, 3.3, 0.0); }

  private class_243 heart() { return local(0.55, 3.15, 0.0); }

  /** The spore sacs on his back. */
  private class_243 sacs() { return local(-0.7, 4.0, 0.0); }

  private static class_243 mid(class_1309 e) { return e.method_73189().method_1031(0, e.method_17682() * 0.5, 0); }

  private static double sq(double v) { return v * v; }

  private class_243 feet(class_3218 level) {
    return method_24828() ? method_73189() : groundAt(level, method_73189(), 24);
  }

  /** The ground under a point: climbs out of up to 4 solid blocks, then searches down up to
   * {@code depth} blocks for a collision top or a fluid. Returns the point unchanged if none is found. */
  private class_243 groundAt(class_3218 level, class_243 p, int depth) {
    // The search starts at the block containing y + 0.2, so a point resting on a surface starts in
    // the air above it. For example, p.y = 64.0 on a full block checks y = 63 first and returns
    // 64.0.
    var m = class_2338.method_49637(p.field_1352, p.field_1351 + 0.2, p.field_1350).method_25503();
    for (int i = 0; i < 4 && solid(level, m); i++) m.method_10100(0, 1, 0);   // in walls: climb out
    // If the point is still inside something after 4 blocks of climbing, it is returned unchanged.
    if (solid(level, m)) return p;
    for (int i = 0; i < depth; i++) {
      m.method_10100(0, -1, 0);
      class_2680 s = level.method_8320(m);
      class_265 shape = s.method_26220(level, m);
      // The result is the top of the collision shape, so slabs and partial blocks give a
      // fractional height.
      if (!shape.method_1110()) return new class_243(p.field_1352, m.method_10264() + shape.method_1105(class_2350.class_2351.field_11052), p.field_1350);
      // A fluid block with no collision gives its block top + 1 as the ground.
      if (!s.method_26227().method_15769()) return new class_243(p.field_1352, m.method_10264() + 1, p.field_1350);
    }
    return p;
  }

  private static boolean solid(class_3218 level, class_2338 p) {
    var s = level.method_8320(p);
    return !s.method_26220(level, p).method_1110() || !s.method_26227().method_15769();
  }

  /** Can his hitbox sit at `at` without colliding? */
  private boolean fitsAt(class_3218 level, class_243 at) {
    var box = method_5829().method_989(at.field_1352 - method_23317(), at.field_1351 - method_23318(), at.field_1350 - method_23321());
    return level.method_8587(this, box.method_1011(0.05)); // shrunk slightly: grazing a wall isn't clipping it
  }

  /** True if `at` is at least {@code min} blocks (horizontally) from every point in `others`. */
  private static boolean spaced(class_243 at, List<class_243> others, double min) {
    for (var o : others)
      if (sq(o.field_1352 - at.field_1352) + sq(o.field_1350 - at.field_1350) < min * min) return false;
    return true;
  }

  /** Turn toward the target's position predicted `lead` ticks ahead (0 = current position),
   * at most {@code maxTurn} degrees. */
  private void aim(@Nullable class_1309 t, int lead, float maxTurn) {
    if (t == null) return;
    var p = lead > 0 ? predict(t, lead) : t.method_73189();
    double dx = p.field_1352 - method_23317(), dz = p.field_1350 - method_23321();
    // Within 0.01 blocks (1.0E-4 squared) horizontally, there is no direction to turn toward.
    if (dx * dx + dz * dz < 1.0E-4) return;   // on top of it: keep the current facing
    // 57.2957… is degrees per radian. Subtracting 90 puts the angle in the same yaw frame dirOf
    // reads.
    float want = (float) (class_3532.method_15349(dz, dx) * 57.2957763671875) - 90f;
    face(class_3532.method_15388(method_36454(), want, maxTurn));
  }

  private void face(float yaw) {
    method_36456(yaw); method_5636(yaw); method_5847(yaw);
  }

  /** Anchor the attack area {@code forward} blocks out along his facing. */
  private void setAnchor(class_3218 level, double forward) {
    anchorYaw = method_36454();
    anchor = feet(level).method_1019(dirOf(anchorYaw).method_1021(forward));
  }

  // ===== hit shapes ===========================

  /** Living targets in a box: not himself, not other bosses, not creative or spectator players. */
  private List<class_1309> inBox(class_3218 level, class_238 box) {
    return level.method_8390(class_1309.class, box,
        e -> e != this && e.method_5805() && !(e instanceof MysticalBoss)
            && (!(e instanceof class_1657 p) || (!p.method_68878() && !p.method_7325())));
  }

  /** A horizontal circle around `c` (within `below`/`above` vertically). */
  private List<class_1309> column(class_3218 level, class_243 c, double r, double below, double above) {
    List<class_1309> out = new ArrayList<>();
    // Adding 0.3 to the radius gives hitbox leniency. For example, r = 2.5 accepts centres up to
    // 2.8 blocks away.
    double rr = sq(r + 0.3);   // + hitbox leniency
    for (var e : inBox(level, new class_238(c.field_1352 - r - 1, c.field_1351 - below, c.field_1350 - r - 1,
        c.field_1352 + r + 1, c.field_1351 + above, c.field_1350 + r + 1)))
      if (sq(e.method_23317() - c.field_1352) + sq(e.method_23321() - c.field_1350) <= rr) out.add(e);
    return out;
  }

  /** Cone: within {@code range}, horizontal angle off `yaw` within {@code halfAngle}. */
  private List<class_1309> sector(class_3218 level, class_243 c, float yaw, float halfAngle, double range) {
    var f = dirOf(yaw);
    double cos = Math.cos(Math.toRadians(halfAngle));
    List<class_1309> out = new ArrayList<>();
    // The search box covers 1.5 below to 4.5 above the origin, and the range is padded by 1 block
    // each side.
    for (var e : inBox(level, new class_238(c.field_1352 - range - 1, c.field_1351 - 1.5, c.field_1350 - range - 1,
        c.field_1352 + range + 1, c.field_1351 + 4.5, c.field_1350 + range + 1))) {
      double dx = e.method_23317() - c.field_1352, dz = e.method_23321() - c.field_1350;
      double d = Math.sqrt(dx * dx + dz * dz);
      if (d > range + 0.3) continue;
      // For a 65° half-angle, cos ≈ 0.42. Anything within 1.2 blocks of the origin hits whatever
      // its angle, and the range gets 0.3 of leniency.
      if (d < 1.2 || (dx * f.field_1352 + dz * f.field_1350) / d >= cos) out.add(e);   // very close always hits
    }
    return out;
  }

  /** Forward rectangle from `from`: `length` long, `halfWidth` to each side. */
  private List<class_1309> rect(class_3218 level, class_243 from, float yaw, double length, double halfWidth) {
    var f = dirOf(yaw);
    var to = from.method_1019(f.method_1021(length));
    class_238 box = new class_238(Math.min(from.field_1352, to.field_1352), from.field_1351 - 2, Math.min(from.field_1350, to.field_1350),
        Math.max(from.field_1352, to.field_1352), from.field_1351 + 4, Math.max(from.field_1350, to.field_1350)).method_1009(halfWidth + 0.5, 0, halfWidth + 0.5);
    List<class_1309> out = new ArrayList<>();
    for (var e : inBox(level, box)) {
      double dx = e.method_23317() - from.field_1352, dz = e.method_23321() - from.field_1350;
      double along = dx * f.field_1352 + dz * f.field_1350;
      // The side distance is the cross product with the unit direction. The strip counts from 0.5
      // behind the root to length + 0.3 ahead.
      double side = Math.abs(dx * f.field_1350 - dz * f.field_1352);
      if (along >= -0.5 && along <= length + 0.3 && side <= halfWidth) out.add(e);
    }
    return out;
  }

  // ===== damage and effects =======================================

  private boolean physical(class_3218 level, class_1309 e, float base) {
    return e.method_64397(level, method_48923().method_48812(this), dmg(base));
  }

  private boolean magic(class_3218 level, class_1309 e, float base) {
    return e.method_64397(level, method_48923().method_48815(this, this), dmg(base));
  }

  private void afflict(class_1309 e, class_6880<class_1291> effect, int ticks, int amplifier) {
    e.method_37222(new class_1293(effect, ticks, amplifier), this);
  }

  /** Push `e` horizontally away from `from` (negative `h` pulls), with an upward kick. */
  private void shove(class_1309 e, class_243 from, double h, double up) {
    var away = new class_243(e.method_23317() - from.field_1352, 0, e.method_23321() - from.field_1350);
    // A zero-length offset falls back to his facing so normalising never divides by zero. A
    // negative h then pulls the body toward him.
    away = away.method_1027() < 1.0E-4 ? fwd() : away.method_1029();
    e.method_5762(away.field_1352 * h, up, away.field_1350 * h);
    e.field_6037 = true;
  }

  /** Break a blocking player's guard: item cooldown and the block is dropped. */
  private void guardBreak(class_3218 level, class_1309 e, int ticks) {
    if (!(e instanceof class_1657 p)) return;
    class_1799 stack = p.method_62821();
    if (stack == null) return;
    p.method_7357().method_62835(stack, ticks);
    p.method_6021();
    var at = p.method_73189().method_1031(0, p.method_17682() * 0.6, 0).method_1019(p.method_5720().method_1021(0.5));
    Vfx.shards(level, at, 0xFFFFFF, 10, 0.35);
    Vfx.glint(level, at, 0xFFFFFF, 1.2);
  }

  @Override
  public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    super.registerControllers(controllers);
    // The face layer follows the phase.
    var looks = new RawAnimation[4];
    for (int n = 0; n < 4; n++) looks[n] = loopAnim("look_" + n);
    // Gait sync: scale the walk/run clips to his actual ground speed.
    var walk = loopAnim("walk");
    var run = loopAnim("run");
    controllers.add(new AnimationController<MysticalBoss>("look", 0, test -> {
      var main = test.manager().getAnimationControllers().get("main");
      if (main != null) {
        var cur = main.getCurrentRawAnimation();
        main.setAnimationSpeed(walk.equals(cur) ? gaitRate(WALK_FEET)
            : run.equals(cur) ? gaitRate(RUN_FEET) : 1.0);
      }
      // While dying the look is capped at look_2.
      boolean dying = method_29504();
      // Phases clamp to looks 0..3, and while dying the look never goes past 2.
      int want = dying ? Math.min(2, class_3532.method_15340(phase(), 0, 3)) : class_3532.method_15340(phase(), 0, 3);
      if (want != lookShown) {
        // The first look snaps in with no blend. Later changes blend over 28 ticks, or 30 while
        // dying.
        test.controller().setTransitionTicks(lookShown < 0 ? 0 : dying ? 30 : 28);
        lookShown = want;
      }
      return test.setAndContinue(looks[want]);
    }));
  }

  private int lookShown = -1;
  private double gaitSpeed;

  /** Clip speed multiplier: measured ground speed over the clip's authored speed. */
  private double gaitRate(double feet) {
    // The ratio is clamped to 0.75..2.0. For example, walking measured at 2.52 blocks/s plays the
    // walk clip at 1.5×, and anything above 3.36 caps at 2.0×.
    return class_3532.method_15350(gaitSpeed / feet, 0.75, 2.0);
  }

  /** Client-side smoothed ground speed for the gait sync. */
  @Override
  public void method_5773() {
    super.method_5773();
    if (!method_73183().method_8608()) return;
    // Horizontal movement since the last tick, times 20 ticks per second.
    double target = 20.0 * class_3532.method_39241(method_23317() - field_6014, method_23321() - field_5969);   // blocks per second
    // Each tick moves 40% of the way toward the new reading, which smooths out jitter.
    gaitSpeed += (target - gaitSpeed) * 0.4;
  }

  @Override protected class_3414 roarSound() { return SOUNDS.roar(); }

  protected class_3414 method_5994() { return SOUNDS.ambient(); }

  protected class_3414 method_6011(class_1282 source) { return SOUNDS.hurt(); }

  protected class_3414 method_6002() { return SOUNDS.death(); }

  // ===== state ==================================================================

  private record Patch(class_243 at, double r, int born, int until, boolean seeds) {}

  private record Strip(class_243 from, float yaw, double length, int born, int until) {}

  private static final class Mine {
    final class_243 at;
    final int placed;
    int burstAt = -1;

    Mine(class_243 at, int placed) {
      this.at = at;
      this.placed = placed;
    }
  }

  /** Per-player spore infestation: {stacks, last tick a stack was added}. */
  private final Map<UUID, int[]> spores = new HashMap<>();

  private int castSeq;

  /** Cancelled casts: their scheduled follow-ups are skipped. */
  private final Set<Integer> deadCasts = new HashSet<>();

  /** Tick the last rake ended on; cap_crash_feint only follows right after it. */
  private int chainTick = -100;

  private final List<Patch> patches = new ArrayList<>();
  private final List<Mine> mines = new ArrayList<>();
  private final List<Strip> strips = new ArrayList<>();

  /** The current safe rings. */
  private final List<class_243> rings = new ArrayList<>();
  private double ringRadius = 2.2;
  /** The active spore fog. */
  @Nullable private class_243 fogAt;
  private List<class_243> fogRings = List.of();
  private double fogRingRadius = 2.2;
  private int fogUntil;

  private int stormNext = -1;
  private int vortexNext;
  private int wardPulse;        // remaining shelfshell ward ticks

  /** The anchor point and facing the current attack hits from. */
  private class_243 anchor = class_243.field_1353;
  private float anchorYaw;

  /** Roots of the four hyphal-impale lines. */
  private final class_243[] impaleFrom = new class_243[4];

  /** Blight Field's chosen spots. */
  private final List<class_243> blightSpots = new ArrayList<>();

  @Nullable private class_1309 grabbed;
  private class_243 grabSpot = class_243.field_1353;   // where the grabbed body is slammed
  private boolean vaulting;
  private class_243 vaultFrom = class_243.field_1353;
  private class_243 vaultTo = class_243.field_1353;
  /**
   * This default matches the in-place hop apex that vaultLaunch uses.
   */
  private double vaultApex = 3.0;
  @Nullable private class_243 snareAt;
  @Nullable private class_243 boltAim;     // blinding_sporebolt's aim, frozen at the start
  @Nullable private class_243 geyserNext;  // the second geyser column
  @Nullable private class_243 crownAt;     // sporefall's crown slam spot
  @Nullable private class_1309 sporefallMark;
  private float torrentHalf = 30f;
  private double torrentRange = 12.0;

  private int phaseSeen;
  private boolean pendingDesperation;

  private boolean underground;
  private int burrowTicks;
  @Nullable private class_243 emergeAt;
  /** Consecutive ticks without a target. */
  private int lonely;

  /** Sporeling count cached for one tick. */
  private int countTick = -1, sporelingCount;
}
