// Stand-in for Minecraft's entity/boss/dragon/EnderDragonFight (class_2881): only what the mod uses. Holds the
// dragon's UUID, the killed flags, the exit portal location, the boss bar (shown to the world's players), the
// count of crystals on the spikes and the respawn stage. While players are in the End and no dragon was killed,
// it looks for its dragon (when it has none, or every 1200 ticks) and makes one if none is alive. Plain: the exit
// portal is class_3033's plain one, no gateways or egg are placed, and nothing here starts a respawn (the game's
// respawnDragon is left out; the respawn stages would only wait, see class_2876).
package net.minecraft;

import java.util.List;
import java.util.UUID;

public class class_2881 {
    private final class_3218 world;
    private final class_2338 field_44877; // origin
    private final class_3213 field_13119; // bossBar
    private UUID field_13116; // dragonUuid
    private boolean field_13115; // dragonKilled
    private boolean previouslyKilled;
    private class_2338 field_13117; // exitPortalLocation
    private class_2876 dragonSpawnState;
    private int spawnStateTimer;
    private int crystalCount;
    private int crystalCountTimer;
    private int playerUpdateTimer;
    private int dragonSeenTimer;
    private List<class_1511> respawnCrystals = List.of();

    public class_2881(class_3218 world, class_2338 origin) {
        this.world = world;
        this.field_44877 = origin;
        this.field_13119 = new class_3213(class_2561.method_43471("entity.minecraft.ender_dragon"),
                class_1259.class_1260.field_5788, class_1259.class_1261.field_5795);
        this.field_13119.method_5410(true);
        this.field_13119.method_5411(true);
    }

    public UUID getDragonUuid() { return field_13116; }
    public boolean method_12536() { return previouslyKilled; } // hasPreviouslyKilled
    public int method_12517() { return crystalCount; } // getAliveEndCrystals

    public void method_12538() { // tick
        field_13119.method_14091(!field_13115);
        if (++playerUpdateTimer >= 20) {
            playerUpdateTimer = 0;
            field_13119.method_14094();
            for (Object o : world.method_18456()) {
                if (o instanceof class_3222 player) field_13119.method_14088(player);
            }
        }
        if (dragonSpawnState != null && ++spawnStateTimer >= dragonSpawnState.ticks()) {
            method_12521(dragonSpawnState.next());
        }
        if (!field_13115 && !field_13119.method_14092().isEmpty() && (field_13116 == null || ++dragonSeenTimer >= 1200)) {
            dragonSeenTimer = 0;
            checkDragonSeen();
        }
        if (!field_13115 && ++crystalCountTimer >= 100) {
            crystalCountTimer = 0;
            method_12535();
        }
    }

    private void method_12521(class_2876 state) { // setSpawnState
        spawnStateTimer = 0;
        if (state == class_2876.field_13099) {
            dragonSpawnState = null;
            field_13115 = false;
            for (class_1511 crystal : respawnCrystals) crystal.method_31472();
            respawnCrystals = List.of();
            method_12523();
        } else {
            dragonSpawnState = state;
        }
    }

    /** No dragon of its own: adopts a living one, else makes one. */
    private void checkDragonSeen() {
        List<? extends class_1510> alive = world.method_18776();
        if (alive.isEmpty()) method_12523();
        else field_13116 = alive.get(0).method_5667();
    }

    private class_1510 method_12523() { // createDragon
        class_1510 dragon = new class_1510(class_1299.field_6116, world);
        dragon.setFight(this);
        dragon.setFightOrigin(field_44877);
        dragon.method_6831().method_6863(class_1527.field_7069);
        dragon.method_5808(field_44877.method_10263(), 128 + field_44877.method_10264(), field_44877.method_10260(),
                world.method_8409().method_43057() * 360.0F, 0.0F);
        world.method_8649(dragon);
        field_13116 = dragon.method_5667();
        return dragon;
    }

    private void method_12518(boolean previouslyKilled) { // generateEndPortal
        if (field_13117 == null) {
            field_13117 = world.method_8598(class_2902.class_2903.field_13203, class_3033.method_51862(field_44877)).method_10074();
            while (world.method_8320(field_13117).method_27852(class_2246.field_9987) && field_13117.method_10264() > 63) {
                field_13117 = field_13117.method_10074();
            }
        }
        new class_3033(previouslyKilled).method_13151(new class_5821<>(java.util.Optional.empty(), world, null,
                world.method_8409(), field_13117, class_3111.field_13603));
    }

    public void method_12528(class_1510 dragon) { // dragonKilled
        if (!dragon.method_5667().equals(field_13116)) return;
        field_13119.method_5408(0.0F);
        field_13119.method_14091(false);
        method_12518(true);
        previouslyKilled = true;
        field_13115 = true;
    }

    public void method_12532(class_1510 dragon) { // updateFight
        if (!dragon.method_5667().equals(field_13116)) return;
        field_13119.method_5408(dragon.method_6032() / dragon.method_6063());
        if (dragon.method_16914()) field_13119.method_5413(dragon.method_5476());
    }

    private void method_12535() { // countAliveCrystals
        int count = 0;
        for (class_3310.class_3181 spike : class_3310.method_14506(world)) {
            count += world.method_8390(class_1511.class, spike.method_13968(), e -> true).size();
        }
        crystalCount = count;
    }

    /** A crystal was destroyed: recount, and tell the dragon. */
    public void method_12526(class_1511 crystal, class_1282 source) { // crystalDestroyed
        if (dragonSpawnState != null && respawnCrystals.contains(crystal)) {
            dragonSpawnState = null;
            spawnStateTimer = 0;
            respawnCrystals = List.of();
            return;
        }
        method_12535();
        if (field_13116 != null && world.method_66347(field_13116) instanceof class_1510 dragon) {
            dragon.method_6828(world, crystal, crystal.method_24515(), source);
        }
    }
}
