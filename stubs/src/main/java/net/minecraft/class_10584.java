// Stand-in for Minecraft's entity position interpolator (class_10584): only the type and its tick. No entity
// has one here (class_1297.getInterpolator returns null), so nothing is ever set to interpolate.
package net.minecraft;

public class class_10584 {
    public void method_66271() { // ? tick
    }
}
