package com.talmemex.mysticalterrain.gear.arsenal;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.gear.Active;
import com.talmemex.mysticalterrain.gear.ArmorKit;
import com.talmemex.mysticalterrain.gear.Charge;
import com.talmemex.mysticalterrain.gear.GearKit;
import com.talmemex.mysticalterrain.gear.GearState;
import com.talmemex.mysticalterrain.gear.GearUse;
import com.talmemex.mysticalterrain.gear.WeaponKit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1510;
import net.minecraft.class_1528;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

import org.jspecify.annotations.Nullable;

/**
 * Bogrot's weapons (hag's crook, leechblade, bogspitter) and the Mireroot
 * armor. Rot stacks, hexes, bleeds, bog pools, wisps and globs are all
 * tracked server-side and driven by this class's own tick clock.
 */
public final class BogrotArsenal extends Arsenal {
  private static final Vfx.Palette P = Vfx.Palette.MIRE;
  private static final Vfx.Palette TOX = Vfx.Palette.TOXIC;
  private static final Vfx.Palette HEX = new Vfx.Palette(0xF2E0FF, 0xA45CFF, 0x24142E).withDebris(Vfx.Debris.LEAF);
  private static final Vfx.Palette WISP = new Vfx.Palette(0xFFFBD0, 0xC8F040, 0x2A3418).withDebris(Vfx.Debris.ASH);
  private static final Vfx.Palette LEECH = new Vfx.Palette(0xFFE2D2, 0xC42A40, 0x2A1210).withDebris(Vfx.Debris.LEAF);
  private static final Vfx.Debris LEAF = Vfx.Debris.LEAF;
  private static final Vfx.Rune GLYPH = Vfx.Rune.GLYPH;

  private static final int MAX_ROT = 5;
  /**
   * Gravity per tick, taken off before each move. bileVolley's launch lift is built as half of
   * this value, so the two must change together.
   */
  private static final double GLOB_G = 0.06;

  private static final String HOOK_WISP = "bogrot.hook_wisp";
  private static final String LEECH_HEAL = "bogrot.leech_heal";
  private static final String SPLASH = "bogrot.splash";
  private static final String SHROUD_KEY = "bogrot.shroud";

  /** Max-absorption modifier for the shroud (+8) and drink overflow (+6). */
  private static final class_2960 ABSORB = MysticalTerrain.id("bogrot_absorption");

  /** Rot stacks on a mob, and the player who last applied them. */
  private static final class Rot {
    int stacks;
    @Nullable UUID owner;
    long lastGain;
    long lastDecay;
    long spentUntil;
  }

  /** The Crone's Hex on a mob. */
  private static final class Hex {
    long until;
    @Nullable UUID owner;
    boolean jumps; // passes to a nearby foe when the hexed mob dies
  }

  /** A timed damage-over-time owned by a player (bleed, latch). */
  private static final class Dot {
    long until;
    @Nullable UUID owner;
  }

  /** Consecutive leechblade hits on one target by one player. */
  private static final class Hits {
    int count;
    long last;
  }

  /** Mire Shroud state: the absorption it granted and what was there before. */
  private static final class Shroud {
    long until;
    long seen;
    float before;
    float given;
  }

  private enum Kind { BILE, BLACK }

  /** A lingering ground effect: bile pools and black mud pools. */
  private static final class Pool {
    final class_3218 level;
    final UUID owner;
    final class_243 at;
    final double r;
    final long until;
    final Kind kind;

    Pool(class_3218 level, UUID owner, class_243 at, double r, long until, Kind kind) {
      this.level = level;
      this.owner = owner;
      this.at = at;
      this.r = r;
      this.until = until;
      this.kind = kind;
    }

    Vfx.Palette pal() {
      return kind == Kind.BILE ? TOX : P;
    }
  }

  @FunctionalInterface
  private interface OnWisp {
    void hit(Wisp w, class_1309 e, class_243 at);
  }

  /** A homing projectile. */
  private static final class Wisp {
    final class_3218 level;
    final class_1657 owner;
    class_243 pos;
    class_243 vel;
    int age;
    int life = 70;
    int homingDelay = 4;
    double speed = 0.55;
    double maxSpeed = 0.95;
    double accel = 0.03;
    double homing = 0.16;
    double radius = 0.7;
    double size = 0.45;
    @Nullable class_1309 target;
    Vfx.Palette pal = WISP;
    OnWisp onHit = (w, e, at) -> {};

    Wisp(class_3218 level, class_1657 owner, class_243 pos, class_243 vel, @Nullable class_1309 target) {
      this.level = level;
      this.owner = owner;
      this.pos = pos;
      this.vel = vel;
      this.target = target;
    }
  }

  /** A gravity-arced projectile that lands on a fixed spot after its life runs out. */
  private static final class Glob {
    final class_3218 level;
    final class_1657 owner;
    class_243 pos;
    class_243 vel;
    int age;
    final int life;
    final class_243 landing;
    final Consumer<class_243> onLand;

    Glob(class_3218 level, class_1657 owner, class_243 pos, class_243 vel, int life, class_243 landing, Consumer<class_243> onLand) {
      this.level = level;
      this.owner = owner;
      this.pos = pos;
      this.vel = vel;
      this.life = life;
      this.landing = landing;
      this.onLand = onLand;
    }
  }

  public BogrotArsenal() {
    super("bogrot", "mireroot_armor", Vfx.Palette.MIRE);
    hook();
  }

  /**
   * Entity-keyed maps are weak so entities nobody holds any more drop out. UUID-keyed player state
   * needs explicit removal.
   */
  private static final Map<class_1309, Rot> ROT = new WeakHashMap<>();
  private static final Map<class_1309, Hex> HEXED = new WeakHashMap<>();
  private static final Map<class_1309, Dot> BLEED = new WeakHashMap<>();
  private static final Map<class_1309, Dot> LATCH = new WeakHashMap<>();
  private static final Map<class_1309, Map<UUID, Hits>> LEECH_COUNT = new WeakHashMap<>();
  /** Per-attacker cooldown on the armor's rot retaliation. */
  private static final Map<class_1309, Long> ATTACKER_ROT = new WeakHashMap<>();

  /** Per-attacker cooldown on the shroud's thorns. */
  private static final Map<class_1309, Long> THORNS = new WeakHashMap<>();
  private static final Map<UUID, Shroud> SHROUDS = new HashMap<>();
  private static final Map<UUID, Long> DRINK = new HashMap<>();
  /** Players currently carrying the absorption cap modifier. */
  private static final Set<UUID> CAPPED = new HashSet<>();

  private static final List<Pool> POOLS = new ArrayList<>();
  private static final List<Wisp> WISPS = new ArrayList<>();
  private static final List<Wisp> NEW_WISPS = new ArrayList<>();
  private static final List<Glob> GLOBS = new ArrayList<>();
  private static final List<Glob> NEW_GLOBS = new ArrayList<>();
  private static final List<Task> TASKS = new ArrayList<>();
  private static final List<Task> PENDING = new ArrayList<>();

  private static boolean hooked;
  private static long clock;

  /**
   * Called from the constructor, and the flag makes sure the listeners are registered only once,
   * however many instances exist.
   */
  private static void hook() {
    if (hooked) {
      return;
    }
    hooked = true;

    ServerTickEvents.END_SERVER_TICK.register(BogrotArsenal::tick);
    ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
    ServerLivingEntityEvents.AFTER_DEATH.register(BogrotArsenal::died);
  }

  @Override
  protected void weapons() {
    weapon("hags_crook", 5, -2.6f)
      .primary(Active.of(100, BogrotArsenal::witchfire).empowered(40, 1.4f))
      .alternate(Active.of(240, BogrotArsenal::drownedHands).empowered(50, 1.4f))
      .charge(Charge.of(3, 14)
        .pose(class_1839.field_63380)
        .onLevel(BogrotArsenal::hexLevel)
        .cast(Active.of(360, BogrotArsenal::cronesHex).empowered(60, 1.3f)))
      .passive(BogrotArsenal::cronesHook)
      .resonancePerHit(8);

    weapon("leechblade", 8, -2.4f)
      .primary(Active.of(120, BogrotArsenal::raspingCleave).empowered(40, 1.4f))
      .alternate(Active.of(280, BogrotArsenal::exsanguinate).empowered(60, 1.5f))
      .charge(Charge.of(3, 8)
        .pose(class_1839.field_8951)
        .onLevel(BogrotArsenal::lungeLevel)
        .cast(200, BogrotArsenal::leechLunge))
      .passive(BogrotArsenal::leech)
      .resonancePerHit(10);

    weapon("bogspitter", 3, -2.4f)
      .primary(Active.of(80, BogrotArsenal::bileVolley).empowered(30, 1.3f))
      .alternate(Active.of(240, BogrotArsenal::marshfire).empowered(50, 1.4f))
      .charge(Charge.of(3, 12)
        .pose(class_1839.field_8953)
        .onLevel(BogrotArsenal::gourdLevel)
        .cast(Active.of(360, BogrotArsenal::festeringRings).empowered(60, 1.3f)))
      .passive(BogrotArsenal::bileSplash)
      .resonancePerHit(6);
  }

  @Override
  protected void armor(ArmorKit set) {
    set.twoPiece(BogrotArsenal::bogBlooded);
    set.fourPiece(BogrotArsenal::shroudTick);
    set.onHurt(BogrotArsenal::mirerootHurt);
    set.active(560, BogrotArsenal::embraceOfTheMire);
  }

  // ==== hags crook ===========================================================

  /** Witchfire: three homing wisps (five when empowered) spread over the looked-at foe and the nearest visible ones; empowered wisps fork on hit. */
  static boolean witchfire(GearUse u) {
    class_3218 level = u.level();
    class_1657 p = u.player();
    class_1309 first = GearKit.lookTarget(level, p, 28);
    List<class_1309> list = new ArrayList<>();
    if (first != null) {
      list.add(first);
    }
    List<class_1309> rest = new ArrayList<>();
    for (class_1309 e : u.enemies(p.method_73189(), 24)) {
      if (e != first && p.method_6057(e)) {
        rest.add(e);
      }
    }
    rest.sort(Comparator.comparingDouble(e -> e.method_5858(p)));
    list.addAll(rest);
    if (list.isEmpty()) {
      return false;
    }

    boolean emp = u.empowered();
    int n = emp ? 5 : 3;
    float pw = u.power();
    class_243 look = p.method_5720();
    class_243 f = GearKit.flatLook(p);
    class_243 side = new class_243(-f.field_1350, 0, f.field_1352);
    class_243 from = GearKit.tip(p);
    for (int i = 0; i < n; i++) {
      // Wisps fan out sideways 0.22 apart: -0.22, 0, +0.22 for three, and -0.44 to +0.44 for five.
      class_243 vel = look.method_1021(0.35).method_1019(side.method_1021((i - (n - 1) / 2.0) * 0.22)).method_1031(0, 0.25, 0);
      // Wisps cycle through the targets in order. A lone target takes every wisp.
      Wisp w = wisp(level, p, from, vel, list.get(i % list.size()));
      if (w == null) {
        break; // wisp cap reached
      }
      w.onHit = witchHit(7 * pw, emp, pw);
    }

    GearKit.muzzle(level, p, WISP, 1.0);
    Vfx.wisps(level, from, WISP, n, 0.5, 8);
    Vfx.ring(level, p.method_73189(), WISP.glow(), 1.2, 10);
    if (emp) {
      GearKit.empowerFlourish(level, p, WISP);
    }
    return true;
  }

  private static OnWisp witchHit(float damage, boolean fork, float pw) {
    return (w, e, at) -> {
      class_3218 level = w.level;
      class_1657 p = w.owner;
      hit(level, p, e, damage);
      rot(level, p, e, 1);
      resonate(p, "hags_crook", 3);
      yank(e);
      Vfx.impact(level, at, WISP, 0.55);
      Vfx.flare(level, at, WISP.glow(), 1.4, 6);
      Vfx.embers(level, at, WISP.glow(), 5, 0.35);
      soundAt(level, at, 0.7f, 1.2f + level.method_8409().method_43057() * 0.2f,
        "weapon.hags_crook.wisp", "weapon.hags_crook.proc");

      if (!fork) {
        return;
      }
      List<class_1309> others = new ArrayList<>();
      for (class_1309 o : GearKit.enemies(level, p, at, 8)) {
        if (o != e) {
          others.add(o);
        }
      }
      others.sort(Comparator.comparingDouble(o -> o.method_5707(at)));
      // Forks go to at most the two nearest other foes within 8. Their onHit is replaced, so they
      // never fork again.
      for (int k = 0; k < Math.min(2, others.size()); k++) {
        class_1309 o = others.get(k);
        class_243 to = aimPoint(o).method_1020(at);
        // A foe at the very impact point gives no direction, so the fork goes straight up instead
        // of normalizing a zero vector.
        class_243 vel = (to.method_1027() > 1.0e-4 ? to.method_1029() : new class_243(0, 1, 0)).method_1021(0.5).method_1031(0, 0.12, 0);
        Wisp s = wisp(level, p, at, vel, o);
        if (s == null) {
          break;
        }
        s.size = 0.28;
        s.speed = 0.8;
        s.maxSpeed = 0.8;
        s.accel = 0.0;
        s.homing = 0.25;
        s.homingDelay = 0;
        s.life = 30;
        s.radius = 0.5;
        s.onHit = (sw, se, sat) -> {
          hit(level, p, se, 3 * pw);
          rot(level, p, se, 1);
          Vfx.impact(level, sat, WISP, 0.35);
        };
      }
    };
  }

