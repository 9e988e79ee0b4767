// Stand-in for Minecraft's world/gen/feature/FeatureConfig (class_3037): only what the mod uses.
package net.minecraft;

public interface class_3037 {
}
