// Stand-in for blaze3d's DepthTestFunction.
package com.mojang.blaze3d.platform;

public enum DepthTestFunction {
    LEQUAL_DEPTH_TEST
}
