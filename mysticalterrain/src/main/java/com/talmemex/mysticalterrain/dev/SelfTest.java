/*
 * Drives an in-game check of the mod's bosses, weapon and armour gear, and the reworked dragon
 * fight as a queue of steps, advanced once per server tick. register hooks the server tick and
 * lifecycle events, and start creates the single Run, whose constructor queues the top-level
 * steps. When a planning step runs, it inserts that subject's own steps at the front of the deque,
 * so each part finishes before the next one is planned. Gear presses go through fireGear, which
 * reports through a callback; held charges live in the static CHARGES list and are ticked ahead of
 * the run. finish tidies the world, logs the report, clears the static run and may stop the
 * server.
 */
package com.talmemex.mysticalterrain.dev;

import com.mojang.authlib.GameProfile;
import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.BossAction;
import com.talmemex.mysticalterrain.boss.BossEntities;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.dragon.DragonMove;
import com.talmemex.mysticalterrain.boss.dragon.DragonRework;
import com.talmemex.mysticalterrain.boss.dragon.DragonReworkHolder;
import com.talmemex.mysticalterrain.boss.dragon.DragonRitual;
import com.talmemex.mysticalterrain.boss.dragon.VoidPedestalBlock;
import com.talmemex.mysticalterrain.gear.ArmorKit;
import com.talmemex.mysticalterrain.gear.Charge;
import com.talmemex.mysticalterrain.gear.GearState;
import com.talmemex.mysticalterrain.gear.GearSystem;
import com.talmemex.mysticalterrain.gear.GearUse;
import com.talmemex.mysticalterrain.gear.MysticArmor;
import com.talmemex.mysticalterrain.gear.MysticGear;
import com.talmemex.mysticalterrain.gear.MysticWeapon;
import com.talmemex.mysticalterrain.gear.WeaponKit;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenal;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenals;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1510;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2183;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2881;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

import org.jspecify.annotations.Nullable;

/**
 * In-game check of the bosses, the gear and the dragon fight, run as a
 * state machine ticked once per server tick. Launch with
 * {@code -Dmysticalterrain.selftest=true}; {@code .parts=bosses,gear,dragon}
 * and {@code .bosses=...} pick the subjects, {@code .halt=false} keeps the
 * server running afterwards.
 */
public final class SelfTest {
    /**
     * Static-only holder; nothing creates an instance.
     */
    private SelfTest() {}

    /** Returned by a step to run it again next tick. */
    private static final int AGAIN = -1;

    /**
     * Centre of the test arena in block coordinates (4096, 4096) and half-width of its square
     * platform: R = 28 gives a 57 by 57 floor, from 4068 to 4124 on each axis.
     */
    private static final int ARENA_X = 0x1000, ARENA_Z = 0x1000, R = 28;

    /** Moves every v2 boss has besides its listed actions. */
    private static final String[] EXTRAS = {"stagger", "dodge_back", "dodge_left", "dodge_right"};

    /** Private gear internals, reached by name; {@code null} when missing. */
    private static final @Nullable Method CAST_SET = method(GearSystem.class, "castSet", class_3222.class);
    /**
     * Resolved once when the class loads; SetBody invokes it on an ArmorKit instance every tick of
     * its passive stage, and notes its absence instead of failing.
     */
    private static final @Nullable Method ARMOR_TICK = method(ArmorKit.class, "tick",
            class_3218.class, class_1657.class, int.class);
    /**
     * Invoked once per armour set in SetBody stage 2 against the husk; when it is null, that stage
     * is skipped without a note.
     */
    private static final @Nullable Method ARMOR_HURT = method(ArmorKit.class, "hurt",
            class_3218.class, class_1657.class,
            class_1309.class, class_1282.class,
            float.class, int.class);

    /**
     * The one active run, or null. start refuses to make a second while it is set, and finish
     * clears it only if it still points at the finishing run.
     */
    private static @Nullable Run run;
    // Not in Run: fireGear can be called without a run, and a charge is
    // held over several ticks.
    private static final List<ChargeHold> CHARGES = new ArrayList<>();
    /**
     * Guards against registering the listeners twice; a second END_SERVER_TICK listener would
     * advance the run and every charge twice per tick.
     */
    private static boolean registered;