  /** Drags an airborne, non-heavy target back down over the next few ticks. */
  private static void yank(class_1309 e) {
    if (!live(e) || e.method_24828() || heavy(e)) {
      return;
    }
    class_243 v = e.method_18798();
    e.method_18800(v.field_1352 * 0.3, -1.2, v.field_1350 * 0.3);
    e.field_6037 = true;
    e.method_6092(new class_1293(class_1294.field_5909, 30, 1));
    // Uses schedule(), not later(), so the pin holds even if the caster dies. For six ticks the
    // fall speed is kept at least 0.9 and sideways motion drops to 0.6 of itself, until the foe
    // lands.
    for (int i = 1; i <= 6; i++) {
      schedule(i, () -> {
        if (!live(e) || e.method_24828()) {
          return;
        }
        class_243 m = e.method_18798();
        e.method_18800(m.field_1352 * 0.6, Math.min(m.field_1351, -0.9), m.field_1350 * 0.6);
        e.field_6037 = true;
      });
    }
  }

  /** Drowned hands: a ring of hands grabs at 12 ticks, drags the seized toward the centre, then slams at 40 ticks. */
  static boolean drownedHands(GearUse u) {
    class_3218 level = u.level();
    class_1657 p = u.player();
    class_1309 t = GearKit.lookTarget(level, p, 28);
    class_243 spot;
    if (t != null) {
      spot = ground(level, t.method_73189());
    } else {
      class_243 from = GearKit.eye(p);
      class_243 look = p.method_5720();
      class_3965 bh = level.method_17742(new class_3959(from, from.method_1019(look.method_1021(24)),
        class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p));
      if (bh.method_17783() == class_239.class_240.field_1333) {
        // Nothing hit within range: only a floor right below the end point counts.
        class_243 f = floor(level, bh.method_17784(), 0, 6);
        if (f == null) {
          return false;
        }
        spot = f;
      } else {
        spot = ground(level, bh.method_17784().method_1020(look.method_1021(0.1)));
      }
    }
    class_243 S = spot;
    boolean emp = u.empowered();
    float pw = u.power();
    double R = emp ? 4.5 : 3.2;
    int H = emp ? 8 : 5;

    List<class_243> hands = new ArrayList<>();
    double phase = level.method_8409().method_43058() * Math.PI * 2;
    for (int i = 0; i < H; i++) {
      double a = phase + i * Math.PI * 2 / H;
      // Hands stand on a ring at 0.55 of the radius, plus one at the centre.
      hands.add(ground(level, S.method_1031(Math.cos(a) * 0.55 * R, 0, Math.sin(a) * 0.55 * R)));
    }
    hands.add(S);

    Vfx.telegraphCircle(level, S, R, 12, P);
    Vfx.groundCrack(level, S, R, P);
    Vfx.runeCircle(level, S, R + 0.4, HEX, 44, -0.05f, GLYPH);
    level.method_65096(mud(), S.field_1352, S.field_1351 + 0.2, S.field_1350, 20, R / 2, 0.1, R / 2, 0.15);
    level.method_65096(class_2398.field_11241, S.field_1352, S.field_1351 + 0.2, S.field_1350, 10, R / 2, 0.1, R / 2, 0.02);
    GearKit.muzzle(level, p, P, 0.9);
    Vfx.beam(level, GearKit.tip(p), S.method_1031(0, 0.5, 0), HEX, 0.2, 6);

    List<class_1309> seized = new ArrayList<>();
    // The grab at tick 12 fills `seized` before the drag starts at tick 13. If the player is gone
    // by 12 nothing is seized and the drag does nothing.
    later(level, p, 12, () -> {
      for (class_243 q : hands) {
        Vfx.pillar(level, q, P, 2.2, 0.45);
        // The centre hand has no direction to face the centre, so it gets a random yaw.
        float yaw = q == S ? level.method_8409().method_43057() * 360 : yawTo(q, S);
        Vfx.claw(level, q.method_1031(0, 1.2, 0), yaw, -70, 1.6, P);
        level.method_65096(mud(), q.field_1352, q.field_1351 + 0.3, q.field_1350, 6, 0.25, 0.3, 0.25, 0.12);
      }
      for (class_1309 e : flatIn(level, p, S, R, 2.5)) {
        hit(level, p, e, 12 * pw);
        rot(level, p, e, 2);
        resonate(p, "hags_crook", 2);
        seized.add(e);
        e.method_37222(new class_1293(class_1294.field_5909, 30, heavy(e) ? 1 : 5), p);
      }
      GearKit.kick(level, p, 0.2);
    });
    // The drag covers ticks 13 to 39, ending one tick before the slam at 40. Pull scales with
    // distance: 3 blocks out gives 0.18 per tick.
    every(level, p, 13, 1, 27, step -> {
      for (class_1309 e : seized) {
        if (!live(e) || heavy(e)) {
          continue;
        }
        class_243 d = S.method_1020(e.method_73189());
        class_243 v = e.method_18798();
        e.method_18800(d.field_1352 * 0.06, Math.min(0, v.field_1351) - 0.04, d.field_1350 * 0.06);
        e.field_6037 = true;
        e.field_6017 = 0;
        if (step % 4 == 0) {
          Vfx.gather(level, e.method_73189().method_1031(0, 0.4, 0), P, 0.9, 3);
        }
        if (step % 8 == 0) {
          level.method_65096(mud(), e.method_23317(), e.method_23318() + 0.2, e.method_23321(), 4, 0.3, 0.1, 0.3, 0.1);
        }
      }
    });
    later(level, p, 40, () -> {
      for (class_1309 e : flatIn(level, p, S, R, 2.5)) {
        hit(level, p, e, 10 * pw);
        e.method_37222(new class_1293(class_1294.field_5909, 40, 2), p);
        if (!heavy(e)) {
          e.method_18800(0, -1.0, 0);
          e.field_6037 = true;
        }
      }
      Vfx.heavyImpact(level, S, P, 0.9);
      Vfx.shockwave(level, S, P, R);
      Vfx.debris(level, S.method_1031(0, 0.3, 0), LEAF, P.glow(), 14, 0.4);
      level.method_65096(mud(), S.field_1352, S.field_1351 + 0.3, S.field_1350, 30, R / 2, 0.3, R / 2, 0.25);
      level.method_65096(class_2398.field_11202, S.field_1352, S.field_1351 + 0.3, S.field_1350, 20, R / 2, 0.2, R / 2, 0.2);
      soundAt(level, S, 1.2f, 0.9f, "weapon.hags_crook.slam", "weapon.hags_crook.alt");
      if (emp) {
        pool(level, p, S, 3.0, 100, Kind.BLACK);
      }
    });
    return true;
  }

  // ==== hags crook charge: crone's hex ======================================

  /** Charge readout: a rune circle at the aimed spot that grows with the charge level. */
  static void hexLevel(class_3218 level, class_1657 p, WeaponKit kit, int c, boolean max) {
    class_243 S = aim(level, p, 24);
    class_243 at = GearKit.tip(p);
    // Uses the same radius as cronesHex, 2 + 1.5 per level: 3.5, 5 and 6.5.
    Vfx.runeCircle(level, S, 2.0 + 1.5 * c, HEX, 18, 0.04f + 0.02f * c, GLYPH);
    Vfx.gather(level, at, HEX, 1.3, 6);
    Vfx.flare(level, at, HEX.glow(), 0.9 + 0.35 * c, 6);
    Vfx.ring(level, p.method_73189(), HEX.glow(), 0.8 + 0.4 * c, 8);
    if (max) {
      Vfx.chargeUp(level, at, HEX, 10);
      Vfx.wisps(level, at, HEX, 3, 0.7, 24);
    }
  }

  static boolean cronesHex(GearUse u) {
    class_3218 level = u.level();
    class_1657 p = u.player();
    int L = Math.max(1, Math.min(3, u.charge()));
    float pw = u.power();
    boolean emp = u.empowered();
    class_243 S = aim(level, p, 24);
    double R = 2.0 + 1.5 * L;

    List<class_1309> victims = flatIn(level, p, S, R, 3.0);
    // Uncharged casts with nobody inside fail. A full charge goes off anyway so its lingering
    // circle can catch foes.
    if (victims.isEmpty() && L < 3) {
      return false;
    }
    int marks = 0;
    for (class_1309 e : victims) {
      hit(level, p, e, (5 + 2 * L) * pw);
      hex(level, p, e, 100 + 40 * L, emp, L >= 3);
      // Rot is 0, 1 and 2 by level; rot() ignores 0.
      rot(level, p, e, L - 1);
      resonate(p, "hags_crook", 4);
      // Only six marker circles are drawn, however many foes are hit.
      if (marks++ < 6) {
        Vfx.runeCircle(level, ground(level, e.method_73189()), 0.9, HEX, 30, 0.1f, GLYPH);
      }
    }

    Vfx.runeCircle(level, S, R, HEX, 30, 0.12f, GLYPH);
    Vfx.nova(level, S.method_1031(0, 0.4, 0), HEX, R);
    Vfx.pillar(level, S, HEX, 3 + L, 0.5 + 0.1 * L);
    Vfx.beam(level, GearKit.tip(p), S.method_1031(0, 1.0, 0), HEX, 0.3, 8);
    Vfx.flare(level, S.method_1031(0, 1.0, 0), HEX.glow(), 2.0 + 0.5 * L, 8);
    if (L >= 3) {
      Vfx.radialFlash(level, S, 14, HEX.glow(), 0.35f);
    }
    if (!victims.isEmpty()) {
      soundAt(level, S, 1.0f, 1.0f, "weapon.hags_crook.hex", "weapon.hags_crook.alt");
    }
    if (emp) {
      GearKit.empowerFlourish(level, p, HEX);
    }

    if (L >= 3) {
      // The hexed crowd is dragged toward the point for a second.
      every(level, p, 1, 1, 20, i -> {
        for (class_1309 e : victims) {
          if (!live(e) || heavy(e)) {
            continue;
          }
          class_243 d = flat(S.method_1020(e.method_73189()));
          if (d.method_1027() > 0.64) {
            class_243 v = d.method_1029().method_1021(0.12);
            e.method_18800(v.field_1352, e.method_18798().field_1351, v.field_1350);
            e.field_6037 = true;
          }
        }
      });
      // Every half second, foes entering the circle get hexed too.
      every(level, p, 10, 10, 6, i -> {
        Vfx.ring(level, S.method_1031(0, 0.05, 0), HEX.glow(), R, 10);
        for (class_1309 e : flatIn(level, p, S, R, 3.0)) {
          if (!hexed(e)) {
            hex(level, p, e, 60, false, false);
            Vfx.flare(level, center(e), HEX.glow(), 1.0, 5);
          }
        }
      });
    }
    return true;
  }

  /** Crook passive: each hit adds rot and tugs distant light foes inward; on a hexed foe it also launches a wisp. */
  static void cronesHook(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
    if (!(a instanceof class_1657 p)) {
      return;
    }
    rot(level, p, t, 1);
    // Only foes more than 1.8 away are tugged inward, so close foes aren't pushed into the player.
    if (valid(t) && !heavy(t) && a.method_5739(t) > 1.8) {
      class_243 in = flat(a.method_73189().method_1020(t.method_73189()));
      if (in.method_1027() > 1.0e-4) {
        in = in.method_1029().method_1021(0.35);
        t.method_5762(in.field_1352, 0.1, in.field_1350);
        t.field_6037 = true;
      }
    }
    GearKit.hitSpark(level, t, P);
    Vfx.beam(level, center(t),
      a.method_33571().method_1031(0, -0.4, 0).method_1019(a.method_5720().method_1021(0.8)), P, 0.14);
    Vfx.ring(level, ground(level, t.method_73189()).method_1031(0, 0.05, 0), P.glow(), 0.8, 8);

    GearState state = GearState.of(p);
    if (hexed(t) && state.ready(HOOK_WISP)) {
      state.cooldown(HOOK_WISP, 20);
      // The hook wisp goes to the nearest other foe within 10 of the target, or back at the target
      // if there is none. The 20-tick cooldown limits it.
      class_1309 to = nearest(level, p, t.method_73189(), 10, t);
      if (to == null) {
        to = t;
      }
      class_243 from = a.method_73189().method_1031(0, 2.4, 0);
      class_243 dir = aimPoint(to).method_1020(from);
      class_243 vel = new class_243(0, 0.25, 0).method_1019(dir.method_1027() > 1.0e-4 ? dir.method_1029().method_1021(0.25) : class_243.field_1353);
      Wisp w = wisp(level, p, from, vel, to);
      if (w != null) {
        w.homingDelay = 2;
        w.life = 50;
        w.onHit = (shot, e, at) -> {
          hit(level, p, e, 4);
          rot(level, p, e, 1);
          Vfx.impact(level, at, WISP, 0.45);
          Vfx.flare(level, at, WISP.glow(), 1.1, 5);
          soundAt(level, at, 0.6f, 1.3f + level.method_8409().method_43057() * 0.2f,
            "weapon.hags_crook.wisp", "weapon.hags_crook.proc");
        };
        Vfx.flare(level, from, WISP.glow(), 1.0, 6);
        GearKit.procSound(level, t, "hags_crook");
      }
    }
  }

