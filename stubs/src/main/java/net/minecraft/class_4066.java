// Stand-in for Minecraft's client/option/ParticlesMode (class_4066).
package net.minecraft;

public enum class_4066 {
    field_18197, // ALL
    field_18198, // DECREASED
    field_18199 // MINIMAL
}
