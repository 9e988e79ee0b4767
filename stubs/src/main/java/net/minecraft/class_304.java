// Stand-in for Minecraft's client/option/KeyBinding (class_304): id, default key, category and queued presses.
// press() stands in for the keyboard handler; wasPressed() consumes one queued press.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class class_304 {
    private static final Map<String, class_304> KEYS_BY_ID = new HashMap<>();

    private final int defaultCode;
    private final class_304.class_11900 category;
    private int timesPressed;

    public class_304(String id, class_3675.class_307 type, int code, class_304.class_11900 category) {
        this.defaultCode = code;
        this.category = category;
        KEYS_BY_ID.put(id, this);
    }

    public static @Nullable class_304 method_65807(String id) { // byId
        return KEYS_BY_ID.get(id);
    }

    public class_304.class_11900 method_1423() { // getCategory
        return category;
    }

    public boolean method_1436() { // wasPressed
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** Stand-in: one press of the bound key. */
    public void press() {
        timesPressed++;
    }

    public class_2561 method_16007() { // getBoundKeyLocalizedText
        // Printable GLFW key codes are their ASCII character.
        boolean printable = (defaultCode >= 'A' && defaultCode <= 'Z') || (defaultCode >= '0' && defaultCode <= '9');
        // Keys other than A–Z and 0–9 show as unknown here; the game names each key.
        return printable ? class_2561.method_43470(String.valueOf((char) defaultCode))
            : class_2561.method_43471("key.keyboard.unknown");
    }

    public record class_11900(class_2960 id) { // Category
    }
}
