// Stand-in for Minecraft's client/sound/SoundInstance (class_1113): only what the mod uses.
package net.minecraft;

public interface class_1113 {
    class_2960 method_4775(); // getId

    class_3419 method_4774(); // getCategory

    class_1113.class_1114 method_4777(); // getAttenuationType

    double method_4784(); // getX

    double method_4779(); // getY

    double method_4778(); // getZ

    boolean method_4787(); // isRelative

    enum class_1114 { // AttenuationType
        field_5476 // NONE
    }
}
