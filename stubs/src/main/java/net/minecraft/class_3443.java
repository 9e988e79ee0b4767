// Stand-in for Minecraft's structure/StructurePiece (class_3443): a typed piece with a bounding box, saved to and
// loaded from a compound (the box as six ints, the chain length as "GD").
package net.minecraft;

public abstract class class_3443 {
    protected final class_3773 type;
    protected int chainLength;
    protected class_3341 boundingBox;

    protected class_3443(class_3773 type, int length, class_3341 boundingBox) {
        this.type = type;
        this.chainLength = length;
        this.boundingBox = boundingBox;
    }

    public class_3443(class_3773 type, class_2487 nbt) {
        this(type, nbt.method_68083("GD", 0), new class_3341(nbt.method_68083("BBMinX", 0), nbt.method_68083("BBMinY", 0),
                nbt.method_68083("BBMinZ", 0), nbt.method_68083("BBMaxX", 0), nbt.method_68083("BBMaxY", 0),
                nbt.method_68083("BBMaxZ", 0)));
    }

    /**
     * Writes the box as six separate ints and no facing; the game's StructurePiece stores the box
     * as one int array under "BB" and also saves its orientation under "O".
     */
    public final class_2487 method_14946(class_6625 context) { // toNbt
        class_2487 nbt = new class_2487();
        nbt.method_10582("id", String.valueOf(class_7923.field_41146.method_10221(type)));
        nbt.method_10569("BBMinX", boundingBox.method_35415());
        nbt.method_10569("BBMinY", boundingBox.method_35416());
        nbt.method_10569("BBMinZ", boundingBox.method_35417());
        nbt.method_10569("BBMaxX", boundingBox.method_35418());
        nbt.method_10569("BBMaxY", boundingBox.method_35419());
        nbt.method_10569("BBMaxZ", boundingBox.method_35420());
        nbt.method_10569("GD", chainLength);
        method_14943(context, nbt);
        return nbt;
    }

    protected abstract void method_14943(class_6625 context, class_2487 nbt); // writeNbt

    public abstract void method_14931(class_5281 world, class_5138 structureAccessor, class_2794 chunkGenerator,
            class_5819 random, class_3341 chunkBox, class_1923 chunkPos, class_2338 pivot); // generate
}
