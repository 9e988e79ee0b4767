/*
 * Altar block bound to one Ritual, which its codec stores as the ritual's lower-case id. It
 * creates a RitualAltarBlockEntity for its position and gives it a ticker on the server only. On
 * use, offering() decides whether the held stack fits the ritual, and only then does
 * RitualAltarBlockEntity.offer judge it. One item is spent when the offering is accepted, and the
 * returned message is shown when it is refused.
 */
package com.talmemex.mysticalterrain.boss.ritual;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.talmemex.mysticalterrain.boss.MysticalBosses;

import java.util.Locale;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2758;
import net.minecraft.class_3218;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jspecify.annotations.Nullable;

/**
 * The altar of one ritual. It holds a {@link RitualAltarBlockEntity}, which does the work; using
 * the ritual's offering on it hands the stack to the altar, and a refusal is told to the player.
 * {@link #STAGE} shows the ritual's progress (0 idle .. 6 summoning).
 */
public class RitualAltarBlock extends class_2237 {

    /**
     * The ritual round-trips as its id: "hrimthane" decodes through toUpperCase and valueOf to
     * HRIMTHANE, and a name with no matching constant makes valueOf throw.
     */
    public static final MapCodec<RitualAltarBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.xmap(id -> Ritual.valueOf(id.toUpperCase(Locale.ROOT)), Ritual::id)
                    .fieldOf("ritual").forGetter(RitualAltarBlock::ritual),
            method_54096()
    ).apply(instance, RitualAltarBlock::new));
    public static final class_2758 STAGE = class_2758.method_11867("stage", 0, 6);

    private final Ritual ritual;

    public RitualAltarBlock(Ritual ritual, class_4970.class_2251 properties) {
        super(properties);
        this.ritual = ritual;
        method_9590(field_10647.method_11664().method_11657(STAGE, 0));
    }

    public Ritual ritual() {
        return ritual;
    }

    @Override
    protected MapCodec<? extends class_2237> method_53969() {
        return CODEC;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(STAGE);
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new RitualAltarBlockEntity(pos, state);
    }

    @Override
    public <T extends class_2586> @Nullable class_5558<T> method_31645(class_1937 level, class_2680 state,
                                                                      class_2591<T> type) {
        // Clients get no ticker, so serverTick runs only on the server, and method_31618 yields a
        // ticker only when the requested type is ALTAR_ENTITY.
        return level.method_8608() ? null : method_31618(type, MysticalBosses.ALTAR_ENTITY, RitualAltarBlockEntity::serverTick);
    }

    /** Whether the stack is what this altar's ritual takes as an offering. */
    private boolean offering(class_1799 stack) {
        // Lirael and Astrael share the starlight vial, and Sekhmar accepts any stack whose
        // jarIndex is 0 or more. Pyraxis, Hrimthane, Hollow Warden, Bogrot and Archon match
        // nothing here, so their altars never take an item through this method.
        return switch (ritual) {
            case LIRAEL, ASTRAEL -> stack.method_31574(MysticalBosses.STARLIGHT_VIAL);
            case GROTHMAW -> stack.method_31574(MysticalBosses.PRIMAL_EGG);
            case MYCELORD -> stack.method_31574(MysticalBosses.SPORE_HEART);
            case SEKHMAR -> MysticalBosses.jarIndex(stack) >= 0;
            default -> false;
        };
    }

    @Override
    protected class_1269 method_55765(class_1799 stack, class_2680 state, class_1937 level, class_2338 pos,
                                      class_1657 player, class_1268 hand, class_3965 hit) {
        if (!offering(stack)) {
            return class_1269.field_52423;
        }
        if (level instanceof class_3218 server && level.method_8321(pos) instanceof RitualAltarBlockEntity altar) {
            class_2561 refused = altar.offer(server, player, stack, MysticalBosses.jarIndex(stack));
            // A null result means the offering was accepted; any other text is the refusal, shown
            // above the hotbar and returned as a failure with the stack untouched.
            if (refused != null) {
                player.method_7353(refused, true);
                return class_1269.field_5814;
            }
            stack.method_57008(1, player);
        }
        // Clients, and a server position whose block entity is not an altar, also reach here and
        // report success without spending anything.
        return class_1269.field_5812;
    }
}
