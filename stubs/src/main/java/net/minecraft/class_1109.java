// Stand-in for Minecraft's client/sound/PositionedSoundInstance (class_1109): a sound at a position, as given.
package net.minecraft;

public class class_1109 implements class_1113 {
    private final class_2960 id;
    private final class_3419 category;
    private final float volume;
    private final float pitch;
    private final boolean repeat;
    private final int repeatDelay;
    private final class_1113.class_1114 attenuation;
    private final double x;
    private final double y;
    private final double z;
    private final boolean relative;

    /**
     * random is not kept, unlike the game, where the instance uses it to pick among the sound
     * event's variants.
     */
    public class_1109(class_2960 id, class_3419 category, float volume, float pitch, class_5819 random, boolean repeat,
            int repeatDelay, class_1113.class_1114 attenuation, double x, double y, double z, boolean relative) {
        this.id = id;
        this.category = category;
        this.volume = volume;
        this.pitch = pitch;
        this.repeat = repeat;
        this.repeatDelay = repeatDelay;
        this.attenuation = attenuation;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }

    @Override public class_2960 method_4775() { return id; } // getId
    @Override public class_3419 method_4774() { return category; } // getCategory
    @Override public class_1113.class_1114 method_4777() { return attenuation; } // getAttenuationType
    @Override public double method_4784() { return x; } // getX
    @Override public double method_4779() { return y; } // getY
    @Override public double method_4778() { return z; } // getZ
    @Override public boolean method_4787() { return relative; } // isRelative

    @Override
    public String toString() {
        return "Sound{" + id + " " + category + " vol=" + volume + " pitch=" + pitch + " repeat=" + repeat + "/"
            + repeatDelay + " at " + x + "," + y + "," + z + "}";
    }
}
