// Stand-in for Minecraft's entity/damage/DamageSources (class_8109): makes damage sources by type key.
package net.minecraft;

public class class_8109 {
    static class_5321<class_8110> key(String name) {
        return class_5321.method_29179(class_7924.field_42534, class_2960.method_60656(name));
    }

    static class_6862<class_8110> tag(String name) {
        return class_6862.method_40092(class_7924.field_42534, class_2960.method_60656(name));
    }

    /**
     * Needs no registry manager, unlike Minecraft's constructor, which takes one to look up damage
     * types.
     */
    public class_8109() {
    }

    /**
     * Keeps the bare key, so any key is accepted, whereas Minecraft looks it up in the damage type
     * registry.
     */
    public class_1282 method_48796(class_5321<class_8110> key, class_1297 attacker) { // create
        return new class_1282(key, attacker, attacker, null);
    }
    private class_1282 create(class_5321<class_8110> key, class_1297 source, class_1297 attacker) {
        return new class_1282(key, source, attacker, null);
    }
    public class_1282 method_48802(class_1657 attacker) { return method_48796(class_8111.field_42320, attacker); } // playerAttack
    public class_1282 method_48812(class_1309 attacker) { return method_48796(key("mob_attack"), attacker); } // mobAttack
    public class_1282 method_48813() { return method_48796(key("on_fire"), null); } // onFire
    public class_1282 method_48815(class_1297 source, class_1297 attacker) { // indirectMagic
        return create(class_8111.field_42329, source, attacker);
    }
    public class_1282 method_48818(class_1297 attacker) { return method_48796(class_8111.field_42330, attacker); } // thorns
    public class_1282 method_48831() { return method_48796(class_8111.field_42349, null); } // magic
    public class_1282 method_48836() { return method_48796(key("freeze"), null); } // freeze
}
