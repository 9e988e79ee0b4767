/*
 * Builds tooltip lines for weapons and armor sets and passes each finished line to a consumer.
 * weapon and armor are the entry points. They check keys with has, build ability header lines with
 * head, add indented detail lines with desc, and turn tick cooldowns into seconds with seconds.
 * For armor, the two-piece and four-piece tiers and the active ability take brighter styles once
 * enough pieces are worn and dimmer ones otherwise.
 */
package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.gear.arsenal.Arsenal;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenals;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

/*
 * Ability tooltips for weapons and armor sets.
 *
 * Text lives in the lang file under |tooltip.…| and |gear.…|. Lines are only
 * added when their lang key exists; weapons and sets without the |gear.…| keys
 * fall back to the legacy |item.…| and |armor.…| keys.
 */
final class GearTooltips {

    /**
     * This prefix holds the shared UI labels such as cooldown, set and empowered. Gear-specific
     * text sits under gear.mysticalterrain instead.
     */
    private static final String UI = "tooltip.mysticalterrain.gear.";

    private GearTooltips() {
    }

    private static boolean has(String key) {
        // Asks the global language instance whether the key has a translation, so results follow
        // the language currently loaded.
        return class_2477.method_10517().method_4678(key);
    }

    /** @param ticks a cooldown in game ticks */
    private static String seconds(int ticks) {
        // Whole seconds print with no decimals and others with one decimal place: 40 ticks gives
        // 2, 30 gives 1.5 and 25 gives 1.3, since 1.25 rounds half up. Locale.ROOT keeps the dot
        // as the decimal separator.
        return ticks % 20 == 0 ? Integer.toString(ticks / 20) : String.format(Locale.ROOT, "%.1f", ticks / 20.0);
    }

    /** One ability line: its label, its name, then its cooldown in seconds. */
    private static class_5250 head(String label, class_2561 name, int cooldown) {
        // Starts from empty text so the label, space, name and cooldown are separate siblings,
        // each keeping its own style.
        class_5250 line = class_2561.method_43473();
        line.method_10852(class_2561.method_43471(UI + label).method_27692(class_124.field_1063));
        line.method_27693(" ");
        line.method_10852(name.method_27661().method_27692(class_124.field_1065));
        // A zero or negative cooldown leaves the cooldown text out. Passives, and charges without
        // their own Active, pass 0.
        if (cooldown > 0) {
            line.method_10852(class_2561.method_43470("  ").method_10852(class_2561.method_43469(UI + "cooldown", seconds(cooldown)))
                .method_27692(class_124.field_1063));
        }
        return line;
    }

    /** Adds one explanatory line under an ability, if the lang file has it. */
    private static void desc(Consumer<class_2561> out, String key, class_124 color) {
        if (has(key)) {
            out.accept(class_2561.method_43470("  ").method_10852(class_2561.method_43471(key)).method_27692(color));
        }
    }

    /** One ability: its name, what it does, and the empower line when it can be empowered. */
    private static void ability(Consumer<class_2561> out, String base, String slot, Active active) {
        String key = base + "." + slot;
        // Without the name key, the whole ability is skipped, including its description and
        // empower line.
        if (!has(key)) {
            return;
        }
        out.accept(head(slot, class_2561.method_43471(key), active.cooldown()));
        desc(out, key + ".desc", class_124.field_1080);
        // The empower line appears whenever cost is positive. The ability-specific detail is
        // appended only if its .empowered key exists.
        if (active.cost() > 0) {
            class_5250 cost = class_2561.method_43470("  ")
                .method_10852(class_2561.method_43469(UI + "empowered", active.cost()));
            if (has(key + ".empowered")) {
                cost.method_27693(": ").method_10852(class_2561.method_43471(key + ".empowered"));
            }
            out.accept(cost.method_27692(class_124.field_1062));
        }
    }

