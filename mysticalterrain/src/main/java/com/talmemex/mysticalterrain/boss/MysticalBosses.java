/*
 * Creates the boss items, the ritual blocks, their block items and the altar block-entity type
 * while this class is initialized, collecting each item into a list that backs one creative tab.
 * Static fields and static blocks run in source order, so sounds are created first, then items,
 * then ritual furniture, then essences, and the tab lists entries in that same order. register()
 * then starts the other boss subsystems, registers the tab, and hooks the dragon ritual into each
 * End world tick. The item() and block() helpers are what add entries to the tab.
 */
package com.talmemex.mysticalterrain.boss;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.dragon.DragonRitual;
import com.talmemex.mysticalterrain.boss.dragon.VoidPedestalBlock;
import com.talmemex.mysticalterrain.boss.ritual.FrostBellBlock;
import com.talmemex.mysticalterrain.boss.ritual.GloomBrazierBlock;
import com.talmemex.mysticalterrain.boss.ritual.Ritual;
import com.talmemex.mysticalterrain.boss.ritual.RitualAltarBlock;
import com.talmemex.mysticalterrain.boss.ritual.RitualAltarBlockEntity;
import com.talmemex.mysticalterrain.boss.ritual.RunePillarBlock;
import com.talmemex.mysticalterrain.boss.vfx.VfxParticles;
import com.talmemex.mysticalterrain.gear.MysticGear;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1814;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2498;
import net.minecraft.class_2561;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_3619;
import net.minecraft.class_3620;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Boss items, blocks and block entities, registered under their own creative tab.
 */
public final class MysticalBosses {

    /**
     * Filled by item(), block() and addToTab() in call order. The tab reads it only when its
     * entries are built, so items added later through addToTab still appear.
     */
    private static final List<class_1792> TAB = new ArrayList<>();

    // shared boss sounds
    public static final class_3414 DRAGON_ROAR = sound("boss.ender_dragon.roar");
    /**
     * These register directly under the given path rather than looking it up first, unlike
     * BossSounds.sound.
     */
    public static final class_3414 DRAGON_SLAM = sound("boss.ender_dragon.slam");
    public static final class_3414 DRAGON_CHANNEL = sound("boss.ender_dragon.channel");
    public static final class_3414 DRAGON_SUMMON = sound("boss.ender_dragon.summon");
    public static final class_3414 RITUAL_ACTIVATE = sound("boss.ritual.activate");

