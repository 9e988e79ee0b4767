// Stand-in for Minecraft's particle group (class_11938): the particles of one texture sheet, turned into a render
// state each frame by the subclass (nothing puts particles into a group here).
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Queue;

public abstract class class_11938<P extends class_703> {
    protected final Queue<P> field_62620 = new ArrayDeque<>(); // particles

    public class_11938(class_702 engine) {
    }

    public abstract class_11942 method_74276(class_4604 frustum, class_4184 camera, float tickDelta); // extract
}
