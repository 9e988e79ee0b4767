// Stand-in for Fabric API's client/keybinding/v1/KeyBindingHelper: keeps the registered key bindings.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> BINDINGS = new ArrayList<>();

    private KeyBindingHelper() {
    }

    /**
     * Unlike Fabric API, bindings sharing an ID are accepted.
     */
    public static synchronized class_304 registerKeyBinding(class_304 keyBinding) {
        if (BINDINGS.contains(keyBinding)) throw new IllegalArgumentException("Key binding is already registered");
        BINDINGS.add(keyBinding);
        return keyBinding;
    }
}
