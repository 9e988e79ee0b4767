package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.Fixture;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenal;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1588;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_5134;
import net.minecraft.server.Main;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Each arsenal as a player uses it: every weapon's primary (a click), alternate (sneak + click) and full charge
 * (held, then released) through the player's item-use path, then the set's active through the V key's payload --
 * each starts its cooldown and hits or affects one of the mobs placed in front.
 */
class ArsenalGearTest {
    private Main host;
    private class_3222 player;

    /** A fresh server per arsenal: stopping the last one clears the gear's lingering effects and state. */
    @BeforeEach
    void boot() {
        host = Fixture.boot();
        player = host.player;
        host.tick(1);
    }

    static Stream<String> bosses() {
        return Arsenals.all().stream().map(Arsenal::boss);
    }

    @ParameterizedTest
    @MethodSource("bosses")
    void weaponsAndSetActiveHitAMobInFront(String boss) {
        Arsenal arsenal = Arsenals.of(boss);
        GearState state = GearState.of(player);
        // Every use gets its own spot, so effects left by one use can't count as a hit by the
        // next.
        int spot = 0;
        for (WeaponKit kit : arsenal.weaponKits()) {
            class_1799 stack = new class_1799(MysticGear.WEAPONS.get(kit.id()));
            for (GearUse.Slot slot : new GearUse.Slot[]{GearUse.Slot.PRIMARY, GearUse.Slot.ALTERNATE, GearUse.Slot.CHARGED}) {
                List<Mob> mobs = stage(spot++);
                player.method_6122(class_1268.field_5808, stack);
                // Sneaking while using selects the alternate. Sneaking is cleared right after so
                // the next use is not sneaking.
                player.method_5660(slot == GearUse.Slot.ALTERNATE);
                player.field_13974.method_14256(player, player.method_51469(), stack, class_1268.field_5808);
                player.method_5660(false);
                if (slot != GearUse.Slot.ALTERNATE) {
                    // The alternate fires on use. Primary is released after 1 tick; charged is
                    // held maxTicks + 1 ticks so it reaches full charge before release.
                    host.tick(slot == GearUse.Slot.PRIMARY ? 1 : kit.charge().maxTicks() + 1);
                    if (slot == GearUse.Slot.CHARGED) assertEquals(kit.charge().levels(), state.chargeLevel(), kit.id());
                    player.method_6075();
                }
                String what = kit.id() + " " + slot;
                // This is checked before any further tick, so the remaining time equals the full
                // cooldown.
                assertEquals(kit.active(slot).cooldown(), state.remaining(kit.key(slot)), what + " cooldown");
                Fixture.tickUntil(host, 100, what + " hits a mob", () -> mobs.stream().anyMatch(Mob::affected));
                // Cooldowns are cleared so the next slot, and the next weapon, can fire at once.
                state.clearCooldowns();
            }
            // The three uses cost three durability in total.
            assertEquals(3, stack.method_7919(), kit.id() + " durability");
        }

        List<Mob> mobs = stage(spot);
        for (MysticArmor piece : MysticGear.ARMOR.get(boss)) player.method_5673(piece.slot(), new class_1799(piece));
        host.tick(1);
        // The payload is the one the V key sends. The set cooldown must start on receipt.
        ClientPlayNetworking.send(SetAbilityPayload.INSTANCE);
        assertEquals(arsenal.armorKit().active().cooldown(), state.remaining("set." + boss), "set cooldown");
        Fixture.tickUntil(host, 100, boss + " set active hits a mob", () -> mobs.stream().anyMatch(Mob::affected));
    }

    /** The player at a fresh spot (one per use, 40 blocks from the others' lingering effects), aiming at the ground
     *  seven blocks ahead, with three sturdy mobs in the line of fire at 2, 6 and 11 blocks. */
    private List<Mob> stage(int spot) {
        // Spots form rows of five, 40 blocks apart in x and 80 apart in z. For example, spot 7 is
        // at x 0.5, z 20.5.
        double x = -79.5 + 40 * (spot % 5), z = -59.5 + 80 * (spot / 5);
        // Full health, no motion and no fall distance, so one use can't leave the player hurt or
        // moving for the next.
        player.method_6021();
        player.method_6012();
        player.method_6033(player.method_6063());
        player.method_18800(0, 0, 0);
        player.field_6017 = 0;
        // A pitch of 13° from about 1.62 blocks of eye height meets the ground roughly 7 blocks
        // ahead (1.62 / tan 13° ≈ 7).
        player.method_5808(x, 64, z, 0, 13);
        List<Mob> mobs = new ArrayList<>();
        for (double ahead : new double[]{2, 6, 11}) {
            class_1588 mob = class_1299.field_6071.method_5883(player.method_51469(), class_3730.field_16462);
            // 500 health lets the mobs survive several hits. affected() compares health against
            // that same 500.
            mob.method_5996(class_5134.field_23716).method_6192(500);
            mob.method_6033(500);
            // Facing yaw 180, each mob stands 2, 6 or 11 blocks ahead of the player along +z.
            mob.method_5808(x, 64, z + ahead, 180, 0);
            player.method_51469().method_8649(mob);
            mobs.add(new Mob(mob, mob.method_73189()));
        }
        return mobs;
    }

    /** A mob and where it was placed. */
    private record Mob(class_1588 entity, class_243 placed) {
        /** Hurt, under an effect, or moved. */
        boolean affected() {
            return entity.method_6032() < 500 || !entity.method_6026().isEmpty()
                    || entity.method_73189().method_1025(placed) > 0.25;
        }
    }
}