  // ==== leechblade ===========================================================

  /** Rasping Cleave: a wide melee arc that bleeds and heals per foe hit; empowered adds a weaker backhand. */
  static boolean raspingCleave(GearUse u) {
    class_3218 level = u.level();
    class_1657 p = u.player();
    boolean emp = u.empowered();
    float pw = u.power();

    cleave(level, p, 11 * pw, emp, false);
    if (emp) {
      GearKit.empowerFlourish(level, p, LEECH);
      later(level, p, 6, () -> {
        // The backhand does 0.7 of the main cut's damage and gives no resonance.
        cleave(level, p, 7.7f * pw, true, true);
        GearKit.sound(level, p, 0.9f, 1.15f, "weapon.leechblade.use");
      });
    }
    GearKit.kick(level, p, 0.2);
    return true;
  }

  private static void cleave(class_3218 level, class_1657 p, float damage, boolean emp, boolean backhand) {
    class_243 c = GearKit.eye(p).method_1031(0, -0.4, 0);
    float yaw = p.method_36454();
    float pitch = p.method_36455() * 0.5f;
    if (backhand) {
      Vfx.slashArc(level, c, yaw, pitch, -20, 4.8, LEECH, -200);
    } else {
      Vfx.slashArc(level, c, yaw, pitch, 20, 4.8, LEECH, 200);
      Vfx.slashArc(level, c, yaw, pitch, 26, 4.2, P, 160);
    }
    class_243 chest = chest(p);
    int n = 0;
    // A 100° half-angle makes a 200° arc, matching the slash drawn.
    for (class_1309 e : arc(level, p, 4.8, 100)) {
      hitStrike(level, p, e, damage);
      bleed(p, e, 60);
      rot(level, p, e, 1);
      if (!backhand) {
        resonate(p, "leechblade", 2);
      }
      class_243 at = center(e);
      Vfx.impact(level, at, LEECH, 0.45);
      Vfx.sparks(level, at, LEECH.glow(), 6, 0.25, 0.16);
      Vfx.beam(level, at, chest, LEECH, 0.16, 6);
      n++;
    }
    if (n > 0) {
      // Each foe struck heals 1 (2 empowered), up to 4 (8 empowered): three foes heal 3, six heal
      // 4.
      float per = emp ? 2 : 1;
      p.method_6025(Math.min(emp ? 8 : 4, per * n));
      Vfx.gather(level, chest, LEECH, 1.2, 6);
    }
  }

  /** Exsanguinate: tethers up to six visible foes (wounded first), drains them over 1.5s, then drinks their rot stacks. */
  static boolean exsanguinate(GearUse u) {
    class_3218 level = u.level();
    class_1657 p = u.player();
    boolean emp = u.empowered();
    float pw = u.power();

    List<class_1309> all = new ArrayList<>();
    for (class_1309 e : u.enemies(p.method_73189(), 9)) {
      if (p.method_6057(e)) {
        all.add(e);
      }
    }
    if (all.isEmpty()) {
      return false;
    }
    // Foes below half health come first, then nearer ones. Only the first six are tethered.
    all.sort(Comparator.comparingInt((class_1309 e) -> wounded(e) ? 0 : 1)
      .thenComparingDouble(e -> e.method_5858(p)));
    List<class_1309> victims = new ArrayList<>(all.subList(0, Math.min(6, all.size())));

    class_243 chest = chest(p);
    for (class_1309 e : victims) {
      Vfx.beam(level, center(e), chest, LEECH, 0.28, 30);
      e.method_37222(new class_1293(class_1294.field_5909, 30, heavy(e) ? 0 : 2), p);
    }
    Vfx.runeCircle(level, ground(level, p.method_73189()), 2.2, LEECH, 32, 0.08f, GLYPH);
    Vfx.flare(level, chest, LEECH.glow(), 1.6, 8);

    // Drains come every 5 ticks (every 3 empowered), ending at tick 30 either way. That is 6
    // drains, or 10 empowered. The last drain also drinks.
    int step = emp ? 3 : 5;
    int drains = 30 / step;
    every(level, p, step, step, drains, i -> {
      class_243 to = chest(p);
      for (class_1309 e : victims) {
        // Foes more than 12 blocks from the player slip the tether for that drain, and for the
        // drink.
        if (!live(e) || e.method_5739(p) > 12) {
          continue;
        }
        class_243 at = center(e);
        hit(level, p, e, 1.5f * pw);
        class_243 dir = to.method_1020(at);
        Vfx.streaks(level, at, dir.method_1027() > 1.0e-4 ? dir.method_1029() : new class_243(0, 1, 0), LEECH, 3);
        Vfx.sparks(level, at, LEECH.glow(), 3, 0.2, 0.14);
        Vfx.beam(level, at, to, LEECH, 0.12);
      }
      if (i == drains - 1) {
        drink(level, p, victims, emp, pw);
      }
    });
    if (emp) {
      // Empowered: tethered foes are pulled toward the player for the whole drain.
      every(level, p, 1, 1, 30, i -> {
        for (class_1309 e : victims) {
          if (!live(e) || heavy(e) || e.method_5739(p) > 12) {
            continue;
          }
          class_243 d = flat(p.method_73189().method_1020(e.method_73189()));
          // 2.25 is 1.5 squared: the pull stops within 1.5 blocks of the player.
          if (d.method_1027() > 2.25) {
            d = d.method_1029().method_1021(0.08);
            e.method_5762(d.field_1352, 0, d.field_1350);
            e.field_6037 = true;
          }
        }
      });
    }
    return true;
  }

  /** The final drain: consumes each tethered foe's rot stacks for damage and heals; overflow becomes absorption. */
  private static void drink(class_3218 level, class_1657 p, List<class_1309> victims, boolean emp, float pw) {
    float drunk = 0;
    int n = 0;
    for (class_1309 e : victims) {
      if (!live(e) || e.method_5739(p) > 12) {
        continue;
      }
      // The foe's stacks are used up and cleared, so a later bloom finds none. Damage is 5 + 3 per
      // stack: 20 at 5 stacks.
      int s = 0;
      Rot r = ROT.get(e);
      if (r != null) {
        s = r.stacks;
        r.stacks = 0;
      }
      hit(level, p, e, (5 + 3 * s) * pw);
      drunk += 1 + s;
      resonate(p, "leechblade", 2);
      Vfx.impact(level, center(e), LEECH, 0.7);
      Vfx.debris(level, center(e), LEAF, TOX.glow(), 4, 0.3);
      n++;
    }
    class_243 chest = chest(p);
    Vfx.nova(level, chest, LEECH, 2.5);
    Vfx.auraRing(level, p.method_73189(), LEECH, 1.4);
    Vfx.flare(level, chest, LEECH.glow(), 2.4, 8);
    soundAt(level, p.method_73189(), 1.1f, 1.0f, "weapon.leechblade.drink", "weapon.leechblade.alt");
    if (n == 0) {
      return;
    }
    // Each foe gives 1 + its stacks to `drunk`. Healing takes up to 12 of that (18 empowered), and
    // up to 6 beyond that becomes absorption, whether or not the player was missing health. Six
    // foes at 5 stacks give 36: 12 healed and 6 absorbed.
    float heal = Math.min(drunk, emp ? 18 : 12);
    p.method_6025(heal);
    float over = Math.min(6, drunk - heal); // what healing could not use becomes absorption
    if (over > 0) {
      // DRINK is set before absorbCap so the +6 cap is in place before absorption is raised.
      DRINK.put(p.method_5667(), clock + 400);
      absorbCap(p);
      float cur = p.method_6067();
      // Existing absorption is never lowered here, and this path never lifts it above 6.
      p.method_6073(Math.max(cur, Math.min(6, cur + over)));
    }
  }

  /** Charge readout for the lunge. */
  static void lungeLevel(class_3218 level, class_1657 p, WeaponKit kit, int c, boolean max) {
    class_243 at = GearKit.tip(p);
    Vfx.gather(level, at, LEECH, 1.0, 5);
    Vfx.ring(level, p.method_73189(), LEECH.glow(), 0.6 + 0.4 * c, 8);
    Vfx.flare(level, at, LEECH.glow(), 0.8 + 0.3 * c, 5);
    if (max) {
      Vfx.glint(level, at, LEECH.core(), 1.2);
      Vfx.sparks(level, at, LEECH.glow(), 8, 0.25, 0.16);
    }
  }

  /** Leech Lunge: a dash that strikes everything it passes once, then latches onto the last foe still alive. */
  static boolean leechLunge(GearUse u) {
    class_3218 level = u.level();
    class_1657 p = u.player();
    int L = Math.max(1, Math.min(3, u.charge()));
    float pw = u.power();
    class_243 dir = GearKit.flatLook(p);
    class_243 start = p.method_73189();
    float yaw = p.method_36454();
    // Dash length is 8, 11 or 14 blocks over 8, 10 or 12 ticks, about 1.0 to 1.17 blocks a tick
    // before the slow final ticks.
    int T = 6 + 2 * L;
    double v = (5.0 + 3 * L) / T;

    GearKit.dash(p, 1.1 + 0.3 * L, 0.12);

    Set<class_1309> struck = new HashSet<>();
    List<class_1309> order = new ArrayList<>();
    boolean[] stopped = {false};
    every(level, p, 1, 1, T, i -> {
      p.method_38785();
      if (!stopped[0]) {
        class_243 m = i > 0 && p instanceof class_3222 sp ? sp.method_60478() : p.method_18798();
        // Running into a wall ends the dash.
        if (i > 0 && p.field_5976) {
          stopped[0] = true;
          p.method_18800(0, Math.min(0, m.field_1351), 0);
        } else {
          double k = i >= T - 2 ? 0.45 : 1.0; // ease off over the last two ticks
          p.method_18800(dir.field_1352 * v * k, m.field_1351, dir.field_1350 * v * k);
        }
        p.field_6037 = true;
      }
      class_243 body = p.method_73189().method_1031(0, 0.9, 0);
      for (class_1309 e : GearKit.enemies(level, p, body, 5)) {
        // `struck` limits each foe to one hit per dash. `order` keeps the hit order for the latch.
        if (struck.contains(e) || boxDist(e, body) > 1.8) {
          continue;
        }
        struck.add(e);
        order.add(e);
        hitStrike(level, p, e, (8 + 4 * L) * pw);
        bleed(p, e, 60);
        rot(level, p, e, 1);
        p.method_6025(1);
        resonate(p, "leechblade", 2);
        class_243 at = center(e);
        Vfx.claw(level, at, yaw, 0, 1.6, LEECH);
        Vfx.impact(level, at, LEECH, 0.5);
      }
      if (i % 2 == 0) {
        class_243 at = p.method_73189().method_1031(0, 1.0, 0);
        Vfx.trail(level, at, LEECH, 0.6);
        Vfx.streaks(level, at, dir, LEECH, 4);
      }
    });
    later(level, p, T + 1, () -> {
      p.method_38785();
      Vfx.dashTrail(level, start.method_1031(0, 1.0, 0), p.method_73189().method_1031(0, 1.0, 0), LEECH);
      class_1309 last = null;
      // The latch goes to the latest foe struck that is still alive one tick after the dash.
      for (int k = order.size() - 1; k >= 0; k--) {
        if (live(order.get(k))) {
          last = order.get(k);
          break;
        }
      }
      if (last != null) {
        latch(p, last, 100);
        class_243 at = center(last);
        Vfx.flare(level, at, LEECH.glow(), 1.4, 6);
        soundAt(level, at, 0.9f, 1.2f, "weapon.leechblade.proc");
      }
    });
    later(level, p, T + 6, p::method_38785);
    return true;
  }

  /** Leechblade passive: heals on hit (more per rot stack, on a cooldown); every third hit within 80 ticks adds rot and bleed. */
  static void leech(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
    if (!(a instanceof class_1657 p)) {
      return;
    }
    GearState state = GearState.of(p);
    if (state.ready(LEECH_HEAL)) {
      state.cooldown(LEECH_HEAL, 10);
      // 1 plus 0.5 per rot stack, at most 3.5, so a foe at 5 stacks gives the most.
      p.method_6025(Math.min(3.5f, 1 + 0.5f * rotStacks(t)));
    }
    class_243 at = center(t);
    if (valid(t)) {
      Hits h = LEECH_COUNT.computeIfAbsent(t, k -> new HashMap<>()).computeIfAbsent(p.method_5667(), k -> new Hits());
      // A gap of more than 80 ticks since this player's last hit on the target restarts the count.
      if (clock - h.last > 80) {
        h.count = 0;
      }
      h.count++;
      h.last = clock;
      if (h.count >= 3) {
        h.count = 0;
        rot(level, p, t, 1);
        bleed(p, t, 60);
        GearKit.procSound(level, t, "leechblade");
        Vfx.slashArc(level, at, a.method_36454(), 0, 45, 1.4, LEECH, 90);
        Vfx.sparks(level, at, LEECH.glow(), 8, 0.3, 0.2);
      }
    }
    GearKit.hitSpark(level, t, LEECH);
    Vfx.beam(level, at, chest(a), LEECH, 0.12);
  }