    static void weapon(WeaponKit kit, Consumer<class_2561> out) {
        String base = "gear.mysticalterrain." + kit.id();

        // The legacy format is used only when the new primary key is missing and the legacy
        // ability key exists. A weapon with neither falls through to the new path.
        if (!has(base + ".primary") && has("item.mysticalterrain." + kit.id() + ".ability")) {
            legacy(kit, out);
            return;
        }

        if (kit.primary() != null) {
            ability(out, base, "primary", kit.primary());
        }
        if (kit.alternate() != null) {
            ability(out, base, "alternate", kit.alternate());
        }
        Charge charge = kit.charge();
        if (charge != null) {
            Active own = charge.active();
            // When a Charge exists, its header is always added, even if neither key is translated.
            // The header is named by the charge key, or else by the primary key.
            class_2561 name = has(base + ".charge")
                ? class_2561.method_43471(base + ".charge")
                : class_2561.method_43471(base + ".primary");
            // The cooldown comes from the charge's own Active, or 0 without one, and is followed
            // by the number of charge levels.
            out.accept(head("charge", name, own != null ? own.cooldown() : 0)
                .method_10852(class_2561.method_43470("  ").method_10852(class_2561.method_43469(UI + "levels", charge.levels()))
                    .method_27692(class_124.field_1063)));
            desc(out, base + ".charge.desc", class_124.field_1080);
            if (own != null && own.cost() > 0) {
                out.accept(class_2561.method_43470("  ")
                    .method_10852(class_2561.method_43469(UI + "empowered", own.cost())).method_27692(class_124.field_1062));
            }
        }
        // passive is compared by identity to the NONE constant, and the line also needs its lang
        // key.
        if (kit.passive() != WeaponKit.NONE && has(base + ".passive")) {
            out.accept(head("passive", class_2561.method_43471(base + ".passive"), 0));
            desc(out, base + ".passive.desc", class_124.field_1080);
        }
        if (kit.usesResonance()) {
            out.accept(class_2561.method_43471(UI + "resonance").method_27692(class_124.field_1062));
        }
    }

    /** Fallback when only the legacy item keys exist. */
    private static void legacy(WeaponKit kit, Consumer<class_2561> out) {
        out.accept(class_2561.method_43471("item.mysticalterrain." + kit.id() + ".ability")
            .method_27692(class_124.field_1065));
        String passive = "item.mysticalterrain." + kit.id() + ".on_hit";
        if (has(passive)) {
            out.accept(class_2561.method_43471(passive).method_27692(class_124.field_1080));
        }
        if (kit.primary() != null) {
            // The legacy path shows only the primary cooldown, using the older
            // tooltip.mysticalterrain.cooldown key instead of the UI prefix.
            out.accept(class_2561.method_43469("tooltip.mysticalterrain.cooldown",
                seconds(kit.primary().cooldown())).method_27692(class_124.field_1063));
        }
    }

    static void armor(String boss, int pieces, Consumer<class_2561> out) {
        String base = "gear.mysticalterrain.set." + boss;
        Arsenal arsenal = Arsenals.of(boss);
        // Without the set name key, only the legacy bonus lines can appear, and only if their key
        // exists.
        if (!has(base)) {
            if (has("armor.mysticalterrain." + boss + ".bonus")) {
                out.accept(class_2561.method_43471("tooltip.mysticalterrain.set_bonus")
                    .method_27692(class_124.field_1065));
                out.accept(class_2561.method_43471("armor.mysticalterrain." + boss + ".bonus")
                    .method_27692(class_124.field_1080));
            }
            return;
        }
        // The set line's translation receives the set name and the number of pieces worn as
        // arguments.
        out.accept(class_2561.method_43469(UI + "set", class_2561.method_43471(base), pieces)
            .method_27692(class_124.field_1065));
        // The tiers light up at fixed thresholds of 2 and 4. For example, 3 pieces highlights the
        // two-piece line and dims the four-piece line.
        tier(out, base + ".two_piece", "two_piece", pieces >= 2);
        tier(out, base + ".four_piece", "four_piece", pieces >= 4);

        ArmorKit kit = arsenal == null ? null : arsenal.armorKit();
        if (kit != null && kit.active() != null && has(base + ".active")) {
            // Unlike the tiers, this threshold comes from the kit. For example, activePieces 4
            // with 3 pieces worn dims the ability name and description.
            boolean on = pieces >= kit.activePieces();
            class_5250 line = class_2561.method_43473();
            // The set ability key goes in as a key-binding component, so the tooltip shows
            // whatever key the player has bound.
            line.method_10852(class_2561.method_43469(UI + "set_active",
                    class_2561.method_43472("key.mysticalterrain.set_ability"))
                .method_27692(class_124.field_1063));
            line.method_27693(" ");
            line.method_10852(class_2561.method_43471(base + ".active")
                .method_27692(on ? class_124.field_1065 : class_124.field_1080));
            // This cooldown is always shown, even at zero, because it bypasses head's
            // positive-only check; seconds(0) prints 0.
            line.method_10852(class_2561.method_43470("  ").method_10852(class_2561.method_43469(UI + "cooldown",
                seconds(kit.active().cooldown()))).method_27692(class_124.field_1063));
            out.accept(line);
            desc(out, base + ".active.desc", on ? class_124.field_1080 : class_124.field_1063);
        }
    }

    private static void tier(Consumer<class_2561> out, String key, String label, boolean on) {
        if (has(key)) {
            // With on true, the label takes field_1054 and the text field_1080. Otherwise both
            // take field_1063.
            out.accept(class_2561.method_43471(UI + label).method_27692(on ? class_124.field_1054 : class_124.field_1063)
                .method_27693(" ")
                .method_10852(class_2561.method_43471(key).method_27692(on ? class_124.field_1080 : class_124.field_1063)));
        }
    }
}
