// Stand-in for Minecraft's server/world/ServerWorld (class_3218): a World on a server with its players, chunk
// manager (forced chunks), world border and, in the End, the dragon fight (made at the origin). tick() advances time, ticks the
// dragon fight, each entity and each block entity ticker, then drops removed entities and those that moved to
// another world. Particles are only recorded; the count returned is of players within 32 blocks (512 forced).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;
import org.jspecify.annotations.Nullable;

public class class_3218 extends class_1937 implements class_5281 {
    private final MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();
    private final class_3215 chunkManager = new class_3215();
    private final class_2784 worldBorder = new class_2784(class_2784.class_5200.DEFAULT);
    private final @Nullable class_2881 enderDragonFight;

    public class_3218(MinecraftServer server, class_5321<class_1937> key) {
        super(key, false);
        this.server = server;
        this.enderDragonFight = key == class_1937.field_25181 ? new class_2881(this, new class_2338(0, 0, 0)) : null;
    }

    @Override
    public MinecraftServer method_8503() { return server; } // getServer
    public class_3215 method_14178() { return chunkManager; } // getChunkManager
    public class_1928 method_64395() { return server.method_3767(); } // getGameRules
    public class_2784 method_8621() { return worldBorder; } // getWorldBorder
    public @Nullable class_2881 method_29198() { return enderDragonFight; } // getEnderDragonFight

    public boolean method_37116(long chunkPos) { // isChunkLoaded
        return chunkManager.method_12123((int) chunkPos, (int) (chunkPos >>> 32));
    }

    public void method_29199(long timeOfDay) { this.timeOfDay = timeOfDay; } // setTimeOfDay

    public void method_18765(BooleanSupplier shouldKeepTicking) { // tick
        time++;
        // Time of day advances on every tick here; the game advances it only while the
        // daylight-cycle game rule is on.
        timeOfDay++;
        if (enderDragonFight != null) enderDragonFight.method_12538();
        for (class_1297 e : new ArrayList<>(entities)) {
            if (!e.method_31481() && e.method_73183() == this) e.method_5773();
        }
        entities.removeIf(e -> e.method_31481() || e.method_73183() != this);
        players.removeIf(p -> p.method_31481() || p.method_73183() != this);
        for (class_2586 be : new ArrayList<>(blockEntities.values())) tickBlockEntity(be);
    }

    private <T extends class_2586> void tickBlockEntity(T be) {
        if (be.method_11015() || !(be.method_11010().method_26204() instanceof class_2343 provider)) return;
        @SuppressWarnings("unchecked")
        class_2591<T> type = (class_2591<T>) be.method_11017();
        class_5558<T> ticker = provider.method_31645(this, be.method_11010(), type);
        if (ticker != null) ticker.tick(this, be.method_11016(), be.method_11010(), be);
    }

    // -- players and entities --------------------------------------------------------------------

    @Override
    public boolean method_8649(class_1297 entity) { // spawnEntity
        if (!super.method_8649(entity)) return false;
        if (entity instanceof class_3222 player && !players.contains(player)) players.add(player);
        return true;
    }

    public void method_18213(class_3222 player) { method_8649(player); } // onPlayerConnected

    public void method_18770(class_3222 player, class_1297.class_5529 reason) { // removePlayer
        player.method_5650(reason);
        players.remove(player);
        entities.remove(player);
    }

    @Override
    public List<class_3222> method_18456() { // getPlayers
        List<class_3222> out = new ArrayList<>();
        for (class_3222 p : players) if (!p.method_31481()) out.add(p);
        return out;
    }

    public List<class_3222> method_18766(Predicate<? super class_3222> predicate) { // getPlayers
        List<class_3222> out = new ArrayList<>();
        for (class_3222 p : method_18456()) if (predicate.test(p)) out.add(p);
        return out;
    }

    public List<? extends class_1510> method_18776() { // getAliveEnderDragons
        List<class_1510> out = new ArrayList<>();
        for (class_1297 e : entities) if (e instanceof class_1510 d && d.method_5805()) out.add(d);
        return out;
    }

    public @Nullable class_1297 method_66347(@Nullable UUID uuid) { // ? getEntity
        if (uuid == null) return null;
        for (class_1297 e : entities) if (!e.method_31481() && uuid.equals(e.method_5667())) return e;
        return null;
    }

    // -- particles -------------------------------------------------------------------------------

    public <T extends class_2394> int method_14199(T effect, boolean force, boolean important, double x, double y, double z,
            int count, double dx, double dy, double dz, double speed) { // spawnParticles
        record("particles " + particleId(effect) + " x" + count + " at " + x + " " + y + " " + z);
        double range = force ? 512 : 32;
        int sent = 0;
        for (class_3222 p : method_18456()) {
            double ox = p.method_23317() - x, oy = p.method_23318() - y, oz = p.method_23321() - z;
            if (ox * ox + oy * oy + oz * oz < range * range) sent++;
        }
        return sent;
    }

    public <T extends class_2394> int method_65096(T effect, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) { // ? spawnParticles
        return method_14199(effect, false, false, x, y, z, count, dx, dy, dz, speed);
    }
}
