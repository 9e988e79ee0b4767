// Stand-in for Minecraft's structure/StructurePiecesCollector (class_6626): the pieces a structure start adds.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_6626 {
    private final List<class_3443> pieces = new ArrayList<>();

    public void method_35462(class_3443 piece) { pieces.add(piece); } // addPiece

    /** The pieces added, in order (host helper: the game reads them through toList()). */
    public List<class_3443> pieces() { return List.copyOf(pieces); }
}
