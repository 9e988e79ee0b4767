// Stand-in for Minecraft's client/render/entity/EnderDragonEntityRenderer (class_895): draws nothing.
package net.minecraft;

public class class_895 extends class_897<class_1510, class_10017> {
    public class_895(class_5617.class_5618 context) {
        super(context);
    }

    private static void method_61158(class_4587 matrices, float progress, class_11659 queue,
            class_1921 layer) { // death rays: GPU only
    }
}
