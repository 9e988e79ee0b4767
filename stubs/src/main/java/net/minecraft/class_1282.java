// Stand-in for Minecraft's entity/damage/DamageSource (class_1282): a damage type key, the direct source and
// attacker entities, and an optional position. Tag membership uses the vanilla contents of the tags the mod reads.
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_1282 {
    private static Map<class_6862<class_8110>, List<String>> tags;

    private final class_5321<class_8110> type;
    private final class_1297 source;
    private final class_1297 attacker;
    private final class_243 position;

    public class_1282(class_5321<class_8110> type, class_1297 source, class_1297 attacker, class_243 position) {
        this.type = type;
        this.source = source;
        this.attacker = attacker;
        this.position = position;
    }

    public class_1297 method_5526() { return source; } // getSource
    public class_1297 method_5529() { return attacker; } // getAttacker
    public class_243 method_5510() { // getPosition
        return position != null ? position : source != null ? source.method_73189() : null;
    }
    /**
     * A non-living source gives null here; in the game a projectile source gives its weapon.
     */
    public class_1799 method_60948() { // getWeaponStack
        return source instanceof class_1309 living ? living.method_6047() : null;
    }
    public boolean method_49708(class_5321<class_8110> key) { return type.equals(key); } // isOf

    public boolean method_48789(class_6862<class_8110> tag) { // isIn
        List<String> names = tagContents().get(tag);
        if (names == null) return false;
        for (String name : names) if (type.equals(class_8109.key(name))) return true;
        return false;
    }

    /**
     * Built once on first use from fixed lists rather than loaded data; a tag missing here holds
     * nothing, so isIn gives false.
     */
    private static synchronized Map<class_6862<class_8110>, List<String>> tagContents() {
        if (tags == null) {
            tags = new HashMap<>();
            tags.put(class_8103.field_42242, List.of("out_of_world", "generic_kill"));
            tags.put(class_8103.field_42246, List.of("in_fire", "campfire", "on_fire", "lava", "hot_floor",
                    "unattributed_fireball", "fireball"));
            tags.put(class_8103.field_42247, List.of("arrow", "trident", "mob_projectile", "unattributed_fireball",
                    "fireball", "wither_skull", "thrown", "wind_charge", "spit"));
            tags.put(class_8103.field_42250, List.of("fall", "ender_pearl", "stalagmite"));
            tags.put(class_8103.field_42251, List.of("drown"));
            tags.put(class_8103.field_42252, List.of("freeze"));
            tags.put(class_8103.field_42970, List.of("explosion", "player_explosion", "bad_respawn_point",
                    "fireworks", "wind_charge"));
        }
        return tags;
    }
}
