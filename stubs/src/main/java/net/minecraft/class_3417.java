// Stand-in for Minecraft's sound/SoundEvents (class_3417): only what the mod uses. Ids are the vanilla
// ones as far as the call sites tell; a few are registry entries, as in the game.
package net.minecraft;

/**
 * Holds only a few of the game's sound events, unlike the full vanilla class; each is put into the
 * class_7923.field_41172 registry when this class is first initialised.
 */
public class class_3417 {
    public static final class_3414 field_14991 = register("entity.blaze.ambient");
    public static final class_3414 field_14842 = register("entity.blaze.hurt");
    public static final class_3414 field_14580 = register("entity.blaze.death");
    public static final class_3414 field_14970 = register("entity.blaze.shoot");
    public static final class_3414 field_14639 = register("entity.iron_golem.attack");
    public static final class_3414 field_14959 = register("entity.iron_golem.hurt");
    public static final class_3414 field_15055 = register("entity.iron_golem.death");
    public static final class_3414 field_38366 = register("entity.allay.ambient_with_item");
    public static final class_3414 field_15081 = register("block.glass.break");
    public static final class_3414 field_14937 = register("entity.wolf.ambient");
    public static final class_3414 field_15107 = register("entity.wolf.hurt");
    public static final class_3414 field_15209 = register("entity.wolf.death");
    public static final class_3414 field_14733 = register("entity.wolf.growl");
    public static final class_3414 field_33436 = register("entity.wolf.howl");
    public static final class_3414 field_38365 = register("entity.allay.ambient_without_item");
    public static final class_3414 field_38369 = register("entity.allay.hurt");
    public static final class_3414 field_38367 = register("entity.allay.death");
    public static final class_3414 field_14735 = register("entity.vindicator.ambient");
    public static final class_3414 field_14558 = register("entity.vindicator.hurt");
    public static final class_3414 field_14642 = register("entity.vindicator.death");
    public static final class_3414 field_42597 = register("entity.sniffer.idle");
    public static final class_3414 field_42598 = register("entity.sniffer.hurt");
    public static final class_3414 field_42599 = register("entity.sniffer.death");
    public static final class_3414 field_42602 = register("entity.sniffer.drop_seed");
    public static final class_3414 field_14812 = register("entity.vex.ambient");
    public static final class_3414 field_15072 = register("entity.vex.hurt");
    public static final class_3414 field_14964 = register("entity.vex.death");
    public static final class_3414 field_15030 = register("entity.drowned.ambient");
    public static final class_3414 field_14571 = register("entity.drowned.hurt");
    public static final class_3414 field_15066 = register("entity.drowned.death");
    public static final class_3414 field_14786 = register("entity.spider.ambient");
    public static final class_3414 field_14593 = register("entity.spider.hurt");
    public static final class_3414 field_14673 = register("entity.spider.death");
    public static final class_3414 field_14680 = register("entity.husk.ambient");
    public static final class_3414 field_15196 = register("entity.husk.hurt");
    public static final class_3414 field_14892 = register("entity.husk.death");
    public static final class_3414 field_15148 = register("entity.slime.squish");
    public static final class_3414 field_14620 = register("entity.slime.hurt");
    public static final class_3414 field_14849 = register("entity.slime.death");
    public static final class_3414 field_15045 = register("entity.evoker.ambient");
    public static final class_3414 field_19344 = register("entity.evoker.death");
    public static final class_3414 field_14545 = register("entity.illusioner.cast_spell");
    public static final class_3414 field_14941 = register("entity.illusioner.mirror_move");
    public static final class_3414 field_26980 = register("block.amethyst_block.chime");
    public static final class_3414 field_26982 = register("block.amethyst_block.hit");
    public static final class_3414 field_26979 = register("block.amethyst_block.break");
    public static final class_3414 field_14934 = register("entity.ender_dragon.growl");
    public static final class_3414 field_14550 = register("entity.ender_dragon.flap");
    public static final class_3414 field_15155 = register("entity.ender_dragon.shoot");
    public static final class_3414 field_14879 = register("entity.enderman.teleport");
    public static final class_3414 field_15013 = register("item.firecharge.use");
    public static final class_3414 field_14745 = register("entity.snow_golem.shoot");
    public static final class_3414 field_42556 = register("block.cherry_leaves.break");
    public static final class_3414 field_14822 = register("entity.ravager.roar");
    public static final class_3414 field_14706 = register("entity.player.attack.sweep");
    public static final class_3414 field_28601 = register("block.rooted_dirt.break");
    public static final class_3414 field_14565 = register("entity.generic.drink");
    public static final class_3414 field_14789 = register("entity.llama.spit");
    public static final class_3414 field_15074 = register("block.sand.break");
    public static final class_3414 field_14891 = register("block.beacon.activate");
    public static final class_3414 field_24065 = register("block.soul_sand.break");
    public static final class_3414 field_14858 = register("entity.evoker_fangs.attack");
    public static final class_3414 field_43165 = register("block.sniffer_egg.plop");
    public static final class_3414 field_23116 = register("block.respawn_anchor.charge");
    public static final class_3414 field_43154 = register("block.amethyst_block.resonate");
    public static final class_3414 field_14931 = register("item.totem.use");
    public static final class_3414 field_15109 = register("entity.turtle.egg_hatch");
    public static final class_3414 field_28604 = register("block.moss.place");
    public static final class_3414 field_15037 = register("entity.shulker_bullet.hit");
    public static final class_6880.class_6883<class_3414> field_15152 = registerReference("entity.generic.explode");
    public static final class_6880.class_6883<class_3414> field_23060 = registerReference("particle.soul_escape");
    public static final class_6880.class_6883<class_3414> field_15001 = registerReference("item.trident.throw");
    public static final class_6880.class_6883<class_3414> field_21866 = registerReference("item.armor.equip_netherite");

    private static class_3414 register(String id) {
        class_2960 key = class_2960.method_60656(id);
        return class_2378.method_10230(class_7923.field_41172, key, class_3414.method_47908(key));
    }

    private static class_6880.class_6883<class_3414> registerReference(String id) {
        class_2960 key = class_2960.method_60656(id);
        return class_2378.method_47985(class_7923.field_41172, key, class_3414.method_47908(key));
    }
}
