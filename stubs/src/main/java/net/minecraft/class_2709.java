// Stand-in for Minecraft's network/packet/s2c/play/PositionFlag (class_2709): only what the mod uses.
package net.minecraft;

import java.util.Set;

public enum class_2709 {
    field_12401, // Y_ROT
    field_12397; // X_ROT

    public static final Set<class_2709> field_40711 = Set.of(field_12401, field_12397); // ROT
}
