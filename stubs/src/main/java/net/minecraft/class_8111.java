// Stand-in for Minecraft's entity/damage/DamageTypes (class_8111): the damage type keys the mod uses.
package net.minecraft;

public interface class_8111 {
    class_5321<class_8110> field_42320 = class_8109.key("player_attack"); // PLAYER_ATTACK
    class_5321<class_8110> field_42329 = class_8109.key("indirect_magic"); // INDIRECT_MAGIC
    class_5321<class_8110> field_42330 = class_8109.key("thorns"); // THORNS
    class_5321<class_8110> field_42334 = class_8109.key("bad_respawn_point"); // BAD_RESPAWN_POINT
    class_5321<class_8110> field_42340 = class_8109.key("in_wall"); // IN_WALL
    class_5321<class_8110> field_42342 = class_8109.key("drown"); // DROWN
    class_5321<class_8110> field_42345 = class_8109.key("fall"); // FALL
    class_5321<class_8110> field_42349 = class_8109.key("magic"); // MAGIC
    class_5321<class_8110> field_44869 = class_8109.key("generic_kill"); // GENERIC_KILL
    class_5321<class_8110> field_52431 = class_8109.key("mace_smash"); // MACE_SMASH
    class_5321<class_8110> field_63287 = class_8109.key("spear"); // ? (newer than 1.21.3)
}