  // ==== bogspitter ===========================================================

  /** Bile Volley: three globs (five empowered) lobbed in a line across where the target is heading. */
  static boolean bileVolley(GearUse u) {
    class_3218 level = u.level();
    class_1657 p = u.player();
    boolean emp = u.empowered();
    float pw = u.power();

    class_243 from = GearKit.tip(p);
    class_1309 t = GearKit.lookTarget(level, p, 28);
    class_243 a0 = t != null ? t.method_73189() : aim(level, p, 28);
    // The flat distance, rounded and held to 10..24, is used as the flight time in ticks. A foe 6
    // blocks away still takes 10 ticks, and one 40 away takes 24.
    int n = class_3532.method_15340((int) Math.round(Math.hypot(a0.field_1352 - from.field_1352, a0.field_1350 - from.field_1350)), 10, 24);
    class_243 A = a0;
    if (t != null) {
      // Lead the target by its velocity over the flight time, at most 6 blocks.
      class_243 lead = flat(t.method_18798()).method_1021(n);
      if (lead.method_1027() > 36) {
        lead = lead.method_1029().method_1021(6);
      }
      A = ground(level, t.method_73189().method_1019(lead));
    }
    class_243 f = flat(A.method_1020(from));
    f = f.method_1027() < 0.001 ? GearKit.flatLook(p) : f.method_1029();
    class_243 perp = new class_243(-f.field_1350, 0, f.field_1352);

    int count = emp ? 5 : 3;
    for (int k = 0; k < count; k++) {
      // Globs are spread 2.2 blocks apart across the line of fire. Three land at -2.2, 0 and +2.2,
      // and five from -4.4 to +4.4.
      class_243 land = ground(level, A.method_1019(perp.method_1021((k - (count - 1) / 2.0) * 2.2)));
      Vfx.telegraphCircle(level, land, 2.0, n, TOX);
      // Flight time is n ticks. Gravity is taken off before each move, so over n ticks the arc
      // drops GLOB_G·n(n+1)/2 = 0.03·n(n+1). The extra 0.03·(n+1) per tick lifts it by exactly
      // that much, so the glob reaches `land` on tick n. For n = 10 the glob gets +0.33 up and
      // loses 3.3 to gravity. Changing GLOB_G breaks this unless the 0.03 becomes GLOB_G / 2.
      class_243 vel = land.method_1020(from).method_1021(1.0 / n).method_1031(0, 0.03 * (n + 1), 0);
      glob(level, p, from, vel, n, land, at -> globLand(level, p, at, emp, pw));
    }
    GearKit.muzzle(level, p, TOX, 1.0);
    Vfx.smoke(level, from, TOX.smoke(), 3, 0.3, 0.9);
    Vfx.sparks(level, from, TOX.core(), 6, 0.3, 0.16);
    if (emp) {
      GearKit.empowerFlourish(level, p, TOX);
    }
    return true;
  }

  private static void globLand(class_3218 level, class_1657 p, class_243 at, boolean emp, float pw) {
    for (class_1309 e : flatIn(level, p, at, 2.0, 2.0)) {
      hit(level, p, e, 7 * pw);
      rot(level, p, e, 1);
      e.method_37222(new class_1293(class_1294.field_5899, 60, 0), p);
      if (!heavy(e)) {
        GearKit.knockAway(e, at, 0.3, 0.2);
      }
      resonate(p, "bogspitter", 2);
    }
    pool(level, p, at, emp ? 2.4 : 2.0, emp ? 120 : 80, Kind.BILE);
    class_243 up = at.method_1031(0, 0.3, 0);
    Vfx.explosion(level, up, TOX, 2.0);
    Vfx.debris(level, up, LEAF, TOX.glow(), 6, 0.3);
    soundAt(level, at, 0.9f, 0.9f + level.method_8409().method_43057() * 0.2f, "weapon.bogspitter.splat", "weapon.bogspitter.proc");
  }

  /** Marshfire: a gas cone that ignites after 16 ticks, also detonating the player's own pools inside it. */
  static boolean marshfire(GearUse u) {
    class_3218 level = u.level();
    class_1657 p = u.player();
    boolean emp = u.empowered();
    float pw = u.power();

    float yaw = p.method_36454();
    float half = emp ? 50 : 35;
    double range = emp ? 13 : 10;
    // Cone origin and direction are fixed at cast time, so the later ignition and burn stay where
    // the cone was aimed.
    class_243 feet = p.method_73189();
    class_243 dir = GearKit.flatLook(p);
    class_243 eye = GearKit.eye(p);
    class_243 look = p.method_5720();
    Vfx.telegraphCone(level, ground(level, feet), yaw, half, range, 16, WISP);
    for (int k = 0; k < 6; k++) {
      Vfx.smoke(level, eye.method_1019(look.method_1021(1.2 + 1.5 * k)), TOX.smoke(), 4, 0.5 + 0.3 * k, 1.8);
    }
    Vfx.streaks(level, eye, look, TOX, 8);
    for (class_1309 e : cone(level, p, feet, dir, half, range)) {
      e.method_37222(new class_1293(class_1294.field_5899, 60, 0), p);
      e.method_37222(new class_1293(class_1294.field_5909, 20, 0), p);
    }

    // Five smoke puffs at ticks 2 to 14, all before the ignition at 16.
    every(level, p, 2, 3, 5, i -> {
      for (int m = 0; m < 2; m++) {
        Vfx.smoke(level, conePoint(level, feet, dir, half, range).method_1031(0, 0.8, 0), TOX.smoke(), 3, 0.6, 1.6);
      }
    });
    later(level, p, 16, () -> {
      for (class_1309 e : cone(level, p, feet, dir, half, range)) {
        hit(level, p, e, 16 * pw);
        e.method_5639(4);
        rot(level, p, e, 1);
        if (!heavy(e)) {
          GearKit.knockAway(e, feet, 0.6, 0.25);
        }
        resonate(p, "bogspitter", 1);
      }
      Vfx.flare(level, GearKit.tip(p), WISP.glow(), 2.0, 6);
      GearKit.kick(level, p, 0.35);
      soundAt(level, feet.method_1019(dir.method_1021(4)), 1.3f, 1.0f, "weapon.bogspitter.ignite", "weapon.bogspitter.alt");

      // Own pools touching the cone explode.
      int blasts = 0;
      double cos = Math.cos(Math.toRadians(half));
      // A copy, because exploded pools leave POOLS inside the loop.
      for (Pool q : new ArrayList<>(POOLS)) {
        // Only the caster's pools count, in the same level and less than 3 blocks off the cast
        // height.
        if (q.level != level || !q.owner.equals(p.method_5667()) || Math.abs(q.at.field_1351 - feet.field_1351) >= 3) {
          continue;
        }
        class_243 d = flat(q.at.method_1020(feet));
        double len = d.method_1033();
        // A pool is skipped when it is beyond range plus its radius, or when its centre is outside
        // the cone's angle. Only a pool reaching the cone's apex escapes the angle test.
        if (len > range + q.r || (len > q.r && d.method_1021(1.0 / len).method_1026(dir) < cos)) {
          continue;
        }
        POOLS.remove(q);
        Vfx.pillar(level, q.at, WISP, 3.0, 0.9);
        Vfx.explosion(level, q.at.method_1031(0, 0.4, 0), WISP, q.r + 0.5);
        for (class_1309 e : near(level, p, q.at, q.r + 0.5)) {
          hit(level, p, e, 8 * pw);
          e.method_5639(3);
        }
        // Every pool explodes, but only the first three play a sound.
        if (blasts++ < 3) {
          soundAt(level, q.at, 1.1f, 1.2f, "weapon.bogspitter.ignite", "weapon.bogspitter.alt");
        }
      }
    });
    // Explosions run out along the cone's axis.
    for (int j = 0; j < 5; j++) {
      // Blasts at 20%, 40% … 100% of range, one per tick from 16 to 20.
      double d = range * 0.2 * (j + 1);
      later(level, p, 16 + j, () ->
        Vfx.explosion(level, ground(level, feet.method_1019(dir.method_1021(d))).method_1031(0, 0.6, 0), WISP, 1.8));
    }
    if (emp) {
      // Empowered: the cone keeps burning for a while.
      every(level, p, 21, 5, 12, i -> {
        // Ends on the last random cone point, so the flare sits on the last ember.
        class_243 lit = feet;
        for (int m = 0; m < 3; m++) {
          lit = conePoint(level, feet, dir, half, range).method_1031(0, 0.3, 0);
          Vfx.embers(level, lit, WISP.glow(), 3, 0.5);
        }
        if (i % 2 == 1) {
          Vfx.flare(level, lit, WISP.glow(), 1.4, 6);
          for (class_1309 e : cone(level, p, feet, dir, half, range)) {
            hit(level, p, e, 1.5f * pw);
            e.method_5639(2);
          }
        }
      });
    }
    return true;
  }

  // ==== bogspitter charge: festering rings ==================================

  /** Charge readout: the ring the current level would reach. */
  static void gourdLevel(class_3218 level, class_1657 p, WeaponKit kit, int c, boolean max) {
    class_243 S = aim(level, p, 22);
    class_243 at = GearKit.tip(p);
    // This matches the outer radius of the last un-empowered ring, 3.5 + 3·(L−1). At full charge
    // that is 9.5, the rune circle below. An empowered cast adds a ring out to 12.5 that the
    // readout does not show.
    Vfx.ring(level, S.method_1031(0, 0.05, 0), TOX.glow(), 3.5 + 3 * (c - 1), 12);
    Vfx.gather(level, at, TOX, 1.2, 6);
    Vfx.flare(level, at, TOX.glow(), 0.9 + 0.3 * c, 6);
    if (max) {
      Vfx.chargeUp(level, at, TOX, 10);
      Vfx.runeCircle(level, S, 9.5, TOX, 14, 0.05f, GLYPH);
    }
  }

  static boolean festeringRings(GearUse u) {
    class_3218 level = u.level();
    class_1657 p = u.player();
    int L = Math.max(1, Math.min(3, u.charge()));
    boolean emp = u.empowered();
    float pw = u.power();
    class_243 S = aim(level, p, 22);
    int K = L + (emp ? 1 : 0);

    // Rings erupt outward one after another, each covering the band between r0 and r1.
    Set<class_1309> struck = new HashSet<>();
    for (int k = 0; k < K; k++) {
      // k itself can't be captured by the lambda, since the loop changes it.
      int ring = k;
      // Ring k covers the band from r0 to r1: ring 0 is 0–3.5, ring 1 is 3.5–6.5, ring 2 is
      // 6.5–9.5, and the empowered extra ring 3 is 9.5–12.5. Each erupts 8 ticks after the one
      // before, at 8, 16, 24 and 32.
      double r0 = k == 0 ? 0 : 3.5 + 3 * (k - 1);
      double r1 = 3.5 + 3 * k;
      int when = 8 * (k + 1);
      List<class_243> qs = new ArrayList<>();
      if (k == 0) {
        Vfx.telegraphCircle(level, S, 3.5, when, TOX);
      } else {
        // Vents are placed at the middle of the band (r0 + 1.5, the band being 3 wide): 6, 9 and
        // 12 of them for rings 1 to 3. The small phase shift per ring keeps them from lining up.
        int count = 3 + 3 * k;
        double rad = r0 + 1.5;
        double phase = k * 0.35;
        for (int i = 0; i < count; i++) {
          double a = phase + i * Math.PI * 2 / count;
          class_243 q = ground(level, S.method_1031(Math.cos(a) * rad, 0, Math.sin(a) * rad));
          qs.add(q);
          Vfx.telegraphCircle(level, q, 1.6, when, TOX);
        }
        Vfx.ring(level, S.method_1031(0, 0.05, 0), TOX.glow(), r1, when);
      }
      later(level, p, when, () -> erupt(level, p, S, ring, r0, r1, qs, L, pw, struck));
    }
    if (L >= 3) {
      // Full charge: a bile pool in the centre and every struck foe blooms.
      later(level, p, 8 * K + 2, () -> {
        pool(level, p, S, 3.5, 120, Kind.BILE);
        for (class_1309 e : struck) {
          bloomNow(level, p, e);
        }
      });
    }
    return true;
  }

