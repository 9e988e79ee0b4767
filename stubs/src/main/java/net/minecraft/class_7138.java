// Stand-in for Minecraft's world/gen/noise/NoiseConfig (class_7138): the world's noise settings. Plain: carries
// nothing, as the host's terrain is built straight into its worlds, not from noise (see class_2794).
package net.minecraft;

public final class class_7138 {
}