    /** Hooked at startup; runs only when asked for. */
    public static void register() {
        if (registered) return;
        registered = true;
        ServerTickEvents.END_SERVER_TICK.register(SelfTest::tick);
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // Boolean.getBoolean is true only when the property reads "true", ignoring case. The
            // halt argument is true unless the halt property is exactly "false", so leaving it
            // unset halts the server after the run.
            if (Boolean.getBoolean("mysticalterrain.selftest")) {
                // Unset means every part.
                start(server, System.getProperty("mysticalterrain.selftest.parts", "all"),
                        System.getProperty("mysticalterrain.selftest.bosses", ""),
                        !"false".equals(System.getProperty("mysticalterrain.selftest.halt")), null);
            }
        });
        // Close a running check when its server stops.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Read into a local first so that the null check and the server comparison both see
            // the same run.
            Run r = run;
            if (r != null && r.server == server) r.abort("the server is stopping");
            // Holds point at players of the stopping server. Any callback they were still waiting
            // on is dropped without being called.
            CHARGES.clear();
        });
    }

    /** Start a run covering the given parts. Returns {@code false} when
     *  one is already running, so a caller can say so instead of silently
     *  doing nothing. {@code reporter} is told the summary; the details
     *  go to the log. */
    public static boolean start(MinecraftServer server, String parts, String bosses, boolean halt,
                                @Nullable class_2168 reporter) {
        // A second request while a run is active changes nothing; the command caller is told
        // through the false result.
        if (run != null) return false;
        // Both lists go through words, so case does not matter. An empty parts set is widened to
        // all three parts by the Run constructor.
        run = new Run(server, words(parts), words(bosses), halt, reporter);
        return true;
    }

    /** Lowercase words out of a comma- or space-separated list. */
    private static Set<String> words(String list) {
        // Splits on any run of commas and whitespace. For example "Bosses, gear  dragon" gives
        // {bosses, gear, dragon}. A leading separator yields an empty first token, which isBlank
        // drops, and "" gives an empty set. Duplicates collapse because the result is a set.
        Set<String> out = new HashSet<>();
        for (String word : list.toLowerCase(Locale.ROOT).split("[,\\s]+"))
            if (!word.isBlank()) out.add(word.trim());
        return out;
    }

    /**
     * Charges are ticked before the run, so a charge released this tick has already delivered its
     * Fired before a GearBody polls for it.
     */
    private static void tick(MinecraftServer server) {
        if (!CHARGES.isEmpty())
            for (ChargeHold hold : List.copyOf(CHARGES))
                if (hold.tick()) CHARGES.remove(hold);
        Run r = run;
        // Only the server that owns the run drives it; a tick from any other server instance
        // leaves it alone.
        if (r != null && r.server == server) r.tick();
    }

    /** What one gear attempt produced. {@code message} names the item and
     *  the slot. */
    public record Fired(boolean fired, String message, @Nullable Throwable error) {}

    /**
     * Fire one gear slot on a player as if they had pressed it, and report
     * whether anything happened, judged by whether its cooldown started.
     *
     * <p>The result goes to a {@link Consumer}, not a return value, because
     * a charge lands some ticks later.
     *
     * <p>{@code slot} is {@code primary}, {@code alt} or {@code alternate},
     * {@code charge}, or {@code set} to cast the wielder's active armour
     * set.
     */
    public static void fireGear(class_3222 player, String slot,
                                Consumer<Fired> done) {
        // "set" is handled first because casting an armour ability needs no weapon in hand.
        if (slot.equals("set")) {
            done.accept(castSet(player));
            return;
        }
        class_1799 stack = player.method_6047();
        // The pattern variable gives the item as a MysticWeapon, so its WeaponKit can be read
        // without a separate cast.
        if (!(stack.method_7909() instanceof MysticWeapon weapon)) {
            done.accept(new Fired(false, "Not holding a Mystical Terrain weapon", null));
            return;
        }
        WeaponKit kit = weapon.kit();
        // On every path but "charge", done is called before fireGear returns. A charge that starts
        // answers from a later tick through ChargeHold; a charge that is refused answers at once.
        switch (slot) {
            case "primary" -> done.accept(tap(player, stack, kit, false));
            // A kit without an alternate is reported as not fired with no error, so tally files it
            // under noEffect rather than failures. planGear queues alternate steps only for kits
            // that have one.
            case "alt", "alternate" -> done.accept(kit.alternate() == null
                    ? new Fired(false, kit.id() + " has no alternate", null)
                    : tap(player, stack, kit, true));
            case "charge" -> {
                Charge charge = kit.charge();
                if (charge == null) done.accept(new Fired(false, kit.id() + " doesn't charge", null));
                else startCharge(player, stack, weapon, charge, done);
            }
            default -> done.accept(new Fired(false, "Unknown slot " + slot
                    + " (primary, alt, charge, set)", null));
        }
    }

    /** The wielder's active set ability, cast through
     *  {@code GearSystem.castSet}. Judged the same way a weapon press is:
     *  did its cooldown start. */
    private static Fired castSet(class_3222 player) {
        // Takes the first entry, in the map's iteration order, whose arsenal has an active ability
        // and enough worn pieces. For example, with activePieces 4 and three pieces worn, that set
        // is skipped.
        ArmorKit worn = null;
        for (var set : MysticArmor.worn(player).entrySet()) {
            Arsenal a = Arsenals.of(set.getKey());
            if (a != null && a.armorKit().active() != null && set.getValue() >= a.armorKit().activePieces()) {
                worn = a.armorKit();
                break;
            }
        }
        if (worn == null) return new Fired(false, "No armour set with an ability is worn", null);
        String what = worn.key() + " ability";
        GearState state = GearState.of(player);
        // Checked first because a cast made while on cooldown would also leave ready false, and
        // that would be misread below as a fresh firing.
        if (!state.ready(worn.key()))
            return new Fired(false, what + " is on cooldown (" + state.remaining(worn.key()) + " ticks)", null);

        // A missing castSet carries an error, so tally records it as a failure, not as an ability
        // with no effect.
        if (CAST_SET == null)
            return new Fired(false, "GearSystem.castSet(ServerPlayer) not found",
                    new IllegalStateException("GearSystem.castSet missing"));

        // castSet is static, so the target is null. A throw from inside it reaches the caller
        // unwrapped, through invoke.
        invoke(CAST_SET, null, player);
        // Same verdict as for a weapon press: the key was ready before the cast, so not ready now
        // means the ability started its cooldown.
        boolean fired = !state.ready(worn.key());
        return new Fired(fired, what + (fired ? " fired" : " did nothing (no target, or its condition wasn't met)"), null);
    }

    /** {@code null} when the member is gone; logged once at startup. */
    private static @Nullable Method method(Class<?> owner, String name, Class<?>... args) {
        // getDeclaredMethod finds only members declared on owner itself, with exactly these
        // parameter types, and none that are inherited.
        try {
            Method m = owner.getDeclaredMethod(name, args);
            // Lets private members be invoked through reflection.
            m.setAccessible(true);
            return m;
        } catch (ReflectiveOperationException | RuntimeException e) {
            com.talmemex.mysticalterrain.MysticalTerrain.LOGGER.warn(
                    "SelfTest: {}.{} not found", owner.getSimpleName(), name);
            return null;
        }
    }

    /** Run a reflected call and rethrow the real failure unwrapped, so it
     *  is reported as thrown by the called member. Anything else is
     *  wrapped in an {@link IllegalStateException}. */
    private static void invoke(Method m, @Nullable Object target, Object... args) {
        try {
            // Results are discarded; every reflected member used here is judged by its side
            // effects.
            m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Unchecked causes are rethrown as they are, so the catch blocks in tick and SetBody
            // see the member's own exception and log its stack trace.
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            // A checked cause cannot be rethrown without declaring it, so it is wrapped; the
            // callers catch RuntimeException.
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Tap a gear slot and report whether it fired; the verdict is whether
     * the slot's cooldown started.
     */
    private static Fired tap(class_3222 player,
                             class_1799 stack, WeaponKit kit, boolean sneak) {
        // The alternate slot has its own cooldown key, so the verdict below reads the key of the
        // slot that was actually pressed.
        GearUse.Slot slot = sneak ? GearUse.Slot.ALTERNATE : GearUse.Slot.PRIMARY;
        String key = kit.key(slot);
        String what = kit.id() + " " + (sneak ? "alternate" : "primary");
        GearState state = GearState.of(player);
        // Same reason as in castSet: a slot already on cooldown cannot show a new firing, so it is
        // reported up front.
        if (!state.ready(key))
            return new Fired(false, what + " is on cooldown (" + state.remaining(key) + " ticks)", null);

        // Sneaking picks the alternate, so fake the key state around the call.
        boolean was = player.method_5715();
        // Sets the sneak flag the press is judged by, true for the alternate and false for the
        // primary.
        player.method_5660(sneak);
        try {
            // Through the player's interaction manager, as a real press.
            player.field_13974.method_14256(player, player.method_51469(), stack, class_1268.field_5808);
            // A press that started using the item is let go at once.
            if (player.method_6115()) player.method_6075();
        } finally {
            player.method_5660(was);
        }
        // The cooldown key was confirmed ready above, so any change now comes from this press.
        boolean fired = !state.ready(key);
        return new Fired(fired,
                what + (fired ? " fired" : " did nothing (no target, or its condition wasn't met)"), null);
    }

    /**
     * The charge runs over several ticks: the press here only starts the item's use, and
     * ChargeHold finishes it and reports through done.
     */
    private static void startCharge(class_3222 player,
                                    class_1799 stack, MysticWeapon weapon,
                                    Charge charge, Consumer<Fired> done) {
        WeaponKit kit = weapon.kit();
        String key = kit.key(GearUse.Slot.CHARGED);
        GearState state = GearState.of(player);
        // Reported at once, because a charge started while on cooldown could not be judged by its
        // cooldown afterwards.
        if (!state.ready(key)) {
            done.accept(new Fired(false, kit.id() + " charge is on cooldown ("
                    + state.remaining(key) + " ticks)", null));
            return;
        }
        boolean was = player.method_5715();
        // Forced off so the press is not taken as the sneaking alternate press.
        player.method_5660(false);
        try {
            player.field_13974.method_14256(player, player.method_51469(), stack, class_1268.field_5808);
        } finally {
            player.method_5660(was);
        }
        // If the press did not start a use, there is nothing for a ChargeHold to drive.
        if (!player.method_6115()) {
            done.accept(new Fired(false, kit.id() + " did not start charging", null));
            return;
        }
        // Clear the player's own use; the hold below drives the charge
        // tick by tick, a couple of ticks past full, then releases it.
        player.method_6021();
        // The hold lasts maxTicks + 2 ticks, so a charge with maxTicks 40 is released on its 42nd
        // tick. The CHARGED key is passed along so the hold can judge the release by that slot's
        // cooldown.
        CHARGES.add(new ChargeHold(player, weapon, charge.maxTicks() + 2, key, done));
    }

    /** A charge held for a set number of ticks, then released. */
    private static final class ChargeHold {
        private final class_3222 player;
        private final MysticWeapon weapon;
        private final int ticks;
        private final String key;
        private final Consumer<Fired> done;
        /**
         * Ticks driven so far; it is also subtracted from the use duration to give the
         * remaining-time argument.
         */
        private int held;

        ChargeHold(class_3222 player, MysticWeapon weapon, int ticks,
                   String key, Consumer<Fired> done) {
            this.player = player;
            this.weapon = weapon;
            this.ticks = ticks;
            this.key = key;
            this.done = done;
        }

        /** {@code true} once it has released (or lost its charge). */
        boolean tick() {
            // Read again each tick because the player may have switched items since the last one.
            class_1799 stack = player.method_6047();
            String what = weapon.gearId() + " charge";
            // Compares the item, not the stack, so the hold continues as long as the same weapon
            // item is in hand.
            if (player.method_31481() || !player.method_5805() || stack.method_7909() != weapon) {
                done.accept(new Fired(false, what + " dropped (weapon switched or holder gone)", null));
                return true;
            }
            try {
                // duration is re-read every tick, and duration minus held stands in for the use
                // time left. With duration D, the third tick passes D minus 3.
                int duration = stack.method_7935(player);
                held++;
                stack.method_7949(player.method_51469(), player, duration - held);
                // Stays in CHARGES while held is below ticks. The tick on which held reaches ticks
                // releases the charge with the same remaining time.
                if (held < ticks) return false;
                stack.method_7930(player.method_51469(), player, duration - held);
            } catch (RuntimeException | LinkageError e) {
                MysticalTerrain.LOGGER.error("SELFTEST {} threw", what, e);
                done.accept(new Fired(false, what + " threw " + e, e));
                return true;
            }
            // A ready CHARGED key after the release means the release did not start the cooldown,
            // which is reported as doing nothing.
            boolean fired = !GearState.of(player).ready(key);
            done.accept(new Fired(fired,
                    what + (fired ? " released after " + held + " ticks"
                    : " was released but did nothing"), null));
            return true;
        }
    }

    /** A unit of work, ticked once per server tick. Returns
     *  {@link #AGAIN} to run again next tick, any positive value to wait
     *  that many ticks before the next step, anything else to move on.
     *  Failures are recorded, never thrown out of the tick loop. */
    @FunctionalInterface
    private interface Body {
        /**
         * Any value other than AGAIN or a positive wait, such as 0, lets the next step run in the
         * same tick.
         */
        int run();
    }

    /**
     * add and step give 12,000 ticks and 0 ms. With a zero time budget, the time test passes once
     * any time has elapsed, so in practice the tick count decides the timeout.
     */
    private record Step(String label, int maxTicks, long maxMillis, Body body) {}

    /**
     * Owns the step queue, the results and everything placed in the world. Steps read and change
     * its fields directly, and label names the running step in all failure and note messages.
     */
    private static final class Run {
        final MinecraftServer server;
        final Set<String> parts;
        final Set<String> onlyBosses;
        final boolean halt;
        final @Nullable class_2168 reporter;
        /**
         * The front is the next step. A step that returns AGAIN is put back at the front, so
         * nothing behind it runs until it is done.
         */
        final Deque<Step> steps = new ArrayDeque<>();
        /**
         * Each entry is "label: reason". Bodies record failures.size() before acting and pass only
         * if no entry was added since.
         */
        final List<String> failures = new ArrayList<>();
        // A gear ability that fired and did nothing (no target, or its
        // condition not met). Reported after the failures, because it is
        // not one.
        final List<String> noEffect = new ArrayList<>();
        /**
         * Logged after the failures and the no-effect list; notes never count against the run.
         */
        final List<String> notes = new ArrayList<>();
        final long startedAt = System.currentTimeMillis();
        /**
         * ok counts passes; ticks counts run ticks, including waits; wait is the number of ticks
         * still to skip; polls counts the consecutive AGAIN results of the current step.
         */
        int ok, ticks, wait, polls;
        // Real time since a poll began, not just ticks.
        long pollSince;
        String label = "setup";
        /**
         * finished stops tick and makes abort a no-op. sprinting records whether finish must end
         * the tick sprint it started.
         */
        boolean finished, sprinting;

        class_3218 level;
        /**
         * Set by buildArena. stand, recenter, placeTarget and cleanArena all measure from it.
         */
        int floorY;
        /**
         * Only the chunks this run forced itself, so tidy releases none that were forced before it
         * began.
         */
        final List<class_1923> forced = new ArrayList<>();
        /**
         * The whole 7 by 7 square around the arena centre, 49 chunks, checked by the chunk poll.
         */
        List<class_1923> arenaChunks = List.of();
        @Nullable FakePlayer dummy;
        @Nullable class_1308 husk;   // gear target
        @Nullable MysticalBoss boss;
        /**
         * Reset for each boss in spawnBoss, so gone() records one failure per boss and not one per
         * remaining step.
         */
        boolean bossBroken;

        // The dragon fight forces its own chunks in the End and drives
        // its own stand-in there.
        @Nullable class_3218 end;
        /**
         * Chunks this run forced in the End, released by tidy.
         */
        final List<class_1923> endForced = new ArrayList<>();
        /**
         * The 5 by 5 square around the End origin, 25 chunks.
         */
        List<class_1923> endChunks = List.of();
        @Nullable FakePlayer endDummy;
        @Nullable class_1510 dragonRef;   // cache: refound from the End's dragons

        Run(MinecraftServer server, Set<String> parts, Set<String> onlyBosses, boolean halt,
            @Nullable class_2168 reporter) {
            this.server = server;
            // Empty or "all" means every part.
            this.parts = parts.isEmpty() || parts.contains("all")
                    ? Set.of("bosses", "gear", "dragon") : parts;
            this.onlyBosses = onlyBosses;
            this.halt = halt;
            this.reporter = reporter;
            // Read eagerly because cleanArena, buildPlatform and tidy use it even when the run
            // ends early.
            this.level = server.method_30002();
            // Exceptions thrown inside boss moves come back through bossFailed as failures of the
            // current step; finish unhooks it.
            MysticalBoss.debugGuard(this::bossFailed);
            MysticalTerrain.LOGGER.info("SELFTEST: starting ({}{})", String.join(",", this.parts),
                    onlyBosses.isEmpty() ? "" : "; bosses " + String.join(",", onlyBosses));
            // Only an unattended run that halts afterwards turns off mob
            // spawning and sprints the tick rate.
            if (halt && reporter == null) {
                // Turns off the game rule held in class_1928.field_19390; the comment above names
                // this as mob spawning.
                level.method_64395().method_76186(class_1928.field_19390, false, server);
                // Sprinting stays on unless the sprint property is exactly "false".
                if (!"false".equals(System.getProperty("mysticalterrain.selftest.sprint"))) {
                    // Sprints for Integer.MAX_VALUE ticks. The run ends it in finish through
                    // method_54678, because such a sprint would not run out on its own.
                    server.method_54833().method_54677(Integer.MAX_VALUE);
                    sprinting = true;
                }
            }
            // Bosses and gear share one arena, so it is built once for either part.
            if (this.parts.contains("bosses") || this.parts.contains("gear")) {
                add("arena: load", this::loadArena);
                // Returns 1 when every chunk passes: that sets wait to 0, so the build runs next
                // tick. The poll times out only after more than 2,400 polls and more than 300
                // seconds.
                poll("arena: chunks", 2400, 300_000, () -> loaded(level, arenaChunks) ? 1 : AGAIN);
                // Returns 5: the tick sets wait to 4, so the next step runs on the fifth tick
                // after this one.
                add("arena: build", this::buildArena);
                // Everything below aims at the stand-in, so wait until it
                // is among the level's players.
                poll("arena: stand-in joins", 400, 60_000,
                        () -> dummy != null && level.method_18456().contains(dummy) ? 5 : AGAIN);
            }
            // Only the planning steps are queued here. Each one inserts its own steps ahead of the
            // remaining ones, so the order is all boss steps, then gear, then dragon.
            if (this.parts.contains("bosses")) add("bosses", this::planBosses);
            if (this.parts.contains("gear")) add("gear", this::planGear);
            if (this.parts.contains("dragon")) add("dragon", this::planDragon);
        }

        /** Append a step with the default tick budget. */
        void add(String label, Body body) {
            // 12,000 ticks with no time budget.
            steps.addLast(new Step(label, 12_000, 0L, body));
        }

        /** Append a condition that may take ticks or real time to become
         *  true; it times out only when both budgets are spent. */
        void poll(String label, int maxTicks, long maxMillis, Body body) {
            steps.addLast(new Step(label, maxTicks, maxMillis, body));
        }

        /** A step built now, queued later. */
        static Step step(String label, Body body) {
            return new Step(label, 12_000, 0L, body);
        }

        static Step waitFor(String label, int maxTicks, long maxMillis, Body body) {
            return new Step(label, maxTicks, maxMillis, body);
        }

        /** Put steps at the front, in order, ahead of whatever is
         *  queued. */
        void insert(List<Step> plan) {
            // Walking backwards with addFirst keeps the plan's order. For a queue [gear] and a
            // plan [a, b], b is added first, then a, giving [a, b, gear].
            for (int i = plan.size() - 1; i >= 0; i--) steps.addFirst(plan.get(i));
        }

        void tick() {
            if (finished) return;
            ticks++;
            // A positive wait spends the whole tick; nothing else runs until it reaches 0.
            if (wait > 0) {
                wait--;
                return;
            }
            // Run steps until one has to wait on the world, at most 32 a
            // tick.
            for (int n = 0; n < 32 && !finished; n++) {
                Step s = steps.pollFirst();
                // An empty queue means the plan is done; finish reports and may halt the server.
                if (s == null) {
                    finish();
                    return;
                }
                // Set before the body runs so that fail, note and bossFailed, called during it,
                // name this step.
                label = s.label();
                // polls is 0 only on a step's first attempt; it is reset whenever a step moves on,
                // so pollSince marks the start of each new step.
                if (polls == 0) pollSince = System.currentTimeMillis();
                int result;
                try {
                    result = s.body().run();
                } catch (RuntimeException | LinkageError e) {
                    fail(s.label(), "threw " + e, e);
                    result = 0;
                }
                if (result == AGAIN) {
                    polls++;
                    // Out of both the tick and the time budget: give up
                    // on it rather than hang the whole plan.
                    if (polls > s.maxTicks() && System.currentTimeMillis() - pollSince > s.maxMillis()) {
                        fail(s.label(), "timed out after " + polls + " ticks", null);
                        // The timed-out step is dropped, not requeued, and polls is cleared for
                        // the next step.
                        polls = 0;
                    } else {
                        steps.addFirst(s);
                        return;   // check it again next tick
                    }
                } else {
                    polls = 0;
                    if (result > 0) {
                        // A wait of n becomes n minus 1 skipped ticks, because the current tick
                        // already counts as the first. The next step therefore runs n ticks later.
                        wait = result - 1;
                        return;
                    }
                }
            }
        }

        void pass(String what) {
            // Every kind of pass is counted, not only moves, although the summary calls them
            // moves.
            ok++;
            MysticalTerrain.LOGGER.info("SELFTEST ok: {}", what);
        }

        /**
         * With an error, the throwable goes to the logger as the last argument so its stack trace
         * is printed.
         */
        void fail(String what, String why, @Nullable Throwable error) {
            failures.add(what + ": " + why);
            if (error != null) MysticalTerrain.LOGGER.error("SELFTEST FAIL {}: {}", what, why, error);
            else MysticalTerrain.LOGGER.error("SELFTEST FAIL {}: {}", what, why);
        }

        /** Worth reporting, but not a failure. */
        void note(String what) {
            notes.add(what);
            MysticalTerrain.LOGGER.warn("SELFTEST note: {}", what);
        }

        /** An exception out of a boss move, reported against the step
         *  that was running. */
        void bossFailed(MysticalBoss b, String move, Throwable error) {
            // isBoss tells a boss apart from the other MysticalBoss mobs, which are reported as
            // realm mobs.
            String who = b.isBoss() ? b.bossId() : "realm mob " + b.bossId();
            fail(label + " [" + who + " in " + move + "]", "threw " + error, error);
        }

        void command(String command) {
            // Runs as the server's own command source; the command's result is not checked, and
            // later steps judge its effect on the world.
            var src = server.method_3739().method_9217();
            server.method_3734().method_44252(src, command);
        }

        /** Something ended the run from outside (the server stopping).
         *  Finish cleanly and report. */
        void abort(String why) {
            // Makes a second abort, or an abort after a normal finish, do nothing.
            if (finished) return;
            MysticalTerrain.LOGGER.error("SELFTEST: ABORTED ({}) during {}", why, label);
            failures.add("ABORTED (" + why + ") during " + label);
            finish();
        }

        /** Clean up, report, and halt the server when asked to. */
        void finish() {
            // Set first so that the tick loop and abort ignore this run even if cleanup throws.
            finished = true;
            MysticalBoss.debugGuard(null);
            // Guarded so that a throw during cleanup still lets the report be printed and the
            // server halt.
            try {
                tidy();
            } catch (RuntimeException | LinkageError e) {
                MysticalTerrain.LOGGER.error("SELFTEST: cleaning up threw", e);
            }
            // Ends only a sprint this run started.
            if (sprinting) server.method_54833().method_54678();

            String summary = "SELFTEST: " + ok + " moves ok, " + failures.size() + " failures";
            MysticalTerrain.LOGGER.info(summary);
            for (int i = 0; i < failures.size(); i++)
                MysticalTerrain.LOGGER.info("SELFTEST FAILURE {}: {}", i + 1, failures.get(i));
            if (!noEffect.isEmpty()) {
                MysticalTerrain.LOGGER.info("SELFTEST: {} gear abilities fired but did nothing "
                        + "(returned false: no target or condition)", noEffect.size());
                for (String s : noEffect) MysticalTerrain.LOGGER.info("SELFTEST NO EFFECT: {}", s);
            }
            for (String s : notes) MysticalTerrain.LOGGER.info("SELFTEST NOTE: {}", s);
            MysticalTerrain.LOGGER.info("SELFTEST: finished in {} s ({} server ticks)",
                    (System.currentTimeMillis() - startedAt) / 1000, ticks);
            // Cleared only if it still points here, so a run started since then is kept.
            if (SelfTest.run == this) SelfTest.run = null;
            // The command caller sees only the summary; the failures, no-effect entries and notes
            // are in the log.
            if (reporter != null)
                reporter.method_9226(() -> class_2561.method_43470(
                        summary + " (details in the server log)"), true);
            // Only when halt was asked for; the server is told to stop through method_3747.
            if (halt) server.method_3747(false);
        }

        /** Everything the run put in the world, gone, and the chunks it
         *  forced released. */
        void tidy() {
            if (boss != null) {
                boss.method_31472();
                boss = null;
            }
            if (husk != null) {
                husk.method_31472();
                husk = null;
            }
            if (dummy != null) {
                level.method_18770(dummy, class_1297.class_5529.field_26999);
                dummy = null;
            }
            if (endDummy != null && end != null) {
                end.method_18770(endDummy, class_1297.class_5529.field_26999);
                endDummy = null;
            }
            // Releases only the chunks this run forced itself, leaving any that were forced before
            // it began.
            for (class_1923 c : forced) level.method_14178().method_12124(c, false);
            forced.clear();
            // end is set only when the dragon part started, so without it there are no End chunks
            // to release.
            if (end != null) for (class_1923 c : endForced)
                end.method_14178().method_12124(c, false);
            endForced.clear();
        }

        // === Arena =====================================================

        /** Force a square of chunks and return them all; {@code newly}
         *  gets only the ones this call forced, so tidy releases no
         *  others. */
        static List<class_1923> force(class_3218 level, int cx, int cz, int radius,
                                      List<class_1923> newly) {
            // all always holds the whole square: radius 3 gives 7 by 7, 49 chunks. A chunk goes
            // into newly only when forcing it returns true.
            List<class_1923> all = new ArrayList<>();
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                class_1923 c = new class_1923(cx + dx, cz + dz);
                all.add(c);
                if (level.method_14178().method_12124(c, true)) newly.add(c);
            }
            return all;
        }

        static boolean loaded(class_3218 level, List<class_1923> chunks) {
            // Every chunk must pass both checks, so one chunk that is not yet ready keeps the poll
            // waiting. An empty list counts as loaded.
            for (class_1923 c : chunks)
                if (!level.method_14178().method_12123(c.field_9181, c.field_9180)
                        || !level.method_37116(c.method_8324())) return false;
            return true;
        }

        int loadArena() {
            // ARENA_X >> 4 is chunk 256, and radius 3 covers chunks 253 to 259, blocks 4048 to
            // 4159, which holds the platform's 4068 to 4124 with room to spare.
            arenaChunks = force(level, ARENA_X >> 4, ARENA_Z >> 4, 3, forced);
            return 1;
        }

        int buildArena() {
            // Flat, just above the highest surface in the square, kept
            // clear of the build limits.
            int top = level.method_31607();
            for (int x = -R; x <= R; x++) for (int z = -R; z <= R; z++)
                top = Math.max(top, level.method_8624(class_2902.class_2903.field_13197,
                        ARENA_X + x, ARENA_Z + z));
            // Two blocks above the highest column, clamped between method_31607 + 8 and
            // method_31600 - 56. With a top of 70, the floor is at 72. The upper margin leaves
            // room for the 40 blocks of headroom cleared above it.
            floorY = class_3532.method_15340(top + 2, level.method_31607() + 8, level.method_31600() - 56);
            buildPlatform();
            MysticalTerrain.LOGGER.info("SELFTEST: arena at {} {} {}", ARENA_X, floorY, ARENA_Z);

            // The stand-in target: a fake player 7 blocks from the centre.
            // Removed when the run ends.
            FakePlayer fake = FakePlayer.get(level, new GameProfile(UUID.randomUUID(), "SelfTest"));
            // Seven blocks to the negative-Z side of the centre, one block above the floor, at x
            // 4096.5 and z 4089.5.
            class_243 at = stand(0, -7);
            fake.method_5808(at.field_1352, at.field_1351, at.field_1350, 0, 0);
            // Health is set to the entity's maximum, as for the boss target and the husk.
            fake.method_6033(fake.method_6063());
            level.method_18213(fake);
            dummy = fake;
            // Wait 5 ticks before the join poll begins.
            return 5;
        }

        class_243 stand(double dx, double dz) {
            // The 0.5 offsets put the point at the centre of a block, and floorY + 1 stands it on
            // top of the floor.
            return new class_243(ARENA_X + 0.5 + dx, floorY + 1, ARENA_Z + 0.5 + dz);
        }

        /**
         * Rebuilt before each boss, for the gear and on dismissal, because moves may break the
         * floor or leave blocks above it.
         */
        void buildPlatform() {
            class_2680 floor = class_2246.field_10360.method_9564();
            class_2680 air = class_2246.field_10124.method_9564();
            // One mutable position reused for every cell, so the 57 by 57 by 41 scan, 133,209
            // cells, creates no new positions.
            class_2338.class_2339 p = new class_2338.class_2339();
            for (int x = -R; x <= R; x++) for (int z = -R; z <= R; z++) {
                p.method_10103(ARENA_X + x, floorY, ARENA_Z + z);
                // Only when different, to spare block updates.
                if (level.method_8320(p) != floor) level.method_8652(p, floor, 2);
                // Clear 40 blocks of headroom, touching only cells that
                // are not air already.
                for (int y = 1; y <= 40; y++) {
                    p.method_10103(ARENA_X + x, floorY + y, ARENA_Z + z);
                    // Clears everything that is not air up to floorY + 40, above the 34-block
                    // ceiling recenter allows a boss.
                    if (!level.method_8320(p).method_26215()) level.method_8652(p, air, 2);
                }
            }
        }

        /**
         * Run before and after each phase and each boss, so projectiles, summons and drops from
         * one move do not reach the next.
         */
        void cleanArena() {
            // Discard everything around the arena except players, the
            // boss under test and the husk.
            class_238 box = new class_238(ARENA_X - R - 24, floorY - 48, ARENA_Z - R - 24,
                    ARENA_X + R + 24, floorY + 80, ARENA_Z + R + 24);
            for (class_1297 e : level.method_8333(
                    (class_1297) null, box,
                    e -> !(e instanceof class_1657)
                            && e != boss && e != husk)) e.method_31472();
        }

        // === Bosses ====================================================

        /** Put a boss that left the platform back on it. */
        void recenter(MysticalBoss b) {
            // Offsets from the platform centre. A boss at x 4125.0 has dx 28.5, which exceeds R -
            // 3 = 25 and moves it back.
            double dx = b.method_23317() - (ARENA_X + 0.5), dz = b.method_23321() - (ARENA_Z + 0.5);
            if (Math.abs(dx) > R - 3 || Math.abs(dz) > R - 3
                    || b.method_23318() < floorY - 1 || b.method_23318() > floorY + 34) {
                note(label + ": " + b.bossId() + " had left the platform ("
                        + (int) b.method_23317() + " " + (int) b.method_23318() + " " + (int) b.method_23321()
                        + "), put back");
                // The boss goes back to its spawn point, seven blocks to the positive-Z side, half
                // a block above the standing height, with its velocity cleared.
                class_243 at = stand(0, 7);
                b.method_5859(at.field_1352, at.field_1351 + 0.5, at.field_1350);
                b.method_18799(class_243.field_1353);
            }
        }

        /**
         * Put the stand-in where {@code a} reaches: inside its range band
         * (capped at 22 blocks), on the platform, facing the boss and at
         * full health.
         */
        void placeTarget(MysticalBoss b, @Nullable BossAction a) {
            FakePlayer t = dummy;
            if (t == null) return;
            // Six blocks when the move is unknown.
            double want = 6.0;
            if (a != null) {
                // The upper bound is capped at 22 and never below min. For a range of 4 to 30, max
                // becomes 22 and want becomes the midpoint, 13.
                double min = a.minRange(), max = Math.max(min, Math.min(a.maxRange(), 22.0));
                want = class_3532.method_15350((min + max) * 0.5, min, max);
            }
            // Outside the boss's own hitbox.
            want = class_3532.method_15350(Math.max(want, b.method_17681() * 0.5 + 1.2), 1.5, 24.0);
            // Along the horizontal line from the boss to where the
            // stand-in already is, or the boss's facing when they overlap;
            // the other side, or the centre, when that is off the platform.
            class_243 dir = t.method_73189().method_1020(b.method_73189()).method_61890();
            // When the two almost coincide, the boss's own facing from method_36454 gives the
            // direction.
            if (dir.method_1027() < 1.0E-3) dir = class_243.method_1030(0, b.method_36454());
            dir = dir.method_1029();
            class_243 to = b.method_73189().method_1019(dir.method_1021(want));
            // A point outside onPlatform is tried again on the opposite side of the boss, and
            // after that the centre is used.
            if (!onPlatform(to)) to = b.method_73189().method_1020(dir.method_1021(want));
            if (!onPlatform(to)) to = stand(0, 0);
            t.method_5808(to.field_1352, floorY + 1, to.field_1350, 0, 0);
            // Turned toward the boss's middle height, so moves that check line of sight or facing
            // can find it.
            t.method_5702(class_2183.class_2184.field_9851,
                    b.method_73189().method_1031(0, b.method_17682() * 0.5, 0));
            t.method_18799(class_243.field_1353);
            t.method_6033(t.method_6063());
        }

        boolean onPlatform(class_243 at) {
            // Strictly within 27 blocks of the centre on both axes, one block inside the
            // platform's edge.
            return Math.abs(at.field_1352 - (ARENA_X + 0.5)) < R - 1
                    && Math.abs(at.field_1350 - (ARENA_Z + 0.5)) < R - 1;
        }

        int planBosses() {
            List<Step> plan = new ArrayList<>();
            // Follows the map's iteration order. With onlyBosses empty, every registered boss is
            // included.
            for (Map.Entry<String, class_1299<? extends MysticalBoss>> entry : BossEntities.BOSSES.entrySet()) {
                String id = entry.getKey();
                if (!onlyBosses.isEmpty() && !onlyBosses.contains(id)) continue;
                class_1299<? extends MysticalBoss> type = entry.getValue();
                plan.add(step(id + ": summon", () -> spawnBoss(id, type)));
            }
            // A filter that matches nothing yields a note, not a failure.
            if (plan.isEmpty()) note("no boss matched " + onlyBosses);
            insert(plan);
            // Returns 0 so the first summon step runs in this same tick.
            return 0;
        }

        /** The boss is dead, removed, or was never made. Reported once;
         *  its remaining steps then do nothing. */
        boolean gone() {
            MysticalBoss b = boss;
            // Alive means present, not removed and passing method_5805; anything else counts as
            // gone.
            if (b != null && !b.method_31481() && b.method_5805()) return false;
            // The first call for each boss records the failure; later calls only return true, so
            // that boss's remaining steps end without more entries.
            if (!bossBroken) {
                bossBroken = true;
                fail(label, "the boss is gone (" + (b == null ? "never spawned"
                        : (b.method_31481() ? "removed" : "dead")) + "); skipping its other moves", null);
            }
            return true;
        }

        int spawnBoss(String id, class_1299<? extends MysticalBoss> type) {
            // Summon it with its entrance armed, skip the entrance, then
            // cast every move in every phase.
            cleanArena();
            buildPlatform();
            boss = null;
            bossBroken = false;
            // Created with spawn reason class_3730.field_16462; a null result fails just this boss
            // and lets the plan go on.
            MysticalBoss b = type.method_5883(level, class_3730.field_16462);
            if (b == null) {
                fail(id, "could not be created", null);
                return 0;
            }
            class_243 at = stand(0, 7);
            b.method_5808(at.field_1352, at.field_1351, at.field_1350, 180, 0);
            // Arms the entrance at the spawn block; the next step skips it, and the wait after
            // checks that it ended.
            b.beginIntro(class_2338.method_49638(at));
            if (!level.method_8649(b)) {
                fail(id, "could not be added to the level", null);
                return 0;
            }
            boss = b;
            if (dummy != null) {
                class_243 t = stand(0, -7);
                dummy.method_5808(t.field_1352, t.field_1351, t.field_1350, 0, 0);
            }

            List<Step> plan = new ArrayList<>();
            plan.add(step(id + ": skip entrance", () -> {
                // Returns 2 even when the boss is gone, so the wait step after it records nothing
                // extra.
                if (!gone()) boss.debugSkipIntro();
                return 2;
            }));
            // A gone boss returns 10 here, so the plan moves on rather than polling for 100 ticks.
            plan.add(waitFor(id + ": entrance over", 100, 0, () ->
                    !gone() && boss.inIntro() ? AGAIN : 10));
            // With two thresholds the loop covers phases 0, 1 and 2; phase 0 is the starting phase
            // and needs no switch.
            int phases = b.bossState().thresholds().size();
            for (int p = 0; p <= phases; p++) {
                // A per-iteration copy, so each lambda keeps its own phase.
                int phase = p;
                if (phase > 0) {
                    plan.add(step(id + ": phase " + phase, () -> {
                        if (gone()) return 0;
                        recenter(boss);
                        int now = boss.debugSetPhase(phase);
                        // debugSetPhase returns the phase it reached, and a mismatch is recorded
                        // but the phase's moves still run.
                        if (now != phase) fail(label, "debugSetPhase(" + phase + ") left it in phase " + now, null);
                        return 1;
                    }));
                    // Wait for the phase transition to stop keeping it busy.
                    plan.add(waitFor(id + ": phase_" + phase + " transition", 240, 0, () -> {
                        if (gone()) return 0;
                        // The pass is recorded under this wait step's label, once the boss is no
                        // longer busy.
                        if (boss.busy()) return AGAIN;
                        pass(label);
                        return 5;
                    }));
                }
                // The moves come from the boss created here, at plan time; each runs only in the
                // phases inside its minPhase to maxPhase range.
                for (BossAction a : b.debugActions()) {
                    if (a.minPhase() <= phase && phase <= a.maxPhase())
                        plan.add(step(id + " p" + phase + " " + a.anim(),
                                new CastBody(phase, a.anim(), a.length())));
                }
                if (phase == 0 && b.isV2())
                    for (String extra : EXTRAS) plan.add(step(id + " p0 " + extra,
                            new CastBody(0, extra, extra.equals("stagger") ? 60 : 16)));
                // Returns 2, leaving two ticks between the cleaned arena and the next phase.
                plan.add(step(id + " p" + phase + ": tidy", () -> { cleanArena(); return 2; }));
            }
            plan.add(step(id + ": dismiss", () -> {
                if (boss != null) {
                    boss.method_31472();
                    boss = null;
                }
                cleanArena();
                buildPlatform();
                return 10;
            }));
            insert(plan);
            // The first inserted step, skipping the entrance, runs five ticks from now.
            return 5;
        }

        /** Put the boss back in {@code phase} if a move changed it, and
         *  keep its health at or above that phase's threshold. */
        void keepPhase(MysticalBoss b, int phase) {
            List<Float> t = b.bossState().thresholds();
            if (b.phase() != phase) {
                note(label + ": it was in phase " + b.phase() + ", put back in phase " + phase);
                b.debugSetPhase(phase);
            }
            // Phase 0, or a phase past the list, keeps full health. Otherwise the cap is just
            // under the phase's own threshold: for thresholds [0.7, 0.4], phase 2 gives 0.38.
            float top = phase == 0 || phase > t.size() ? 1.0f : t.get(phase - 1) - 0.02f;
            // Health is raised only when below that fraction of its maximum, so it is kept in the
            // phase being tested.
            if (b.method_6032() < b.method_6063() * top) b.method_6033(b.method_6063() * top);
        }

        /** Cast one move and wait for it to end and for anything it
         *  scheduled to run out; passes when no failure was recorded
         *  meanwhile. */
        final class CastBody implements Body {
            /**
             * stage 0 casts, stage 1 waits for the move to end, stage 2 waits for anything it
             * scheduled; t counts polls within stages 1 and 2.
             */
            private final int phase, length;
            private final String anim;
            private int stage, t, lastTick, failuresBefore;
            private @Nullable BossAction action;

            CastBody(int phase, String anim, int length) {
                this.phase = phase;
                this.anim = anim;
                this.length = length;
            }

            public int run() {
                // A gone boss ends the step with no pass; gone() records the failure only once per
                // boss.
                if (gone()) return 0;
                MysticalBoss b = boss;
                if (stage == 0) {
                    recenter(b);
                    keepPhase(b, phase);
                    BossAction spec = null;
                    // There is no break, so if two actions share an animation name, the last one
                    // sets the range.
                    for (BossAction a : b.debugActions()) if (a.anim().equals(anim)) spec = a;
                    placeTarget(b, spec);
                    // Taken before the cast, so failures the guard reports during the move also
                    // stop the pass.
                    failuresBefore = failures.size();
                    if (!b.debugCast(anim)) {
                        fail(label, "debugCast refused it (dying, in its entrance, or no such move)", null);
                        return 0;
                    }
                    // Kept so stage 1 can tell when the boss moves on to something else.
                    action = b.currentMove();
                    stage = 1;
                    return AGAIN;
                }
                if (stage == 1) {
                    t++;
                    BossAction now = b.currentMove();
                    int at = b.actionTick();
                    // Over once the action changes or its tick runs
                    // backwards.
                    boolean over = now != action || at < lastTick;
                    lastTick = at;
                    if (!over) {
                        // Gives the move 80 polls past its length: for a length of 16, the 97th
                        // poll records the failure. The step then still waits for scheduled work
                        // rather than stopping.
                        if (t > length + 80) {
                            fail(label, "still running after " + t + " ticks (length " + length + ")", null);
                            stage = 2;
                            t = 0;
                        }
                        return AGAIN;
                    }
                    stage = 2;
                    t = 0;
                    return AGAIN;
                }
                // Give anything the move scheduled up to 60 ticks to run.
                if (b.debugScheduled() > 0) if (++t < 60) return AGAIN;
                if (failures.size() == failuresBefore) pass(label);
                // Four ticks before the next move.
                return 4;
            }
        }

        // === Gear ======================================================

        int planGear() {
            List<Step> plan = new ArrayList<>();
            // Removes any boss left behind by the boss part.
            plan.add(step("gear: setup", () -> {
                if (boss != null) {
                    boss.method_31472();
                    boss = null;
                }
                cleanArena();
                buildPlatform();
                return 5;
            }));
            for (Arsenal a : Arsenals.all()) {
                for (WeaponKit k : a.weaponKits()) {
                    MysticWeapon item = MysticGear.WEAPONS.get(k.id());
                    String id = k.id();
                    // A kit with no registered item fails in its own step, so the other weapons
                    // are still tested.
                    if (item == null) {
                        plan.add(step(id, () -> {
                            fail(id, "no item registered", null);
                            return 0;
                        }));
                        continue;
                    }
                    if (k.primary() != null) {
                        plan.add(step(id + " primary", new GearBody(item, "primary", 0)));
                        // An empowered run is added only for abilities whose cost is above 0; it
                        // starts at GearState.MAX_RESONANCE instead of 0.
                        if (k.primary().cost() > 0)
                            plan.add(step(id + " primary (empowered)", new GearBody(item, "primary", GearState.MAX_RESONANCE)));
                    }
                    if (k.alternate() != null) {
                        plan.add(step(id + " alternate", new GearBody(item, "alt", 0)));
                        if (k.alternate().cost() > 0)
                            plan.add(step(id + " alternate (empowered)", new GearBody(item, "alt", GearState.MAX_RESONANCE)));
                    }
                    if (k.charge() != null) plan.add(step(id + " charge (full)", new GearBody(item, "charge", 0)));
                    // Every kit gets a melee swing, including kits that have none of the slots
                    // above.
                    plan.add(step(id + " swing (on-hit passive)", new GearBody(item, "melee", 0)));
                }
                List<MysticArmor> pieces = MysticGear.ARMOR.get(a.boss());
                // Armour is looked up by the arsenal's boss; arsenals with no pieces get no set
                // step.
                if (pieces != null && !pieces.isEmpty()) plan.add(step("set " + a.boss(), new SetBody(a, pieces)));
            }
            plan.add(step("gear: tidy", () -> {
                if (dummy != null) {
                    dummy.method_6122(class_1268.field_5808, class_1799.field_8037);
                    for (class_1304 s : new class_1304[]{class_1304.field_6169, class_1304.field_6174,
                            class_1304.field_6172, class_1304.field_6166})
                        dummy.method_5673(s, class_1799.field_8037);
                }
                if (husk != null) {
                    husk.method_31472();
                    husk = null;
                }
                cleanArena();
                return 5;
            }));
            insert(plan);
            return 0;
        }

        /** Ready the husk the gear is tested on (summoned when missing),
         *  5 blocks from the centre, and stand the stand-in at the centre
         *  looking at it. {@code null} without a stand-in or husk. */
        @Nullable class_1308 readyWielder() {
            FakePlayer p = dummy;
            if (p == null) return null;
            class_243 target = stand(0, 5);
            class_1308 h = husk;
            // A new husk is made only when there is none or the previous one is removed or dead.
            if (h == null || h.method_31481() || !h.method_5805()) {
                h = class_1299.field_6071.method_5883(level, class_3730.field_16462);
                if (h == null) return null;
                h.method_5977(true);
                h.method_5971();
                class_1324 hp = h.method_5996(class_5134.field_23716);
                // The attribute read into hp is set to 1000 before health is filled, so the husk
                // lasts through every weapon without being summoned again.
                if (hp != null) hp.method_6192(1000.0);
                h.method_6033(h.method_6063());
                h.method_5808(target.field_1352, target.field_1351, target.field_1350, 180, 0);
                level.method_8649(h);
                husk = h;
            }
            // Moved back each time, because abilities may knock it away.
            h.method_5859(target.field_1352, target.field_1351, target.field_1350);
            h.method_18799(class_243.field_1353);
            h.method_6033(h.method_6063());
            // Reset so that swing can read a value above 0 as proof that its own attack hurt the
            // husk.
            h.field_6008 = 0;
            h.method_5646();
            h.method_6012();
            class_243 at = stand(0, 0);
            p.method_5808(at.field_1352, at.field_1351, at.field_1350, 0, 0);
            p.method_18799(class_243.field_1353);
            p.method_5702(class_2183.class_2184.field_9851, target.method_1031(0, h.method_17682() * 0.6, 0));
            p.method_6033(p.method_6063());
            return h;
        }

        void tally(String what, Fired f) {
            // An error outranks the fired flag. A press that ran but did nothing goes to noEffect,
            // which is logged apart and is not a failure.
            if (f.error() != null) fail(what, f.message(), f.error());
            else if (f.fired()) pass(what);
            else {
                noEffect.add(what + ": " + f.message());
                MysticalTerrain.LOGGER.warn("SELFTEST no effect: {}: {}", what, f.message());
            }
        }

        /** One weapon slot, fired at the given resonance; {@code melee}
         *  swings at the husk instead. */
        final class GearBody implements Body {
            private final MysticWeapon item;
            private final String slot;
            private final int resonance;
            /**
             * Setup and firing happen only on the first run; later runs only wait for result.
             */
            private boolean started;
            /**
             * Filled by fireGear's callback, at once for presses and a later tick for charges.
             */
            private @Nullable Fired result;
            private int t;

            GearBody(MysticWeapon item, String slot, int resonance) {
                this.item = item;
                this.slot = slot;
                this.resonance = resonance;
            }

            @Override
            public int run() {
                FakePlayer p = dummy;
                if (p == null) {
                    fail(label, "no stand-in player", null);
                    return 0;
                }
                if (!started) {
                    started = true;
                    class_1308 target = readyWielder();
                    p.method_6012();
                    p.method_6122(class_1268.field_5808, new class_1799(item));
                    GearState state = GearState.of(p);
                    // Cooldowns from earlier steps are cleared, or they would block this press and
                    // be reported as a cooldown.
                    state.clearCooldowns();
                    // Resonance is set per item before the press: 0 for the plain runs,
                    // MAX_RESONANCE for the empowered ones.
                    state.setResonance(item.gearId(), resonance);
                    if (slot.equals("melee")) {
                        if (target == null) {
                            fail(label, "no husk to hit", null);
                            return 0;
                        }
                        swing(p, target);
                        // A melee swing passes once it has been done, whether or not it hurt the
                        // husk; when it did not, swing adds a note.
                        pass(label);
                        return 10;
                    }
                    // For a press, result is already set when this returns, so the next run
                    // reports it; a charge fills it several ticks later.
                    fireGear(p, slot, f -> result = f);
                    return AGAIN;
                }
                if (result == null) {
                    // Allows 400 polls for the result. A charge whose hold is still running past
                    // that, or whose hold was cleared without answering, fails here.
                    if (++t > 400) {
                        fail(label, "never released", null);
                        return 0;
                    }
                    return AGAIN;
                }
                tally(label, result);
                // Set back to 0 so the next step's resonance starts from its own value.
                GearState.of(p).setResonance(item.gearId(), 0.0f);
                // Twenty ticks between gear steps.
                return 20;
            }

            /** Attack the husk with the weapon's main-hand modifiers applied
             *  for the swing; when it does not hurt, run the on-hit passive
             *  directly. */
            private void swing(FakePlayer p, class_1308 target) {
                class_1799 stack = p.method_6047();
                List<Runnable> undo = new ArrayList<>();
                stack.method_57354(class_1304.field_6173, (attribute, modifier) -> {
                    class_1324 inst = p.method_5996(attribute);
                    if (inst != null) {
                        inst.method_55696(modifier);
                        undo.add(() -> inst.method_6200(modifier.comp_2447()));
                    }
                });
                double damage = p.method_45325(class_5134.field_23721);
                // Damage and strength are read only for the log line below.
                float strength = p.method_7261(0.5f);
                float before = target.method_6032();
                try {
                    p.method_7324(target);
                } finally {
                    undo.forEach(Runnable::run);
                }
                // readyWielder set field_6008 to 0, so a value above 0 now can only come from this
                // attack.
                boolean landed = target.field_6008 > 0;
                // Logged only; landed, not the health change, decides the branch.
                float dealt = before - target.method_6032();
                String how = String.format(Locale.ROOT, "attack damage %.2f, strength %.2f, hurt %s, dealt %.2f",
                        damage, strength, landed, dealt);
                if (landed) {
                    MysticalTerrain.LOGGER.info("SELFTEST swing: {}: {}", label, how);
                    return;
                }
                note(label + ": the swing did not hurt the husk (" + how + "), ran the on-hit passive directly");
                item.method_7873(stack, target, p);
            }
        }

        /** An armour set: worn, its passives ticked, its on-hurt run, then
         *  its ability cast. */
        final class SetBody implements Body {
            private final Arsenal arsenal;
            private final List<MysticArmor> pieces;
            /**
             * stage runs 0 equip, 1 passives, 2 on-hurt, 3 cast, 4 await the result, then anything
             * higher unequips; t counts passive ticks.
             */
            private int stage, t;
            private @Nullable Fired result;

            SetBody(Arsenal arsenal, List<MysticArmor> pieces) {
                this.arsenal = arsenal;
                this.pieces = pieces;
            }

            @Override
            public int run() {
                FakePlayer p = dummy;
                if (p == null) {
                    fail(label, "no stand-in player", null);
                    return 0;
                }
                ArmorKit kit = arsenal.armorKit();
                // Copied because the messages below name the set, not a later step.
                String name = label;
                switch (stage) {
                    case 0 -> {
                        readyWielder();
                        p.method_6012();
                        // The hand is emptied so only the armour is in play for this set.
                        p.method_6122(class_1268.field_5808, class_1799.field_8037);
                        for (MysticArmor piece : pieces) p.method_5673(piece.slot(), new class_1799(piece));
                        GearState.of(p).clearCooldowns();
                        stage = 1;
                        // Two ticks to let the worn pieces settle before the passives run.
                        return 2;
                    }
                    case 1 -> {
                        if (ARMOR_TICK == null) {
                            note(name + ": ArmorKit.tick not found, passives not run");
                            stage = 2;
                            // Skips straight to the on-hurt stage within the same tick.
                            return AGAIN;
                        }
                        try {
                            // Called once per poll, 40 times in all, with the int 4 as its last
                            // argument.
                            invoke(ARMOR_TICK, kit, level(), p, 4);
                        } catch (RuntimeException | LinkageError e) {
                            fail(name + " passives", "threw " + e, e);
                            stage = 2;
                            return AGAIN;
                        }
                        // Passes after the 40th call without throwing.
                        if (++t >= 40) {
                            pass(name + " passives");
                            stage = 2;
                        }
                        return AGAIN;
                    }
                    case 2 -> {
                        class_1308 h = readyWielder();
                        if (ARMOR_HURT != null && h != null) {
                            try {
                                // The hurt handler is given the husk, a damage source from the
                                // level attributed to the husk, 4.0 damage and the int 4.
                                invoke(ARMOR_HURT, kit, level(), p, h,
                                        level().method_48963().method_48812(h), 4.0f, 4);
                                pass(name + " on-hurt");
                            } catch (RuntimeException | LinkageError e) {
                                fail(name + " on-hurt", "threw " + e, e);
                            }
                        }
                        // Without the hurt method or a husk, nothing is recorded and the set moves
                        // on.
                        stage = 3;
                        return 2;
                    }
                    case 3 -> {
                        if (kit.active() == null) {
                            note(name + ": no set ability");
                            // A set without an ability skips the cast and its wait and goes
                            // straight to unequipping.
                            stage = 5;
                            return AGAIN;
                        }
                        readyWielder();
                        // Cleared so the passive and hurt stages cannot have left the ability on
                        // cooldown.
                        GearState.of(p).clearCooldowns();
                        fireGear(p, "set", f -> result = f);
                        stage = 4;
                        return AGAIN;
                    }
                    case 4 -> {
                        // The cast answers in the same call, so this mostly passes on the first
                        // poll.
                        if (result == null) return AGAIN;
                        tally(name + " ability", result);
                        stage = 5;
                        return 20;
                    }
                    default -> {
                        // Every piece is taken off and the hand stays empty for the next step.
                        for (MysticArmor piece : pieces) p.method_5673(piece.slot(), class_1799.field_8037);
                        return 5;
                    }
                }
            }

            private class_3218 level() {
                return level;
            }
        }

        // === Dragon ====================================================

        @Nullable class_1510 dragon() {
            // Refreshed when there is no cached dragon or the cached one has been removed, but
            // kept while it is dead, so DeathBody can watch it until removal.
            class_1510 d = dragonRef;
            if ((d == null || d.method_31481()) && end != null) {
                List<? extends class_1510> all = end.method_18776();
                // Takes the first dragon the End lists, or null when it lists none.
                d = all.isEmpty() ? null : all.get(0);
                dragonRef = d;
            }
            return d;
        }

        static DragonRework rework(class_1510 d) {
            // Needs the dragon to implement DragonReworkHolder; otherwise the cast throws and tick
            // records the step as failed.
            return ((DragonReworkHolder) d).mysticalterrain$rework();
        }

        String dragonState(class_1510 d) {
            // Logged at each dragon milestone and failure, so a failure message shows what the
            // fight was doing.
            return String.format(Locale.ROOT, "state %d, fight phase %d, vanilla %s, hp %.0f/%.0f",
                    rework(d).stateForTest(), rework(d).fightPhase(),
                    d.method_6831().method_6864().method_6849(), d.method_6032(), d.method_6063());
        }

        int planDragon() {
            // The End's level can be null on servers without that dimension, in which case the
            // whole dragon part is skipped with a note.
            class_3218 e = server.method_3847(class_1937.field_25181);
            if (e == null) {
                note("dragon skipped: this server has no End");
                return 0;
            }
            end = e;
            List<Step> plan = new ArrayList<>();
            plan.add(step("dragon: load the island", () -> {
                // Forces the 5 by 5 chunks around the End origin; only the ones newly forced go
                // into endForced.
                endChunks = force(e, 0, 0, 2, endForced);
                return 1;
            }));
            plan.add(waitFor("dragon: island chunks", 2400, 300_000, () -> loaded(e, endChunks) ? 1 : AGAIN));
            plan.add(step("dragon: into the End", () -> {
                int y = e.method_8624(class_2902.class_2903.field_13197, 0, 24);
                // A surface at or just above the bottom means there is only void there, so a fixed
                // height is used.
                if (y <= e.method_31607() + 1) y = 70;
                FakePlayer fake = FakePlayer.get(e, new GameProfile(UUID.randomUUID(), "SelfTestEnd"));
                fake.method_5808(0.5, y, 24.5, 180, 0);
                fake.method_6033(fake.method_6063());
                e.method_18213(fake);
                endDummy = fake;
                return 20;
            }));
            // Waits up to 2,400 polls and 180 seconds for four pedestals; it ends at once if a
            // dragon is already up or there is no fight object.
            plan.add(waitFor("dragon: pedestals", 2400, 180_000, () -> {
                if (dragon() != null) return 5;
                class_2881 fight = e.method_29198();
                if (fight == null) return 5;
                return DragonRitual.pedestals(e, fight).size() >= 4 ? 5 : AGAIN;
            }));
            // Through the real ritual when there are four pedestals,
            // otherwise a plain summon.
            plan.add(step("dragon: ritual", () -> {
                // An existing dragon is tested as it is, and no ritual is run.
                if (dragon() != null) {
                    note("dragon: one was already up; testing it");
                    return 5;
                }
                class_2881 fight = e.method_29198();
                List<class_2338> pedestals = fight == null ? List.of() : DragonRitual.pedestals(e, fight);
                if (fight != null && pedestals.size() >= 4 && endDummy != null) {
                    for (class_2338 pos : pedestals)
                        e.method_8652(pos, e.method_8320(pos).method_11657(VoidPedestalBlock.EYE, true), 3);
                    DragonRitual.onEyePlaced(e, endDummy);
                    return 20;
                }
                note("dragon: no ritual (" + pedestals.size() + "/4 pedestals"
                        + (fight == null ? ", no dragon fight" : "") + "); /summon instead");
                // The fallback summons the dragon at 0, 90, 0 with a command, outside the ritual.
                command("execute in minecraft:the_end run summon minecraft:ender_dragon 0 90 0");
                return 20;
            }));
            plan.add(waitFor("dragon: rises", 1200, 60_000, () -> {
                class_1510 d = dragon();
                // Passes once a dragon exists and its rework no longer reports summoning, then
                // waits 40 ticks.
                if (d != null && !rework(d).summoning()) {
                    pass("dragon summoned (" + dragonState(d) + ")");
                    return 40;
                }
                return AGAIN;
            }));
            // Four fight phases, 0 to 3; the moves tested in each come from DragonMove entries
            // that are pickable and available there.
            for (int p = 0; p < 4; p++) {
                int phase = p;
                if (phase == 1) {
                    // Queued only before phase 1, so the crystals are killed once, before the
                    // first transition.
                    plan.add(step("dragon: the crystals fall", () -> {
                        command("execute in minecraft:the_end run kill @e[type=minecraft:end_crystal]");
                        return 5;
                    }));
                }
                // Logged one-based: fightPhase 1 appears as "phase 2".
                if (phase > 0) plan.add(waitFor("dragon: phase " + (phase + 1), 1200, 0, new PushBody(phase)));
                for (DragonMove m : DragonMove.values())
                    if (m.pickable() && m.available(phase))
                        plan.add(step("dragon p" + phase + " " + m.anim, new DragonCastBody(m)));
            }
            // Up to 1,600 polls for the dragon to die and be removed.
            plan.add(waitFor("dragon: death", 1600, 0, new DeathBody()));
            plan.add(step("dragon: tidy", () -> {
                if (endDummy != null) {
                    e.method_18770(endDummy, class_1297.class_5529.field_26999);
                    endDummy = null;
                }
                return 5;
            }));
            insert(plan);
            return 0;
        }

        /** Wait for the dragon to reach {@code phase}, damaging it from
         *  phase 2 on; passes once it has stayed there 80 ticks. */
        final class PushBody implements Body {
            private final int phase;
            private int t;
            /**
             * The poll on which the dragon first reached the phase, or -1 while it has not.
             */
            private int since = -1;

            PushBody(int phase) {
                this.phase = phase;
            }

            @Override
            public int run() {
                class_1510 d = dragon();
                // A missing or dead dragon fails this wait at once, not after its 1,200-poll
                // budget.
                if (d == null || d.method_29504()) {
                    fail(label, "no living dragon", null);
                    return 0;
                }
                t++;
                if (rework(d).fightPhase() >= phase) {
                    if (since < 0) {
                        since = t;
                        MysticalTerrain.LOGGER.info("SELFTEST: dragon entered phase {} ({})",
                                phase + 1, dragonState(d));
                    }
                    // It must hold the phase for 80 polls, so a transition that drops back is
                    // noticed before the moves run.
                    if (t - since < 80) return AGAIN;
                    pass(label + " transition");
                    return 10;
                }
                // From phase 2 on, every 30th poll, starting with the first, deals 8% of maximum
                // health as explosion damage: for a maximum of 200, that is 16. For phase 1
                // nothing is dealt here.
                if (phase >= 2 && t % 30 == 1)
                    command("execute in minecraft:the_end run damage @e[type=minecraft:ender_dragon,limit=1] "
                            + Math.round(d.method_6063() * 0.08f) + " minecraft:explosion");
                return AGAIN;
            }
        }

        /** Force one dragon move and wait for its state to end. */
        final class DragonCastBody implements Body {
            private final DragonMove move;
            /**
             * stage 0 forces the move, 2 waits while the dragon positions itself, and 1 waits for
             * the move's state to end; tries and cool pace the retries.
             */
            private int stage, tries, cool, t, failuresBefore;

            DragonCastBody(DragonMove move) {
                this.move = move;
            }

            @Override
            public int run() {
                class_1510 d = dragon();
                if (d == null || d.method_29504() || end == null) {
                    fail(label, "no living dragon", null);
                    return 0;
                }
                DragonRework r = rework(d);
                if (stage == 0) {
                    // Forty polls pass between attempts, so a refused move is tried at most four
                    // times.
                    if (cool > 0) {
                        cool--;
                        return AGAIN;
                    }
                    failuresBefore = failures.size();
                    MysticalTerrain.LOGGER.info("SELFTEST: dragon forceMove {} ({})", move.anim, dragonState(d));
                    r.forceMove(end, move.anim);
                    // Reaching the move's own state at once skips the positioning stage.
                    if (r.stateForTest() == move.state) {
                        stage = 1;
                        return AGAIN;
                    }
                    // A move that first has the dragon fly into place is waited for in stage 2
                    // rather than retried.
                    if (positioning(r.stateForTest())) {
                        stage = 2;
                        return AGAIN;
                    }
                    if (++tries >= 4) {
                        fail(label, "forceMove did not start it (" + dragonState(d) + ")", null);
                        // The failure is recorded and the plan moves on after 10 ticks.
                        return 10;
                    }
                    cool = 40;
                    return AGAIN;
                }
                if (stage == 2) {
                    int s = r.stateForTest();
                    if (s == move.state) {
                        stage = 1;
                        t = 0;
                        return AGAIN;
                    }
                    // Up to 400 polls while the dragon is still positioning; leaving those states
                    // for any other state also fails.
                    if (++t <= 400 && positioning(s)) return AGAIN;
                    fail(label, "flew into position but never started it (" + dragonState(d) + ")", null);
                    return 10;
                }
                // Stage 1 is reached only with t at 0, so t counts polls spent in the move's
                // state.
                t++;
                if (r.stateForTest() == move.state) {
                    // A move gets 240 polls past its length before it counts as stuck.
                    if (t > move.length + 240) {
                        fail(label, "still in its state after " + t + " ticks (" + dragonState(d) + ")", null);
                        return 10;
                    }
                    return AGAIN;
                }
                // Passes only if no failure, from this step or reported through other code, was
                // added since the move was forced.
                if (failures.size() == failuresBefore) pass(label);
                return 10;
            }

            /** States the dragon passes through while flying into place for
             *  a move. */
            private boolean positioning(int state) {
                // SHATTERDIVE counts DIVE as part of its approach, while for other moves a dive is
                // not treated as positioning.
                return state == DragonRework.APPROACH || state == DragonRework.RELOCATE || move == DragonMove.SHATTERDIVE && state == DragonRework.DIVE;
            }
        }

        /** Damage the dragon until it dies, then wait for it to be
         *  removed. */
        final class DeathBody implements Body {
            private int t;
            /**
             * The dead dragon being watched; once set, only its removal is awaited.
             */
            private @Nullable class_1510 dying;

            @Override
            public int run() {
                t++;
                if (dying == null) {
                    // Uses dragon(), which keeps a dead dragon cached until it is removed, so its
                    // death can be seen here.
                    class_1510 d = dragon();
                    if (d == null) {
                        fail(label, "no dragon to kill", null);
                        return 0;
                    }
                    if (d.method_29504()) {
                        dying = d;
                        MysticalTerrain.LOGGER.info("SELFTEST: the dragon falls ({})", dragonState(d));
                        return AGAIN;
                    }
                    // Every 25th poll, starting with the first, deals 25% of maximum health: for a
                    // maximum of 200, that is 50.
                    if (t % 25 == 1)
                        command("execute in minecraft:the_end run damage @e[type=minecraft:ender_dragon,limit=1] "
                                + Math.round(d.method_6063() * 0.25f) + " minecraft:explosion");
                    return AGAIN;
                }
                // A dead dragon stays until it is removed; only its removal counts as the death
                // being complete.
                if (!dying.method_31481()) return AGAIN;
                pass("dragon death");
                return 20;
            }
        }
    }
}