  /** One ring's eruption: hits foes whose footprint overlaps the band between r0 and r1. */
  private static void erupt(class_3218 level, class_1657 p, class_243 S, int ring, double r0, double r1,
                            List<class_243> qs, int L, float pw, Set<class_1309> struck) {
    // The search reaches 4 past r1 so wide bodies centred outside the band are still found by the
    // overlap test below.
    for (class_1309 e : GearKit.enemies(level, p, S, r1 + 4)) {
      if (Math.abs(e.method_23318() - S.field_1351) >= 3) {
        continue;
      }
      double d = flatDist(e, S);
      double w = e.method_17681() / 2.0f;
      // A foe is skipped only when its whole footprint lies inside r0 or outside r1. A body
      // straddling a band edge is hit by both rings, since `struck` does not exclude repeat hits.
      if (d + w < r0 || d - w >= r1) {
        continue;
      }
      hit(level, p, e, (12 + 3 * L) * pw);
      rot(level, p, e, 1);
      e.method_37222(new class_1293(class_1294.field_5899, 60, 0), p);
      if (!heavy(e)) {
        e.method_5762(0, 0.55, 0);
        e.field_6037 = true;
      }
      resonate(p, "bogspitter", 2);
      struck.add(e);
    }
    if (ring == 0) {
      Vfx.heavyImpact(level, S, TOX, 0.9);
      Vfx.groundCrack(level, S, 3.5, TOX);
    } else {
      for (int i = 0; i < qs.size(); i++) {
        class_243 q = qs.get(i);
        Vfx.pillar(level, q, TOX, 3.0, 0.8);
        if (i % 2 == 0) {
          Vfx.debris(level, q, LEAF, TOX.glow(), 3, 0.3);
        }
      }
      Vfx.shockwave(level, S, TOX, r1);
    }
    soundAt(level, S, 1.2f, 0.85f + 0.1f * ring,
      "weapon.bogspitter.erupt", "weapon.bogspitter.use");
  }

  /** Bogspitter passive: each hit adds rot; on a cooldown it also leaves a small bile pool under the target. */
  static void bileSplash(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
    if (!(a instanceof class_1657 p)) {
      return;
    }
    rot(level, p, t, 1);
    GearKit.hitSpark(level, t, TOX);
    GearState state = GearState.of(p);
    if (valid(t) && state.ready(SPLASH)) {
      state.cooldown(SPLASH, 20);
      pool(level, p, ground(level, t.method_73189()), 1.2, 40, Kind.BILE);
      class_243 at = center(t);
      Vfx.impact(level, at, TOX, 0.4);
      Vfx.debris(level, at, LEAF, TOX.glow(), 4, 0.25);
      GearKit.procSound(level, t, "bogspitter");
    }
  }

  // ==== armor =================================================================

  /**
   * Two-piece bonus: clears poison, keeps a status effect up, and slowly
   * heals while in water, in rain, or standing in one of the player's own pools.
   */
  static void bogBlooded(class_3218 level, class_1657 p, int pieces) {
    // Poison is stripped every tick, before the once-a-second gate.
    if (p.method_6059(class_1294.field_5899)) {
      p.method_6016(class_1294.field_5899);
    }
    if (clock % 20 != 0) {
      return;
    }
    GearKit.keep(p, class_1294.field_5923, 0);

    class_2338 at = p.method_24515();
    boolean mending = p.method_5799() || level.method_8520(at) || level.method_8520(at.method_10084())
      || inOwnPool(p);
    if (!mending) {
      return;
    }
    // 1 health every 40 ticks while mending, only when not already full.
    if (clock % 40 == 0 && p.method_6032() < p.method_6063()) {
      p.method_6025(1);
    }
    if (clock % 60 == 0) {
      Vfx.auraRing(level, p.method_73189(), P, 0.8);
      Vfx.debris(level, p.method_73189().method_1031(0, 1.8, 0), LEAF, P.glow(), 3, 0.1);
    }
  }

  /** Four-piece tick: keeps an active Mire Shroud alive and ends it with a whip when it times out or its absorption is used up. */
  static void shroudTick(class_3218 level, class_1657 p, int pieces) {
    Shroud sh = SHROUDS.get(p.method_5667());
    if (sh == null) {
      return;
    }
    // `seen` is refreshed only while the four-piece bonus runs. upkeep ends any shroud not seen
    // for more than 5 ticks.
    sh.seen = clock;
    if (clock % 10 == 0) {
      Vfx.debris(level, top(p), LEAF, P.glow(), 2, 0.1);
    }
    // The shroud ends at its time limit, or once its own absorption is used up. When it gave none
    // (the player already had 8 or more) only the time limit can end it.
    if (clock >= sh.until || (sh.given > 0 && p.method_6067() <= sh.before)) {
      endShroud(level, p, sh, true);
    }
  }

  /**
   * Full set, on being hurt: direct attackers get rot (and thorns while the
   * shroud is up); dropping below 40% health raises the Mire Shroud.
   */
  static void mirerootHurt(class_3218 level, class_1657 p, @Nullable class_1309 attacker,
                           class_1282 src, float taken, int pieces) {
    if (pieces < 4) {
      return;
    }
    // Retaliation only fires when src names the attacker itself. A separate 10-tick cooldown for
    // each attacker limits the rot and the thorns.
    if (attacker != null && src.method_5526() == attacker && valid(attacker)) {
      Long last = ATTACKER_ROT.get(attacker);
      if (last == null || clock - last >= 10) {
        ATTACKER_ROT.put(attacker, clock);
        rot(level, p, attacker, 2);
        GearKit.proc(level, attacker, TOX);
      }
      if (SHROUDS.containsKey(p.method_5667())) {
        Long lastThorn = THORNS.get(attacker);
        if (lastThorn == null || clock - lastThorn >= 10) {
          THORNS.put(attacker, clock);
          hit(level, p, attacker, 3);
          rot(level, p, attacker, 1);
          Vfx.sparks(level, attacker.method_33571(), P.glow(), 6, 0.3, 0.18);
        }
      }
    }
    GearState state = GearState.of(p);
    // Fires below 40% health on the 600-tick cooldown, and never while a shroud is already up.
    if (p.method_5805() && !SHROUDS.containsKey(p.method_5667())
        && p.method_6032() < 0.4f * p.method_6063() && state.ready(SHROUD_KEY)) {
      state.cooldown(SHROUD_KEY, 600);
      Shroud sh = new Shroud();
      sh.before = p.method_6067();
      sh.until = clock + 160;
      sh.seen = clock;
      // Tops absorption up to 8: with 3 the shroud gives 5, with 10 it gives 0. `before` is kept
      // so only the shroud's share is taken back at the end.
      sh.given = Math.max(0, 8 - sh.before);
      SHROUDS.put(p.method_5667(), sh);
      // The shroud is recorded first, so the cap is raised to +8 before absorption is set.
      absorbCap(p);
      p.method_6073(sh.before + sh.given);

      Vfx.shieldBubble(level, p.method_73189().method_1031(0, 1.0, 0), 1.3, P, 160);
      Vfx.debris(level, top(p), LEAF, P.glow(), 16, 0.3);
      Vfx.auraRing(level, p.method_73189(), P, 1.4);
      GearKit.sound(level, p, 1.0f, 1.2f, "boss.bogrot.willow_shroud.hit", "armor.mireroot_armor.ability");
    }
  }

  /**
   * Ends the Mire Shroud: what is left of its absorption goes (what the player had
   * before stays) and the cap drops back. With {@code whip} the willow lashes out as it
   * falls, hitting, rotting and shoving the foes around the wearer.
   */
  private static void endShroud(class_3218 level, class_1657 p, Shroud sh, boolean whip) {
    // Removed before absorbCap so the cap drops back without the shroud's +8.
    SHROUDS.remove(p.method_5667());
    // Only absorption above what the player had before the shroud is taken away. Absorption
    // already spent below that stays spent.
    if (p.method_6067() > sh.before) {
      p.method_6073(sh.before);
    }
    absorbCap(p);
    // A quiet end (armor off, death, logout) or a dead wearer skips the whip.
    if (!whip || !live(p)) {
      return;
    }
    class_243 c = p.method_73189();
    for (class_1309 e : flatIn(level, p, c, 4.5, 2.5)) {
      hit(level, p, e, 8);
      rot(level, p, e, 2);
      if (!heavy(e)) {
        GearKit.knockAway(e, c, 0.9, 0.35);
      }
      Vfx.impact(level, center(e), P, 0.5);
    }
    class_243 mid = c.method_1031(0, 1.0, 0);
    Vfx.slashArc(level, mid, p.method_36454(), 0, 4.5, P, 360);
    Vfx.nova(level, mid, P, 4.5);
    Vfx.debris(level, top(p), LEAF, P.glow(), 20, 0.45);
    GearKit.kick(level, p, 0.25);
    soundAt(level, c, 1.1f, 1.0f, "boss.bogrot.willow_lash.hit", "armor.mireroot_armor.ability");
  }

  // ==== armor active: embrace of the mire ====================================

  /**
   * Embrace of the Mire: black mud wells up under the wearer and drags the foes
   * around (within 8) in for a second, then the mire closes on everything inside
   * it (damage, rot, a root) and heals the wearer for each foe it caught.
   */
  static boolean embraceOfTheMire(GearUse u) {
    class_3218 level = u.level();
    class_1657 p = u.player();
    float pw = u.power();
    class_243 S = ground(level, p.method_73189());
    // All foes within 8 are gripped, but the close at tick 20 takes a fresh count within 4.5. Foes
    // not dragged close enough escape it.
    List<class_1309> caught = flatIn(level, p, S, 8, 3.0);
    if (caught.isEmpty()) {
      return false;
    }

    pool(level, p, S, 4.0, 120, Kind.BLACK);
    Vfx.telegraphCircle(level, S, 4.5, 20, P);
    Vfx.runeCircle(level, S, 8.0, HEX, 30, -0.06f, GLYPH);
    Vfx.vortex(level, S, 5, 3, P, 20);
    level.method_65096(mud(), S.field_1352, S.field_1351 + 0.2, S.field_1350, 30, 3, 0.1, 3, 0.15);
    class_243 chest = chest(p);
    for (class_1309 e : caught) {
      e.method_37222(new class_1293(class_1294.field_5909, 20, heavy(e) ? 0 : 2), p);
      Vfx.beam(level, center(e), chest, P, 0.2, 20);
    }

    // The mire drags the light ones toward the wearer.
    every(level, p, 1, 1, 20, i -> {
      for (class_1309 e : caught) {
        if (!live(e) || heavy(e)) {
          continue;
        }
        class_243 d = flat(S.method_1020(e.method_73189()));
        // 2.25 is 1.5 squared: the drag stops within 1.5 blocks of the centre.
        if (d.method_1027() > 2.25) {
          class_243 v = d.method_1029().method_1021(0.14);
          e.method_18800(v.field_1352, Math.min(0, e.method_18798().field_1351) - 0.04, v.field_1350);
          e.field_6037 = true;
        }
        if (i % 5 == 0) {
          level.method_65096(mud(), e.method_23317(), e.method_23318() + 0.2, e.method_23321(), 4, 0.3, 0.1, 0.3, 0.1);
        }
      }
    });
    later(level, p, 20, () -> {
      int fed = 0;
      for (class_1309 e : flatIn(level, p, S, 4.5, 3.0)) {
        hit(level, p, e, 12 * pw);
        rot(level, p, e, 2);
        e.method_37222(new class_1293(class_1294.field_5909, 40, heavy(e) ? 1 : 4), p);
        Vfx.impact(level, center(e), P, 0.6);
        fed++;
      }
      if (fed > 0) {
        // 2 per foe, up to 8, which four foes reach.
        p.method_6025(Math.min(8, 2 * fed));
        Vfx.gather(level, chest(p), P, 1.4, 8);
      }
      Vfx.heavyImpact(level, S, P, 1.0);
      Vfx.shockwave(level, S, P, 4.5);
      Vfx.debris(level, S.method_1031(0, 0.3, 0), LEAF, P.glow(), 16, 0.4);
      level.method_65096(mud(), S.field_1352, S.field_1351 + 0.3, S.field_1350, 40, 2.2, 0.3, 2.2, 0.25);
      GearKit.kick(level, p, 0.3);
      soundAt(level, S, 1.3f, 0.85f, "boss.bogrot.rot_mothers_embrace.hit", "armor.mireroot_armor.ability");
    });
    return true;
  }

  // ==== rot, hexes, bleeds ===================================================

