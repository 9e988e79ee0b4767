// Stand-in for Minecraft's entity/player/PlayerEntity (class_1657): only what the mod uses. Game profile,
// abilities, item cooldowns, attack cooldown and a plain attack (attribute damage, cooldown scaling, crits),
// and sendMessage, which records the messages so commands and tests can read them.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1656 abilities = new class_1656();
    private final class_1796 itemCooldownManager = new class_1796();
    private final List<class_2561> messages = new ArrayList<>();
    protected int field_7546; // lastAttackedTicks

    protected class_1657(class_1937 world, GameProfile profile) {
        super(class_1299.field_6097, world);
        this.profile = profile;
        method_5826(profile.id());
    }

    public static class_5132.class_5133 method_7318() { // createPlayerAttributes
        return class_1309.method_26827().method_26868(class_5134.field_23721, 1.0).method_26868(class_5134.field_23719, 0.1);
    }

    public GameProfile method_7334() { return profile; } // getGameProfile
    @Override
    public class_2561 method_5477() { return class_2561.method_43470(profile.name()); } // getName
    public class_1656 method_31549() { return abilities; } // getAbilities
    public class_1796 method_7357() { return itemCooldownManager; } // getItemCooldownManager
    public boolean method_68878() { return abilities.field_7477; } // ? isCreative
    public boolean method_21823() { return method_5715(); } // shouldCancelInteraction
    @Override
    public class_3419 method_5634() { return class_3419.field_15248; } // getSoundCategory

    /** Every message sent to this player, oldest first (the game would send them to the client). */
    public List<class_2561> messages() { return Collections.unmodifiableList(messages); }
    public void method_7353(class_2561 message, boolean overlay) { messages.add(message); } // sendMessage

    @Override
    public boolean method_5679(class_3218 world, class_1282 source) { // isInvulnerableTo
        return super.method_5679(world, source)
                || abilities.field_7480 && !source.method_48789(class_8103.field_42242);
    }

    @Override
    public void method_5773() { // tick
        field_7546++;
        itemCooldownManager.method_7903();
        super.method_5773();
        // A player is kept inside the world's bounds.
        double x = class_3532.method_15350(method_23317(), -2.9999999E7, 2.9999999E7);
        double z = class_3532.method_15350(method_23321(), -2.9999999E7, 2.9999999E7);
        if (x != method_23317() || z != method_23321()) method_5814(x, method_23318(), z);
    }

    public float method_7279() { return 20f / 4f; } // getAttackCooldownProgressPerTick (attack speed 4)
    public float method_7261(float baseTime) { // getAttackCooldownProgress
        return Math.max(0f, Math.min(1f, (field_7546 + baseTime) / method_7279()));
    }
    public float method_75120(float tickDelta) { return method_7261(tickDelta); } // ? (attack charge, read by the HUD)
    public void method_7350() { field_7546 = 0; } // resetLastAttackedTicks

    public void method_7324(class_1297 target) { // attack
        if (!(method_73183() instanceof class_3218 world) || !target.method_5863() || target == this) return;
        float damage = (float) method_45325(class_5134.field_23721);
        float progress = method_7261(0.5f);
        damage *= 0.2f + progress * progress * 0.8f;
        method_7350();
        boolean crit = progress > 0.9f && field_6017 > 0 && !method_24828() && !method_6101() && !method_5799()
                && !method_6059(class_1294.field_5919) && !method_5765() && target instanceof class_1309 && !method_5624();
        if (crit) damage *= 1.5f;
        class_1799 weapon = method_6047();
        if (target.method_64397(world, method_48923().method_48802(this), damage) && target instanceof class_1309 living
                && !weapon.method_7960()) {
            weapon.method_7909().method_7873(weapon, living, this);
        }
    }
}
