// Stand-in for Minecraft's world/World (class_1937): a block map (absent = air) with block entities, an entity list,
// time of day and a random. Plain: no chunks, lighting, weather or block updates; the sky is visible where
// no block is above; particles, sounds, world events and entity statuses are only recorded (see recorded()).
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;
import org.jspecify.annotations.Nullable;

public abstract class class_1937 implements class_4538 {
    public static final class_5321<class_1937> field_25179 = dimension("overworld"); // OVERWORLD
    public static final class_5321<class_1937> field_25181 = dimension("the_end"); // END

    /** The registries every world shares: those SimpleRegistry lists (static and dynamic alike). */
    private static final class_5455 REGISTRIES = new class_5455() {};
    private final class_5321<class_1937> registryKey;
    private final boolean isClient;
    private final class_5819 random = class_5819.method_43047();
    private final Map<Long, class_2680> blocks = new HashMap<>();
    final Map<Long, class_2586> blockEntities = new HashMap<>();
    final List<class_1297> entities = new ArrayList<>();
    private final Deque<String> recorded = new ArrayDeque<>();
    private class_8109 damageSources;
    long time;
    long timeOfDay;

    protected class_1937(class_5321<class_1937> registryKey, boolean isClient) {
        this.registryKey = registryKey;
        this.isClient = isClient;
    }

    private static class_5321<class_1937> dimension(String id) {
        return class_5321.method_29179(class_5321.method_29180(class_2960.method_60656("dimension")), class_2960.method_60656(id));
    }

    public class_5321<class_1937> method_27983() { return registryKey; } // getRegistryKey
    public class_5455 method_30349() { return REGISTRIES; } // getRegistryManager
    @Override
    public boolean method_8608() { return isClient; } // isClient
    public class_5819 method_8409() { return random; } // getRandom
    public @Nullable MinecraftServer method_8503() { return null; } // getServer
    public long method_75260() { return time; } // ? getTime
    public long method_8532() { return timeOfDay; } // getTimeOfDay

    public class_8109 method_48963() { // getDamageSources
        if (damageSources == null) damageSources = new class_8109();
        return damageSources;
    }

    /**
     * Works out darkness from time of day alone on each call, so rain never counts and only the
     * End is exempt; the game keeps an ambient darkness that rain and thunder raise, and it also
     * exempts the Nether.
     */
    public boolean method_23886() { // isNight: the game's ambient darkness >= 4 (the End has no day cycle)
        double d = timeOfDay / 24000.0 - 0.25;
        d -= Math.floor(d);
        float skyAngle = (float) (d * 2.0 + (0.5 - Math.cos(d * Math.PI) / 2.0)) / 3.0f;
        double light = 0.5 + 2.0 * Math.max(-0.25, Math.min(0.25, (float) Math.cos(skyAngle * (float) (Math.PI * 2))));
        return registryKey != field_25181 && (int) ((1.0 - light) * 11.0) >= 4;
    }

    // -- height and blocks -----------------------------------------------------------------------

    @Override
    public int method_31607() { return registryKey == field_25181 ? 0 : -64; } // getBottomY
    @Override
    public int method_31600() { return registryKey == field_25181 ? 255 : 319; } // getTopYInclusive

    /**
     * Always true here, for any position; the game answers false where the chunk is not loaded.
     */
    public boolean method_8477(class_2338 pos) { return true; } // isPosLoaded: the whole plain world is in memory

    @Override
    public class_2680 method_8320(class_2338 pos) { // getBlockState
        // Positions above or below the height range read as plain air here, where the game gives
        // void air.
        class_2680 state = blocks.get(pos.method_10063());
        return state != null ? state : class_2246.field_10124.method_9564();
    }

    @Override
    public @Nullable class_2586 method_8321(class_2338 pos) { return blockEntities.get(pos.method_10063()); } // getBlockEntity

    public boolean method_8501(class_2338 pos, class_2680 state) { return method_8652(pos, state, 3); } // setBlockState

