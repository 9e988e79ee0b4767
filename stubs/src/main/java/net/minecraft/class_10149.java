// Stand-in for Minecraft's shader Defines (class_10149), the type of RenderPipeline.getShaderDefines(): values and flags.
package net.minecraft;

import java.util.Map;
import java.util.Set;

public record class_10149(Map<String, String> comp_3103, Set<String> comp_3104) {
}
