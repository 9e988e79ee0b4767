// Stand-in for Minecraft's registry/tag/DamageTypeTags (class_8103): the tags the mod reads (contents: class_1282).
package net.minecraft;

public interface class_8103 {
    class_6862<class_8110> field_42242 = class_8109.tag("bypasses_invulnerability"); // BYPASSES_INVULNERABILITY
    class_6862<class_8110> field_42246 = class_8109.tag("is_fire"); // IS_FIRE
    class_6862<class_8110> field_42247 = class_8109.tag("is_projectile"); // IS_PROJECTILE
    class_6862<class_8110> field_42250 = class_8109.tag("is_fall"); // IS_FALL
    class_6862<class_8110> field_42251 = class_8109.tag("is_drowning"); // IS_DROWNING
    class_6862<class_8110> field_42252 = class_8109.tag("is_freezing"); // IS_FREEZING
    class_6862<class_8110> field_42970 = class_8109.tag("always_hurts_ender_dragons"); // ALWAYS_HURTS_ENDER_DRAGONS
}
