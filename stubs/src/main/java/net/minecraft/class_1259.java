// Stand-in for Minecraft's entity/boss/BossBar (class_1259): uuid, name, percent, colour, style and flags.
package net.minecraft;

import java.util.UUID;

public abstract class class_1259 {
    private final UUID uuid;
    protected class_2561 field_5774; // name
    protected float field_5773; // percent
    protected class_1259.class_1260 field_5778; // color
    protected class_1259.class_1261 field_5779; // style
    protected boolean field_5776, field_5775, field_5777; // darkenSky, dragonMusic, thickenFog

    public class_1259(UUID uuid, class_2561 name, class_1259.class_1260 color, class_1259.class_1261 style) {
        this.uuid = uuid;
        this.field_5774 = name;
        this.field_5778 = color;
        this.field_5779 = style;
        this.field_5773 = 1f;
    }

    public UUID method_5407() { return uuid; } // getUuid
    public class_2561 method_5414() { return field_5774; } // getName
    public void method_5413(class_2561 name) { field_5774 = name; } // setName
    public float method_5412() { return field_5773; } // getPercent
    public void method_5408(float percent) { field_5773 = percent; } // setPercent
    public class_1259 method_5406(boolean v) { field_5776 = v; return this; } // setDarkenSky
    public class_1259 method_5410(boolean v) { field_5775 = v; return this; } // setDragonMusic
    public class_1259 method_5411(boolean v) { field_5777 = v; return this; } // setThickenFog

    public static enum class_1260 { // Color
        field_5788, // PINK
        field_5780, // BLUE
        field_5784, // RED
        field_5785, // GREEN
        field_5782, // YELLOW
        field_5783, // PURPLE
        field_5786; // WHITE
    }

    /**
     * Only PROGRESS exists here; the game also has the NOTCHED_6, 10, 12 and 20 styles.
     */
    public static enum class_1261 { // Style
        field_5795; // PROGRESS
    }
}