    /**
     * Stacks to 16, unlike the single-stack ritual items below.
     */
    public static final class_1792 EYE_OF_THE_VOID = item("eye_of_the_void", class_1792::new,
            new class_1792.class_1793().method_7894(class_1814.field_8904).method_7889(16));
    /**
     * A hardness of -1 makes the pedestal unbreakable, and the resistance value is the same one
     * fixture() uses. It gives off light 10 while EYE is set and 3 otherwise.
     */
    public static final class_2248 VOID_PEDESTAL = block("void_pedestal", VoidPedestalBlock::new,
            class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_16009)
                    .method_9629(-1.0F, 3_600_000.0F)
                    .method_42327()
                    .method_9626(class_2498.field_11544)
                    .method_50012(class_3619.field_15972)
                    .method_9631(state -> state.method_11654(VoidPedestalBlock.EYE) ? 10 : 3));

    public static final class_1792 CINDER_HEART = item("cinder_heart", class_1792::new,
            new class_1792.class_1793().method_7894(class_1814.field_8903).method_24359());
    public static final class_1792 PRIMAL_EGG = item("primal_egg", class_1792::new,
            new class_1792.class_1793().method_7894(class_1814.field_8903).method_7889(1));
    public static final class_1792 DROWNED_IDOL = item("drowned_idol", class_1792::new,
            new class_1792.class_1793().method_7894(class_1814.field_8903));
    // Four canopic jars
    public static final class_1792[] CANOPIC_JARS = {
            item("jackal_canopic_jar", class_1792::new, new class_1792.class_1793().method_7894(class_1814.field_8903).method_7889(1)),
            item("falcon_canopic_jar", class_1792::new, new class_1792.class_1793().method_7894(class_1814.field_8903).method_7889(1)),
            item("baboon_canopic_jar", class_1792::new, new class_1792.class_1793().method_7894(class_1814.field_8903).method_7889(1)),
            item("human_canopic_jar", class_1792::new, new class_1792.class_1793().method_7894(class_1814.field_8903).method_7889(1))
    };
    public static final class_1792 SPORE_HEART = item("spore_heart", class_1792::new,
            new class_1792.class_1793().method_7894(class_1814.field_8903));
    public static final class_1792 STARLIGHT_VIAL = item("starlight_vial", class_1792::new,
            new class_1792.class_1793().method_7894(class_1814.field_8904).method_7889(16));

    // ritual furniture
    public static final Map<Ritual, class_2248> ALTARS = new EnumMap<>(Ritual.class);
    public static final class_2248 FROST_BELL;
    public static final class_2248 GLOOM_BRAZIER;
    public static final class_2248 RUNE_PILLAR;
    public static final class_2591<RitualAltarBlockEntity> ALTAR_ENTITY;

    static {
        // every ritual gets its own altar
        for (Ritual ritual : Ritual.values()) {
            // EnumMap iterates in Ritual declaration order, so altars are registered and added to
            // the tab in that order. Light grows with the stage; for example, stage 3 gives 4 + 3
            // * 2 = 10.
            ALTARS.put(ritual, block(ritual.id() + "_altar",
                    props -> new RitualAltarBlock(ritual, props),
                    fixture(class_3620.field_16009).method_9631(state -> 4 + state.method_11654(RitualAltarBlock.STAGE) * 2)));
        }
        FROST_BELL = block("frost_bell", FrostBellBlock::new,
                fixture(class_3620.field_16016).method_9626(class_2498.field_11537).method_9631(state -> 6));
        GLOOM_BRAZIER = block("gloom_brazier", GloomBrazierBlock::new,
                fixture(class_3620.field_16014).method_9626(class_2498.field_17734)
                        .method_9631(state -> state.method_11654(GloomBrazierBlock.LIT) ? 12 : 0));
        RUNE_PILLAR = block("rune_pillar", RunePillarBlock::new,
                fixture(class_3620.field_16026).method_9626(class_2498.field_29034)
                        .method_9631(state -> state.method_11654(RunePillarBlock.CHARGED) ? 13 : 3));
        // Must run after the loop, because the type is built from a snapshot of ALTARS.values().
        // One type serves every altar block, and altars put into the map later would not be
        // covered.
        ALTAR_ENTITY = class_2378.method_10230(class_7923.field_41181,
                MysticalTerrain.id("ritual_altar"),
                FabricBlockEntityTypeBuilder.create(RitualAltarBlockEntity::new,
                        ALTARS.values().toArray(class_2248[]::new)).build());
    }

    /**
     * Base settings shared by the ritual furniture: unbreakable, with the same resistance and
     * piston behaviour as the void pedestal. Callers add their own sound group and light level on
     * top.
     */
    private static class_4970.class_2251 fixture(class_3620 color) {
        return class_4970.class_2251.method_9637()
                .method_31710(color)
                .method_9629(-1.0F, 3_600_000.0F)
                .method_42327()
                .method_50012(class_3619.field_15972)
                .method_22488();
    }

    /** Index of this stack in {@link #CANOPIC_JARS}, or {@code -1}. */
    public static int jarIndex(class_1799 stack) {
        // Returns the first jar whose item the stack holds; any other stack, including an empty
        // one, gives -1.
        for (int i = 0; i < CANOPIC_JARS.length; i++) {
            if (stack.method_31574(CANOPIC_JARS[i])) return i;
        }
        return -1;
    }

    // one essence per boss
    public static final Map<String, class_1792> ESSENCES = new LinkedHashMap<>();
    static {
        // LinkedHashMap keeps BOSSES order, giving ids such as "pyraxis_essence". This block runs
        // after the furniture block, so essences come after the furniture in the tab.
        for (String id : BossSounds.BOSSES) {
            ESSENCES.put(id, item(id + "_essence", class_1792::new,
                    new class_1792.class_1793().method_7894(class_1814.field_8904).method_24359()));
        }
    }

    private MysticalBosses() {
    }

    public static void addToTab(class_1792 item) {
        TAB.add(item);
    }

    /**
     * Calling this first initializes the class, so every static registration above has already
     * run. BossSounds.register runs before the later subsystems, so any that call BossSounds.of
     * during their own registration find the sound sets filled.
     */
    public static void register() {
        VfxParticles.register();
        BossSounds.register();
        BossEntities.register();
        RealmMobs.register();
        MysticGear.register();
        BossCommand.register();

        // The tab uses the Eye of the Void as its icon and lists TAB's items in order.
        class_2378.method_10230(class_7923.field_44687, MysticalTerrain.id("bosses"),
                FabricItemGroup.builder()
                        .method_47321(class_2561.method_43471("itemGroup.mysticalterrain.bosses"))
                        .method_47320(() -> new class_1799(EYE_OF_THE_VOID))
                        .method_47317((params, entries) -> TAB.forEach(entries::method_45421))
                        .method_47324());

        // Ticks the dragon ritual in the End.
        ServerTickEvents.END_WORLD_TICK.register(level -> {
            // Only the End dimension ticks the dragon ritual; every other world is skipped.
            if (level.method_27983() == class_1937.field_25181) DragonRitual.tick(level);
        });
    }

    private static class_3414 sound(String name) {
        class_2960 id = MysticalTerrain.id(name);
        return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
    }

    // -- registration helpers ------

    static <T extends class_1792> T item(String name, Function<class_1792.class_1793, T> factory,
            class_1792.class_1793 properties) {
        // The registry key is set on the properties before the factory builds the item, and the
        // item is then registered under that same key.
        class_5321<class_1792> key = class_5321.method_29179(class_7924.field_41197, MysticalTerrain.id(name));
        T item = class_2378.method_39197(class_7923.field_41178, key, factory.apply(properties.method_63686(key)));
        TAB.add(item);
        return item;
    }

    static <T extends class_2248> T block(String name, Function<class_4970.class_2251, T> factory,
            class_4970.class_2251 properties) {
        // Registers the block, then a block item with the same name. TAB gets the block item, not
        // the block itself.
        class_5321<class_2248> key = class_5321.method_29179(class_7924.field_41254, MysticalTerrain.id(name));
        T block = class_2378.method_39197(class_7923.field_41175, key, factory.apply(properties.method_63500(key)));
        class_5321<class_1792> itemKey = class_5321.method_29179(class_7924.field_41197, MysticalTerrain.id(name));
        TAB.add(class_2378.method_39197(class_7923.field_41178, itemKey,
                new class_1747(block, new class_1792.class_1793().method_63686(itemKey).method_63685())));
        return block;
    }
}