  /**
   * Adds {@code n} rot stacks (up to MAX_ROT) credited to {@code p}. Reaching the cap
   * shows a tell and blooms the foe half a second later. A foe that just bloomed is
   * spent and gains no rot until it recovers.
   */
  private static void rot(class_3218 level, class_1657 p, class_1309 e, int n) {
    if (n <= 0 || e == p || !valid(e)) {
      return;
    }
    Rot r = ROT.computeIfAbsent(e, k -> new Rot());
    // A foe that just bloomed gains no rot until spentUntil, so hits in those 3 seconds can't
    // chain a second bloom.
    if (clock < r.spentUntil) {
      return;
    }
    int was = r.stacks;
    // Every gain restarts both decay timers, so any fresh rot delays shedding by another 5
    // seconds.
    r.stacks = Math.min(MAX_ROT, r.stacks + n);
    r.owner = p.method_5667();
    r.lastGain = clock;
    r.lastDecay = clock;
    // The tell and the delayed bloom come only on the step that reaches the cap, not on hits that
    // land while already capped.
    if (was < MAX_ROT && r.stacks >= MAX_ROT) {
      class_243 at = center(e);
      Vfx.flare(level, at, TOX.core(), 1.6, 10);
      Vfx.gather(level, at, TOX, 1.2, 6);
      // The bloom goes ahead only if the foe still sits at the cap after 10 ticks. It goes through
      // later(), so it is dropped if the player died or left the level.
      later(level, p, 10, () -> {
        if (live(e) && rotStacks(e) >= MAX_ROT) {
          bloomNow(level, p, e);
        }
      });
    }
  }

  /** The rot stacks on a foe (0 when it has none). */
  private static int rotStacks(class_1309 e) {
    Rot r = ROT.get(e);
    return r == null ? 0 : r.stacks;
  }

  /**
   * Blooms a foe's rot at once: it consumes the stacks for damage that grows with them,
   * poisons the foe and splashes the foes around it. The foe is then spent for 3s.
   */
  private static void bloomNow(class_3218 level, class_1657 p, class_1309 e) {
    if (!valid(e)) {
      return;
    }
    // May create an entry for a foe with no rot (the festering bloom does this). It then blooms
    // for the base 6, and the entry marks the foe spent.
    Rot r = ROT.computeIfAbsent(e, k -> new Rot());
    if (clock < r.spentUntil) {
      return;
    }
    int s = r.stacks;
    r.stacks = 0;
    // The Rot entry must outlive its stacks. rotTick keeps it until spentUntil passes, or the
    // spent block would be lost.
    r.spentUntil = clock + 60;
    class_243 at = center(e);
    // At 5 stacks the foe takes 16 and each foe within 3 blocks takes 8.
    hit(level, p, e, 6 + 2 * s);
    e.method_37222(new class_1293(class_1294.field_5899, 80, 1), p);
    for (class_1309 o : near(level, p, at, 3.0)) {
      if (o != e) {
        hit(level, p, o, 3 + s);
        o.method_37222(new class_1293(class_1294.field_5899, 60, 0), p);
      }
    }
    Vfx.nova(level, at, TOX, 2.5);
    Vfx.debris(level, at, LEAF, TOX.glow(), 10, 0.35);
    Vfx.flare(level, at, TOX.core(), 2.0, 8);
    soundAt(level, at, 1.0f, 0.8f + level.method_8409().method_43057() * 0.2f,
      "weapon.bogspitter.splat", "weapon.bogspitter.proc");
  }

  /**
   * Lays the Crone's Hex for {@code ticks}: hexed foes take a fifth more damage from
   * this gear. A jumping hex passes to a nearby foe when its carrier dies; a deep hex
   * also weakens for its duration.
   */
  private static void hex(class_3218 level, class_1657 p, class_1309 e, int ticks, boolean jumps, boolean deep) {
    if (e == p || !valid(e)) {
      return;
    }
    Hex h = HEXED.computeIfAbsent(e, k -> new Hex());
    // A hex that has run out counts as new and takes only this call's `jumps`. A live one keeps
    // jumping if it already did. Duration is only ever extended, never cut short.
    boolean fresh = h.until <= clock;
    h.until = Math.max(h.until, clock + ticks);
    h.owner = p.method_5667();
    h.jumps = jumps || (!fresh && h.jumps);
    if (deep) {
      e.method_37222(new class_1293(class_1294.field_5911, ticks, 0), p);
      Vfx.glint(level, top(e), HEX.core(), 0.7);
    }
  }

  private static boolean hexed(class_1309 e) {
    Hex h = HEXED.get(e);
    return h != null && h.until > clock;
  }

  /** Bleeds a foe for {@code ticks}: a little damage every half second, credited to {@code p}. */
  private static void bleed(class_1657 p, class_1309 e, int ticks) {
    if (e == p || !valid(e)) {
      return;
    }
    Dot d = BLEED.computeIfAbsent(e, k -> new Dot());
    d.until = Math.max(d.until, clock + ticks);
    d.owner = p.method_5667();
  }

  /** Latches the player onto a foe for {@code ticks}: every half second it drains the foe and heals the player. */
  private static void latch(class_1657 p, class_1309 e, int ticks) {
    if (e == p || !valid(e)) {
      return;
    }
    Dot d = LATCH.computeIfAbsent(e, k -> new Dot());
    d.until = Math.max(d.until, clock + ticks);
    d.owner = p.method_5667();
  }

  /** Raises a player's resonance on one weapon. */
  private static void resonate(class_1657 p, String weapon, float amount) {
    GearState.of(p).addResonance(weapon, amount);
  }

  /**
   * Sets the max-absorption modifier to what the player's shroud (+8) or drink
   * overflow (+6) needs, or removes it once neither runs; absorption above the new
   * cap goes with it.
   */
  private static void absorbCap(class_1657 p) {
    // Cap: +8 while a shroud is recorded, +6 while the drink timer runs, the larger if both.
    // Callers must update SHROUDS or DRINK before calling, or the old cap is kept.
    UUID id = p.method_5667();
    double cap = SHROUDS.containsKey(id) ? 8 : 0;
    Long drink = DRINK.get(id);
    if (drink != null && drink > clock) {
      cap = Math.max(cap, 6);
    }
    class_1324 max = p.method_5996(class_5134.field_45124);
    if (max == null) {
      return;
    }
    class_1322 cur = max.method_6199(ABSORB);
    if (cap > 0) {
      // CAPPED keeps this player on upkeep's list so the modifier is rechecked once the drink
      // timer runs out.
      CAPPED.add(id);
      // The modifier is replaced only when its value changes, so calling this every time costs
      // nothing when the cap already fits.
      if (cur == null || cur.comp_2449() != cap) {
        max.method_55696(new class_1322(ABSORB, cap, class_1322.class_1323.field_6328));
      }
    } else {
      CAPPED.remove(id);
      if (cur != null) {
        max.method_6200(ABSORB);
      }
    }
    // This clamp is what takes away absorption when the cap drops. It also trims anything above a
    // raised cap.
    float limit = (float) p.method_45325(class_5134.field_45124);
    if (p.method_6067() > limit) {
      p.method_6073(limit);
    }
  }

  // ==== damage ===============================================================

  /** Magic damage from this gear (a fifth more on a hexed foe); clears the hurt cooldown so quick hits all land. */
  private static void hit(class_3218 level, class_1657 p, class_1309 e, float damage) {
    if (!live(e) || damage <= 0) {
      return;
    }
    e.field_6008 = 0;
    // Hexed foes take 1.2×. dot() skips this, so only direct hits gain from the hex.
    GearKit.magic(level, p, e, hexed(e) ? damage * 1.2f : damage);
  }

  /** Melee damage from this gear (a fifth more on a hexed foe); clears the hurt cooldown so quick hits all land. */
  private static void hitStrike(class_3218 level, class_1657 p, class_1309 e, float damage) {
    if (!live(e) || damage <= 0) {
      return;
    }
    e.field_6008 = 0;
    GearKit.strike(level, p, e, hexed(e) ? damage * 1.2f : damage);
  }

  /** Damage over time (bleeds, latches, pools): magic credited to the player, leaving the foe's hurt cooldown as it was. */
  private static void dot(class_3218 level, class_1657 p, class_1309 e, float damage) {
    if (!live(e) || damage <= 0) {
      return;
    }
    // The value is zeroed so the tick always lands, then put back as it was, so bleeds, latches
    // and pools don't change the foe's window against other hits.
    int frames = e.field_6008;
    e.field_6008 = 0;
    e.method_64397(level, level.method_48963().method_48796(class_8111.field_42349, p), damage);
    e.field_6008 = frames;
  }

  // ==== wisps, globs, pools ==================================================

  /** A player's most wisps in flight at once. */
  private static final int MAX_WISPS = 24;
  /** A player's most pools at once; the oldest makes way. */
  private static final int MAX_POOLS = 8;

  /** Launches a homing wisp at {@code target}; null when the player already has MAX_WISPS in flight. */
  private static @Nullable Wisp wisp(class_3218 level, class_1657 p, class_243 from, class_243 vel, @Nullable class_1309 target) {
    // The cap counts both lists, so a burst launched within one tick can't pass MAX_WISPS. Owners
    // are compared by object, not by UUID.
    int mine = 0;
    for (Wisp w : WISPS) {
      if (w.owner == p) {
        mine++;
      }
    }
    for (Wisp w : NEW_WISPS) {
      if (w.owner == p) {
        mine++;
      }
    }
    if (mine >= MAX_WISPS) {
      return null;
    }
    Wisp w = new Wisp(level, p, from, vel, target);
    NEW_WISPS.add(w);
    return w;
  }

  /**
   * Advances a wisp one tick; true once it is spent. It flies its launch velocity
   * until the homing delay is over, then speeds up and steers at its target (or the
   * nearest foe once the target is gone). It bursts on the first foe along its path,
   * fizzles on a wall or at the end of its life.
   */
  private static boolean stepWisp(Wisp w) {
    // Order of checks: owner gone, age over life, steering, wall raycast, then the foe test along
    // the clipped segment. A wisp ends on the first of these that fires.
    class_3218 level = w.level;
    if (!live(w.owner) || w.owner.method_73183() != level) {
      return true;
    }
    w.age++;
    if (w.age > w.life) {
      Vfx.flare(level, w.pos, w.pal.glow(), 0.6, 4);
      return true;
    }
    // Before the homing delay is over the wisp keeps its launch velocity, with no speed-up or
    // steering.
    if (w.age > w.homingDelay) {
      if (w.target != null && (!live(w.target) || w.target.method_73183() != level)) {
        w.target = null;
      }
      if (w.target == null) {
        // A lost or missing target is replaced by the nearest foe within 10 of the wisp. The check
        // runs every tick, so a wisp with no foe near keeps looking.
        w.target = nearest(level, w.owner, w.pos, 10, null);
      }
      w.speed = Math.min(w.maxSpeed, w.speed + w.accel);
      class_243 dir = w.vel.method_1027() > 1.0e-6 ? w.vel.method_1029() : new class_243(0, 1, 0);
      if (w.target != null) {
        class_243 want = aimPoint(w.target).method_1020(w.pos);
        if (want.method_1027() > 1.0e-4) {
          // Blends the current heading toward the target by the `homing` fraction each tick, then
          // restores unit length. Higher values turn more sharply.
          dir = dir.method_35590(want.method_1029(), w.homing).method_1029();
        }
      }
      w.vel = dir.method_1021(w.speed);
    }

    class_243 next = w.pos.method_1019(w.vel);
    class_3965 bh = level.method_17742(new class_3959(w.pos, next,
      class_3959.class_3960.field_17558, class_3959.class_242.field_1348, w.owner));
    boolean blocked = bh.method_17783() != class_239.class_240.field_1333;
    // The segment is cut at the wall, so foes behind the wall are not tested.
    class_243 end = blocked ? bh.method_17784() : next;

    class_1309 struck = null;
    class_243 at = null;
    double best = Double.MAX_VALUE;
    class_243 mid = w.pos.method_1019(end).method_1021(0.5);
    // The search is centred on the segment's middle, with half its length plus the hit radius and
    // a margin of 3 so large bodies are found.
    for (class_1309 e : GearKit.enemies(level, w.owner, mid, w.pos.method_1022(end) / 2 + w.radius + 3)) {
      class_238 box = e.method_5829().method_1014(w.radius);
      // Each body's box is grown by the wisp radius. A wisp already inside a box hits at its own
      // position; otherwise the first crossing of the segment counts, and the nearest crossing
      // wins.
      class_243 h = box.method_1006(w.pos) ? w.pos : box.method_992(w.pos, end).orElse(null);
      if (h != null && h.method_1025(w.pos) < best) {
        best = h.method_1025(w.pos);
        struck = e;
        at = h;
      }
    }
    // Foes are tested before the wall fizzle, so a foe standing just short of a wall still takes
    // the hit.
    if (struck != null) {
      w.onHit.hit(w, struck, at);
      return true;
    }

    w.pos = end;
    Vfx.trail(level, w.pos, w.pal, w.size);
    if (w.age % 4 == 0) {
      Vfx.glint(level, w.pos, w.pal.core(), w.size * 0.8);
    }
    if (blocked) {
      Vfx.impact(level, end, w.pal, 0.3);
      return true;
    }
    return false;
  }

  /** Lobs a glob that follows its arc for {@code life} ticks and then lands on {@code landing}. */
  private static void glob(class_3218 level, class_1657 p, class_243 from, class_243 vel, int life,
                           class_243 landing, Consumer<class_243> onLand) {
    NEW_GLOBS.add(new Glob(level, p, from, vel, life, landing, onLand));
  }

