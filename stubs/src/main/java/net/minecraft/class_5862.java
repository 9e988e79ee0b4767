// Stand-in for Minecraft's util/math/floatprovider/ConstantFloatProvider (class_5862): only what the mod uses.
package net.minecraft;

public class class_5862 extends class_5863 {
    final float value;

    private class_5862(float value) {
        this.value = value;
    }

    public static class_5862 method_33908(float value) { return new class_5862(value); } // create

    @Override
    public float method_33920(class_5819 random) { return value; }
}
