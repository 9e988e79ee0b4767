// Stand-in for Minecraft's block/BlockState (class_2680): a block with property values; see class_4970.class_4971.
package net.minecraft;

import java.util.Map;

public class class_2680 extends class_4970.class_4971 {
    public class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> entries) {
        super(block, entries);
    }
}