  /** Advances a glob one tick under GLOB_G; true once it has landed (or its owner is gone). */
  private static boolean stepGlob(Glob g) {
    // An owner who died or changed level ends the glob at once, and its landing never fires.
    if (!live(g.owner) || g.owner.method_73183() != g.level) {
      return true;
    }
    g.age++;
    g.vel = g.vel.method_1031(0, -GLOB_G, 0);
    g.pos = g.pos.method_1019(g.vel);
    // On the last tick the callback gets the fixed landing point, not pos. The damage spot stays
    // exact even if the arc is off by rounding.
    if (g.age >= g.life) {
      g.onLand.accept(g.landing);
      return true;
    }
    Vfx.trail(g.level, g.pos, TOX, 0.45);
    if (g.age % 3 == 0) {
      Vfx.smoke(g.level, g.pos, TOX.smoke(), 1, 0.1, 0.6);
    }
    return false;
  }

  /** Lays a pool owned by {@code p} for {@code ticks}; past MAX_POOLS the player's oldest pool dries up. */
  private static void pool(class_3218 level, class_1657 p, class_243 at, double r, int ticks, Kind kind) {
    UUID id = p.method_5667();
    int mine = 0;
    Pool oldest = null;
    for (Pool q : POOLS) {
      if (q.owner.equals(id)) {
        mine++;
        if (oldest == null || q.until < oldest.until) {
          oldest = q;
        }
      }
    }
    // Past MAX_POOLS the player's pool due to expire soonest goes. Removing one is enough, since
    // the cap is kept on every add.
    if (mine >= MAX_POOLS && oldest != null) {
      POOLS.remove(oldest);
    }
    Pool q = new Pool(level, id, at, r, clock + ticks, kind);
    POOLS.add(q);
    Vfx.groundCrack(level, at, r, q.pal());
    Vfx.aura(level, at, q.pal(), r);
  }

  /** Whether the player stands in one of their own pools. */
  private static boolean inOwnPool(class_1657 p) {
    UUID id = p.method_5667();
    for (Pool q : POOLS) {
      if (q.level == p.method_73183() && q.owner.equals(id) && clock < q.until
          && flatDist(p, q.at) <= q.r && Math.abs(p.method_23318() - q.at.field_1351) <= 2) {
        return true;
      }
    }
    return false;
  }

  /**
   * Pools dry up when they run out or their owner is gone, show themselves once a
   * second and sting the foes in them twice a second: bile burns, poisons and adds
   * rot every other second; black mud burns less and slows.
   */
  private static void pools() {
    if (POOLS.isEmpty()) {
      return;
    }
    // The loop runs over a copy because pools are removed while it runs.
    for (Pool q : new ArrayList<>(POOLS)) {
      class_3218 level = q.level;
      class_1657 p = level.method_18470(q.owner);
      // A pool dies with its time, or when its owner can't be found alive in the pool's level.
      if (clock >= q.until || p == null || !live(p)) {
        POOLS.remove(q);
        Vfx.smoke(level, q.at, q.pal().smoke(), 6, q.r * 0.7, 1.2);
        continue;
      }
      if (clock % 20 == 0) {
        Vfx.aura(level, q.at, q.pal(), q.r);
        Vfx.smoke(level, q.at, q.pal().smoke(), 3, q.r * 0.6, 1.0);
        if (q.kind == Kind.BLACK) {
          BossFx.ring(level, q.at.method_1031(0, 0.1, 0), q.r, 12, mud(), 1);
        }
      }
      // Stings come every 10 ticks. Bile adds rot only on ticks divisible by 40.
      if (clock % 10 != 0) {
        continue;
      }
      for (class_1309 e : flatIn(level, p, q.at, q.r, 2.0)) {
        if (q.kind == Kind.BILE) {
          dot(level, p, e, 1.5f);
          e.method_37222(new class_1293(class_1294.field_5899, 40, 0), p);
          if (clock % 40 == 0) {
            rot(level, p, e, 1);
          }
        } else {
          dot(level, p, e, 1.0f);
          e.method_37222(new class_1293(class_1294.field_5909, 30, 1), p);
        }
      }
    }
  }

  // ==== scheduling and the tick ==============================================

  private record Task(long at, Runnable run) {
  }

  /** Runs {@code r} after {@code ticks} (at least one), whatever became of the player. */
  private static void schedule(int ticks, Runnable r) {
    // Even zero or negative delays run next tick at the earliest, so a task never runs in the tick
    // that scheduled it.
    PENDING.add(new Task(clock + Math.max(1, ticks), r));
  }

  /** Runs {@code r} after {@code ticks} (at least one), only if the player is still alive in the same level. */
  private static void later(class_3218 level, class_1657 p, int ticks, Runnable r) {
    schedule(ticks, () -> {
      if (live(p) && p.method_73183() == level) {
        r.run();
      }
    });
  }

  /** Runs {@code step} {@code count} times, {@code period} ticks apart, the first after {@code first}; it gets the run's index. */
  private static void every(class_3218 level, class_1657 p, int first, int period, int count, IntConsumer step) {
    for (int i = 0; i < count; i++) {
      int k = i;
      later(level, p, first + period * i, () -> step.accept(k));
    }
  }

  /**
   * Order within a tick matters. The clock advances first, then tasks queued since the last tick
   * join TASKS and all due tasks run. Next come wisps, globs, pools, rot, hexes, bleeds and player
   * upkeep, with the prune every 200 ticks.
   */
  private static void tick(MinecraftServer server) {
    clock++;
    // Tasks scheduled while other tasks run land in PENDING, not TASKS, so TASKS is never changed
    // mid-iteration. They join on the next tick, and schedule() never gives a due time earlier
    // than that.
    if (!PENDING.isEmpty()) {
      TASKS.addAll(PENDING);
      PENDING.clear();
    }
    if (!TASKS.isEmpty()) {
      List<Task> due = new ArrayList<>();
      // ArrayList.add always returns true, so this removes exactly the due tasks and collects
      // them. They run only after removal, in the order they were queued.
      TASKS.removeIf(t -> t.at() <= clock && due.add(t));
      for (Task t : due) {
        guard("task", t.run());
      }
    }
    if (!WISPS.isEmpty()) {
      WISPS.removeIf(w -> {
        try {
          return stepWisp(w);
        } catch (RuntimeException ex) {
          MysticalTerrain.LOGGER.error("Bogrot gear wisp failed", ex);
          return true; // drop it so one bad wisp can't fail every tick
        }
      });
    }
    // Wisps launched during this tick's stepping (fork wisps from an onHit) sit in NEW_WISPS until
    // now. They take their first step next tick, so WISPS is never added to inside its own
    // removeIf.
    if (!NEW_WISPS.isEmpty()) {
      WISPS.addAll(NEW_WISPS);
      NEW_WISPS.clear();
    }
    if (!GLOBS.isEmpty()) {
      GLOBS.removeIf(g -> {
        try {
          return stepGlob(g);
        } catch (RuntimeException ex) {
          MysticalTerrain.LOGGER.error("Bogrot gear glob failed", ex);
          return true;
        }
      });
    }
    // The same hand-off as for wisps: globs lobbed this tick start moving next tick.
    if (!NEW_GLOBS.isEmpty()) {
      GLOBS.addAll(NEW_GLOBS);
      NEW_GLOBS.clear();
    }
    guard("pools", BogrotArsenal::pools);
    guard("rot", BogrotArsenal::rotTick);
    guard("hexes", BogrotArsenal::hexTick);
    guard("bleeds", BogrotArsenal::dots);
    guard("shrouds", () -> upkeep(server));
    if (clock % 200 == 0) {
      guard("prune", BogrotArsenal::prune);
    }
  }

  /** Runs one part of the tick; a failure is logged and the rest of the tick goes on. */
  private static void guard(String what, Runnable r) {
    try {
      r.run();
    } catch (RuntimeException ex) {
      MysticalTerrain.LOGGER.error("Bogrot gear " + what + " failed", ex);
    }
  }

  /** Twice a second: rot left alone for 5s sheds a stack every 2s, and rotting foes trail wisps once a second. */
  private static void rotTick() {
    if (ROT.isEmpty() || clock % 10 != 0) {
      return;
    }
    // The loop runs over a copy of the keys, because entries are removed inside it.
    for (class_1309 e : new ArrayList<>(ROT.keySet())) {
      Rot r = ROT.get(e);
      if (r == null) {
        continue;
      }
      if (!live(e)) {
        ROT.remove(e);
        continue;
      }
      // Checked every 10 ticks: a stack goes once the last gain is 100 ticks old and the last drop
      // 40 ticks old. Five stacks left alone from tick 0 fall at 100, 140, 180, 220 and 260.
      if (r.stacks > 0 && clock - r.lastGain >= 100 && clock - r.lastDecay >= 40) {
        r.stacks--;
        r.lastDecay = clock;
      }
      // An empty entry is kept while the foe is spent, so rot() still refuses new stacks.
      if (r.stacks <= 0 && r.spentUntil <= clock) {
        ROT.remove(e);
        continue;
      }
      if (r.stacks > 0 && clock % 20 == 0 && e.method_73183() instanceof class_3218 level) {
        Vfx.wisps(level, top(e), TOX, r.stacks, 0.5 + e.method_17681() * 0.4, 22);
      }
    }
  }

  /** Twice a second: spent hexes fall off, live ones ring the hexed foe's feet. */
  private static void hexTick() {
    if (HEXED.isEmpty() || clock % 10 != 0) {
      return;
    }
    for (class_1309 e : new ArrayList<>(HEXED.keySet())) {
      Hex h = HEXED.get(e);
      if (h == null) {
        continue;
      }
      if (!live(e) || h.until <= clock) {
        HEXED.remove(e);
        continue;
      }
      if (e.method_73183() instanceof class_3218 level) {
        Vfx.ring(level, e.method_73189().method_1031(0, 0.05, 0), HEX.glow(), 0.5 + e.method_17681() * 0.5, 10);
        if (clock % 20 == 0) {
          Vfx.glint(level, top(e), HEX.core(), 0.5);
        }
      }
    }
  }

  /**
   * Twice a second: bleeds cut their foe; latches drain theirs into the player, and
   * let go when the player is gone or more than 12 blocks away.
   */
  private static void dots() {
    if (clock % 10 != 0) {
      return;
    }
    for (class_1309 e : new ArrayList<>(BLEED.keySet())) {
      Dot d = BLEED.get(e);
      if (d == null) {
        continue;
      }
      if (!live(e) || d.until <= clock || d.owner == null || !(e.method_73183() instanceof class_3218 level)) {
        BLEED.remove(e);
        continue;
      }
      class_1657 p = level.method_18470(d.owner);
      if (p == null) {
        BLEED.remove(e);
        continue;
      }
      // 1 damage every 10 ticks, so a 60-tick bleed deals about 6 in all. New bleeds extend the
      // end time, never stack damage.
      dot(level, p, e, 1.0f);
      Vfx.sparks(level, center(e), LEECH.glow(), 3, 0.15, 0.12);
    }
    for (class_1309 e : new ArrayList<>(LATCH.keySet())) {
      Dot d = LATCH.get(e);
      if (d == null) {
        continue;
      }
      if (!live(e) || d.until <= clock || d.owner == null || !(e.method_73183() instanceof class_3218 level)) {
        LATCH.remove(e);
        continue;
      }
      class_1657 p = level.method_18470(d.owner);
      // Latches let go past 12 blocks. Each tick that holds drains 1.5 and heals 0.5.
      if (p == null || !live(p) || p.method_5739(e) > 12) {
        LATCH.remove(e);
        continue;
      }
      class_243 at = center(e);
      dot(level, p, e, 1.5f);
      p.method_6025(0.5f);
      Vfx.beam(level, at, chest(p), LEECH, 0.12, 10);
      Vfx.sparks(level, at, LEECH.glow(), 4, 0.2, 0.14);
    }
  }

  /**
   * Player-side upkeep: a shroud whose four-piece tick stopped (armor off, dead,
   * gone) ends quietly, and absorption caps nothing needs any more are dropped.
   */
  private static void upkeep(MinecraftServer server) {
    if (!SHROUDS.isEmpty()) {
      List<UUID> stale = new ArrayList<>();
      SHROUDS.forEach((id, sh) -> {
        // Sixty seconds is not the test; more than 5 ticks without a shroudTick is. Players no
        // longer online just lose the record.
        if (clock - sh.seen > 5) {
          stale.add(id);
        }
      });
      for (UUID id : stale) {
        Shroud sh = SHROUDS.get(id);
        class_3222 p = server.method_3760().method_14602(id);
        if (p != null) {
          endShroud(p.method_51469(), p, sh, false);
        } else {
          SHROUDS.remove(id);
        }
      }
    }
    if (clock % 20 != 0) {
      return;
    }
    // Drink timers are cleared every 20 ticks. Players with neither a shroud nor a live drink
    // timer then have their cap recomputed, which removes it.
    DRINK.values().removeIf(until -> until <= clock);
    for (UUID id : new ArrayList<>(CAPPED)) {
      class_3222 p = server.method_3760().method_14602(id);
      if (p == null) {
        CAPPED.remove(id);
      } else if (!SHROUDS.containsKey(id) && !DRINK.containsKey(id)) {
        absorbCap(p);
      }
    }
  }

