// Stand-in for Minecraft's client/sound/SoundManager (class_1144): plays nothing, records what it was asked to play.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1144 {
    /** Stand-in: every sound asked for, in order (delayed ones too). */
    public final List<class_1113> played = new ArrayList<>();

    public void method_4873(class_1113 sound) { // play
        played.add(sound);
    }

    public void method_4872(class_1113 sound, int delay) { // play (delayed)
        played.add(sound);
    }
}