    /** Sets the state; a new block with a block entity gets a fresh one. Returns false when nothing changed. */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) { // setBlockState
        // The flags are ignored: no neighbor updates, shape updates, drops or client sync happen
        // here, whereas the game picks these by the flag bits.
        if (method_31606(pos)) return false;
        long key = pos.method_10063();
        class_2680 old = method_8320(pos);
        if (old == state) return false;
        if (state.method_26215()) blocks.remove(key);
        else blocks.put(key, state);
        class_2586 be = blockEntities.get(key);
        if (be != null && !old.method_27852(state.method_26204())) {
            be.method_11012();
            blockEntities.remove(key);
            be = null;
        }
        if (be != null) {
            be.method_31664(state);
        } else if (state.method_26204() instanceof class_2343 provider) {
            class_2586 created = provider.method_10123(pos.method_10062(), state);
            if (created != null) {
                created.method_31662(this);
                blockEntities.put(key, created);
            }
        }
        return true;
    }

    public boolean method_8311(class_2338 pos) { // isSkyVisible
        // Any non-air block above hides the sky here, even glass; the game asks the sky light
        // level instead.
        for (int y = pos.method_10264() + 1; y <= method_31600(); y++) {
            if (!method_8320(new class_2338(pos.method_10263(), y, pos.method_10260())).method_26215()) return false;
        }
        return true;
    }

    public boolean method_8520(class_2338 pos) { return false; } // hasRain: it never rains here

    public boolean method_8628(class_2680 state, class_2338 pos, class_3726 context) { // canPlace: no entity in the way
        if (state.method_26220(this, pos).method_1110()) return true;
        // Tests the whole block cell rather than the state's own collision shape, and ignores the
        // shape context; any live entity counts, where the game skips entities that do not block
        // placement.
        class_238 cell = new class_238(pos.method_10263(), pos.method_10264(), pos.method_10260(),
                pos.method_10263() + 1, pos.method_10264() + 1, pos.method_10260() + 1);
        for (class_1297 e : entities) {
            if (!e.method_31481() && e.method_5829().method_994(cell)) return false;
        }
        return true;
    }

    // -- entities --------------------------------------------------------------------------------

    public boolean method_8649(class_1297 entity) { // spawnEntity
        if (entity.method_31481() || entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    public List<? extends class_1657> method_18456() { // getPlayers
        List<class_1657> players = new ArrayList<>();
        for (class_1297 e : entities) if (e instanceof class_1657 p && !p.method_31481()) players.add(p);
        return players;
    }

    public @Nullable class_1657 method_18470(UUID uuid) { // getPlayerByUuid
        for (class_1657 p : method_18456()) if (p.method_5667().equals(uuid)) return p;
        return null;
    }

    public @Nullable class_1657 method_8604(double x, double y, double z, double maxDistance,
            @Nullable Predicate<class_1297> predicate) { // getClosestPlayer
        class_1657 best = null;
        double bestSq = -1;
        for (class_1657 p : method_18456()) {
            if (predicate != null && !predicate.test(p)) continue;
            double dx = p.method_23317() - x, dy = p.method_23318() - y, dz = p.method_23321() - z;
            double d = dx * dx + dy * dy + dz * dz;
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && (best == null || d < bestSq)) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    public @Nullable class_1657 method_18460(class_1297 entity, double maxDistance) { // getClosestPlayer (no spectators)
        return method_8604(entity.method_23317(), entity.method_23318(), entity.method_23321(), maxDistance,
                e -> !e.method_7325());
    }

    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) { // getEntitiesByClass
        List<T> out = new ArrayList<>();
        for (class_1297 e : entities) {
            if (type.isInstance(e) && !e.method_31481() && e.method_5829().method_994(box) && predicate.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    public <T extends class_1297> List<T> method_18023(class_5575<class_1297, T> filter, class_238 box,
            Predicate<? super T> predicate) { // getEntitiesByType
        List<T> out = new ArrayList<>();
        for (class_1297 e : entities) {
            T t = filter.method_31796(e);
            if (t != null && !e.method_31481() && e.method_5829().method_994(box) && predicate.test(t)) out.add(t);
        }
        return out;
    }

    public List<class_1297> method_8333(@Nullable class_1297 except, class_238 box, Predicate<? super class_1297> predicate) { // getOtherEntities
        List<class_1297> out = new ArrayList<>();
        for (class_1297 e : entities) {
            if (e != except && !e.method_31481() && e.method_5829().method_994(box) && predicate.test(e)) out.add(e);
        }
        return out;
    }

    public <T extends class_1297> List<T> method_18467(Class<T> type, class_238 box) { // getNonSpectatingEntities
        return method_8390(type, box, e -> !e.method_7325());
    }

    // -- recorded effects ------------------------------------------------------------------------

    /** The latest particles, sounds, world events and entity statuses (the last 1024). */
    public List<String> recorded() { return List.copyOf(recorded); }

    static String particleId(class_2394 effect) {
        return String.valueOf(class_7923.field_41180.method_10221(effect.method_10295()));
    }

    void record(String what) {
        // Only the newest 1024 entries are kept; the game keeps no such log and draws, plays or
        // sends these effects instead.
        if (recorded.size() >= 1024) recorded.removeFirst();
        recorded.addLast(what);
    }

    public void method_8406(class_2394 effect, double x, double y, double z, double vx, double vy, double vz) { // addParticle
        record("particle " + particleId(effect) + " " + x + " " + y + " " + z);
    }

    public void method_43128(@Nullable class_1657 source, double x, double y, double z, class_3414 sound,
            class_3419 category, float volume, float pitch) { // playSound
        record("sound " + sound + " " + category + " " + x + " " + y + " " + z + " " + volume + " " + pitch);
    }

    public void method_8396(@Nullable class_1657 source, class_2338 pos, class_3414 sound, class_3419 category,
            float volume, float pitch) { // playSound
        method_43128(source, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5,
                sound, category, volume, pitch);
    }

    public void method_20290(int eventId, class_2338 pos, int data) { // syncWorldEvent
        record("world event " + eventId + " at " + pos + " data " + data);
    }

    public void method_8421(class_1297 entity, byte status) { // sendEntityStatus
        record("entity status " + status + " for " + entity.method_5628());
    }
}