  /** Every 10s: forget stale retaliation cooldowns and leechblade hit counts. */
  private static void prune() {
    // The cooldowns here need only 10 ticks and the leech count 80. Entries older than that do
    // nothing and are dropped.
    ATTACKER_ROT.values().removeIf(t -> clock - t > 40);
    THORNS.values().removeIf(t -> clock - t > 40);
    LEECH_COUNT.values().removeIf(m -> {
      m.values().removeIf(h -> clock - h.last > 80);
      return m.isEmpty();
    });
  }

  /**
   * On a death: a dying player's shroud and drink end quietly. A foe's rot, bleeds and
   * latches die with it; a jumping hex passes, for the time it had left, to the foe
   * nearest the body (within 8 blocks).
   */
  private static void died(class_1309 e, class_1282 src) {
    if (!(e.method_73183() instanceof class_3218 level)) {
      return;
    }
    // A dying player's drink and shroud go without the whip. absorbCap runs anyway so the cap
    // modifier is dropped.
    if (e instanceof class_1657 p) {
      DRINK.remove(p.method_5667());
      Shroud sh = SHROUDS.get(p.method_5667());
      if (sh != null) {
        endShroud(level, p, sh, false);
      } else {
        absorbCap(p);
      }
      return;
    }
    ROT.remove(e);
    BLEED.remove(e);
    LATCH.remove(e);
    LEECH_COUNT.remove(e);
    Hex h = HEXED.remove(e);
    // Only a jumping hex with time left and a known owner passes on. The new carrier gets what was
    // left (cut to whole ticks) and keeps jumping.
    if (h == null || !h.jumps || h.until <= clock || h.owner == null) {
      return;
    }
    class_1657 p = level.method_18470(h.owner);
    if (p == null || !live(p)) {
      return;
    }
    class_1309 next = nearest(level, p, e.method_73189(), 8, e);
    if (next == null) {
      return;
    }
    hex(level, p, next, (int) (h.until - clock), true, false);
    class_243 to = center(next);
    Vfx.beam(level, center(e), to, HEX, 0.25, 8);
    Vfx.flare(level, to, HEX.glow(), 1.2, 6);
    Vfx.runeCircle(level, ground(level, next.method_73189()), 0.9, HEX, 30, 0.1f, GLYPH);
  }

  /**
   * All state is static and outlives a world, so it is cleared and the clock restarted when the
   * server stops.
   */
  private static void reset() {
    ROT.clear();
    HEXED.clear();
    BLEED.clear();
    LATCH.clear();
    LEECH_COUNT.clear();
    ATTACKER_ROT.clear();
    THORNS.clear();
    SHROUDS.clear();
    DRINK.clear();
    CAPPED.clear();
    POOLS.clear();
    WISPS.clear();
    NEW_WISPS.clear();
    GLOBS.clear();
    NEW_GLOBS.clear();
    TASKS.clear();
    PENDING.clear();
    clock = 0;
  }

  // ==== targeting and geometry ===============================================

  /** Foes whose footprint reaches within {@code r} of {@code c} on the flat, with their feet within {@code dy} of its height. */
  private static List<class_1309> flatIn(class_3218 level, class_1657 p, class_243 c, double r, double dy) {
    List<class_1309> out = new ArrayList<>();
    for (class_1309 e : GearKit.enemies(level, p, c, r + dy + 3)) {
      // The footprint reaches the circle when the centre is within r plus half the body's width.
      // The search radius adds dy and a margin so such bodies are found.
      if (Math.abs(e.method_23318() - c.field_1351) <= dy && flatDist(e, c) - e.method_17681() / 2.0 <= r) {
        out.add(e);
      }
    }
    return out;
  }

  /** Foes whose body lies within {@code r} of {@code at}. */
  private static List<class_1309> near(class_3218 level, class_1657 p, class_243 at, double r) {
    List<class_1309> out = new ArrayList<>();
    for (class_1309 e : GearKit.enemies(level, p, at, r + 4)) {
      if (boxDist(e, at) <= r) {
        out.add(e);
      }
    }
    return out;
  }

  /** The foe nearest {@code at} within {@code r}, other than {@code except}; null if none. */
  private static @Nullable class_1309 nearest(class_3218 level, class_1657 p, class_243 at, double r, @Nullable class_1309 except) {
    class_1309 best = null;
    double bestD = Double.MAX_VALUE;
    for (class_1309 e : GearKit.enemies(level, p, at, r)) {
      double d = e.method_5707(at);
      if (e != except && d < bestD) {
        best = e;
        bestD = d;
      }
    }
    return best;
  }

  /**
   * Foes in a flat arc in front of the player: within {@code halfAngle} degrees either
   * side of the facing and {@code reach} blocks (to the body's edge), between a block
   * below the feet and 2.5 above.
   */
  private static List<class_1309> arc(class_3218 level, class_1657 p, double reach, double halfAngle) {
    class_243 f = GearKit.flatLook(p);
    class_243 feet = p.method_73189();
    double cos = Math.cos(Math.toRadians(halfAngle));
    List<class_1309> out = new ArrayList<>();
    for (class_1309 e : GearKit.enemies(level, p, feet, reach + 4)) {
      if (e.method_23318() > feet.field_1351 + 2.5 || e.method_23318() + e.method_17682() < feet.field_1351 - 1) {
        continue;
      }
      class_243 to = flat(e.method_73189().method_1020(feet));
      double d = to.method_1033();
      double w = e.method_17681() / 2.0;
      // Foes within a block of the feet (plus half their width) count at any angle. The angle test
      // only runs when d > 1, so the division never meets zero.
      if (d - w > reach || (d > 1 + w && to.method_1021(1 / d).method_1026(f) < cos)) {
        continue;
      }
      out.add(e);
    }
    return out;
  }

  /**
   * Foes in a flat cone from {@code from} along {@code dir}: within {@code halfAngle}
   * degrees and {@code range} blocks (to the body's edge), feet less than 3 blocks
   * off its height. Foes at the apex always count.
   */
  private static List<class_1309> cone(class_3218 level, class_1657 p, class_243 from, class_243 dir, double halfAngle, double range) {
    double cos = Math.cos(Math.toRadians(halfAngle));
    List<class_1309> out = new ArrayList<>();
    for (class_1309 e : GearKit.enemies(level, p, from, range + 4)) {
      if (Math.abs(e.method_23318() - from.field_1351) >= 3) {
        continue;
      }
      class_243 to = flat(e.method_73189().method_1020(from));
      double d = to.method_1033();
      double w = e.method_17681() / 2.0;
      // The same apex rule as arc(), for the same reason.
      if (d - w > range || (d > 1 + w && to.method_1021(1 / d).method_1026(dir) < cos)) {
        continue;
      }
      out.add(e);
    }
    return out;
  }

  /** A random ground point inside the cone from {@code feet} along {@code dir}. */
  private static class_243 conePoint(class_3218 level, class_243 feet, class_243 dir, double halfAngle, double range) {
    double a = Math.toRadians((level.method_8409().method_43058() * 2 - 1) * halfAngle);
    // The square root spreads points evenly over the cone's area rather than bunching them near
    // the apex. The 0.15 keeps them off the caster's feet.
    double d = range * (0.15 + 0.85 * Math.sqrt(level.method_8409().method_43058()));
    return ground(level, feet.method_1019(dir.method_1024((float) a).method_1021(d)));
  }

  /**
   * The ground where the player looks, within {@code range}: just short of the block
   * the gaze hits, or below the end of the gaze when it hits nothing.
   */
  private static class_243 aim(class_3218 level, class_1657 p, double range) {
    class_243 from = GearKit.eye(p);
    class_243 look = p.method_5720();
    class_3965 bh = level.method_17742(new class_3959(from, from.method_1019(look.method_1021(range)),
      class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p));
    boolean miss = bh.method_17783() == class_239.class_240.field_1333;
    // On a hit the point is backed off 0.1 along the gaze, so the floor search starts on the open
    // side of the face hit.
    class_243 at = miss ? from.method_1019(look.method_1021(range)) : bh.method_17784().method_1020(look.method_1021(0.1));
    // A miss searches further down (16) because the gaze end may hang high over open ground. With
    // no floor found the raw point is used.
    class_243 g = floor(level, at, 1.5, miss ? 16 : 8);
    return g != null ? g : at;
  }

  /** Where a shot at a foe steers: the middle of its body, at most 1.2 above its feet so shots at tall foes fly level. */
  private static class_243 aimPoint(class_1309 e) {
    // The aim point is capped at 1.2 above the feet.
    return e.method_73189().method_1031(0, Math.min(e.method_17682() * 0.5, 1.2), 0);
  }

  /** The point snapped down to the ground below it (from 1.5 above), or unchanged when there is none. */
  private static class_243 ground(class_3218 level, class_243 at) {
    class_243 g = floor(level, at, 1.5, 8);
    return g != null ? g : at;
  }

  /** The first solid or fluid surface walking down from {@code up} above the point, at most {@code depth} further; null if none. */
  private static @Nullable class_243 floor(class_3218 level, class_243 at, double up, int depth) {
    class_2338.class_2339 q = class_2338.method_49637(at.field_1352, at.field_1351 + up, at.field_1350).method_25503();
    // Scans from `up` above the point down through `depth` more blocks. With up 1.5 and depth 8
    // that is 11 blocks.
    int steps = depth + (int) Math.ceil(up) + 1;
    for (int i = 0; i < steps; i++) {
      class_2680 s = level.method_8320(q);
      class_265 shape = s.method_26220(level, q);
      // A solid shape in a block wins over fluid in it. The result is the top of the shape, or the
      // fluid's surface height.
      if (!shape.method_1110()) {
        return new class_243(at.field_1352, q.method_10264() + shape.method_1105(class_2350.class_2351.field_11052), at.field_1350);
      }
      class_3610 f = s.method_26227();
      if (!f.method_15769()) {
        return new class_243(at.field_1352, q.method_10264() + f.method_15763(level, q), at.field_1350);
      }
      q.method_10100(0, -1, 0);
    }
    return null;
  }

  private static class_243 flat(class_243 v) {
    return new class_243(v.field_1352, 0, v.field_1350);
  }

  /** Horizontal distance from a body's middle to a point. */
  private static double flatDist(class_1309 e, class_243 at) {
    double dx = e.method_23317() - at.field_1352;
    double dz = e.method_23321() - at.field_1350;
    return Math.sqrt(dx * dx + dz * dz);
  }

  /** Shortest distance from a point to a body's box (0 inside it). */
  private static double boxDist(class_1309 e, class_243 at) {
    class_238 b = e.method_5829();
    double dx = Math.max(Math.max(b.field_1323 - at.field_1352, 0), at.field_1352 - b.field_1320);
    double dy = Math.max(Math.max(b.field_1322 - at.field_1351, 0), at.field_1351 - b.field_1325);
    double dz = Math.max(Math.max(b.field_1321 - at.field_1350, 0), at.field_1350 - b.field_1324);
    return Math.sqrt(dx * dx + dy * dy + dz * dz);
  }

  private static class_243 center(class_1309 e) {
    return e.method_5829().method_1005();
  }

  private static class_243 chest(class_1309 e) {
    return e.method_73189().method_1031(0, e.method_17682() * 0.6, 0);
  }

  private static class_243 top(class_1309 e) {
    return e.method_73189().method_1031(0, e.method_17682() + 0.3, 0);
  }

  private static float yawTo(class_243 from, class_243 to) {
    return (float) (class_3532.method_15349(to.field_1350 - from.field_1350, to.field_1352 - from.field_1352)
      * 57.2957763671875) - 90;
  }

  // ==== checks ===============================================================

  private static boolean live(class_1309 e) {
    return e.method_5805() && !e.method_31481();
  }

  /** A living foe whose state this gear tracks: not a player, not an armor stand. */
  private static boolean valid(class_1309 e) {
    return live(e) && !(e instanceof class_1657) && !(e instanceof class_1531);
  }

  /** Bosses, the dragon and the wither: never dragged, yanked or knocked about. */
  private static boolean heavy(class_1309 e) {
    return (e instanceof MysticalBoss b && b.isBoss()) || e instanceof class_1510 || e instanceof class_1528;
  }

  /** Below half health. */
  private static boolean wounded(class_1309 e) {
    return e.method_6032() < e.method_6063() * 0.5f;
  }

  /** Mud particles. */
  private static class_2388 mud() {
    return new class_2388(class_2398.field_11217, class_2246.field_37576.method_9564());
  }

  /** Plays the first of {@code keys} that has a registered sound, at a point. */
  private static void soundAt(class_3218 level, class_243 at, float volume, float pitch, String... keys) {
    // Later keys are fallbacks, used only when earlier ones have no registered sound.
    for (String key : keys) {
      class_3414 e = BossSounds.event(key);
      if (e != null) {
        level.method_43128(null, at.field_1352, at.field_1351, at.field_1350, e, class_3419.field_15248, volume, pitch);
        return;
      }
    }
  }
}
