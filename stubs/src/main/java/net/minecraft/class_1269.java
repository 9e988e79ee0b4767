// Stand-in for Minecraft's util/ActionResult (class_1269): only what the mod uses.
package net.minecraft;

public interface class_1269 {
    class_1269 field_5812 = new Simple("SUCCESS"); // SUCCESS
    class_1269 field_21466 = new Simple("CONSUME"); // CONSUME
    class_1269 field_5814 = new Simple("FAIL"); // FAIL
    class_1269 field_5811 = new Simple("PASS"); // PASS
    class_1269 field_52423 = new Simple("PASS_TO_DEFAULT_BLOCK_ACTION"); // PASS_TO_DEFAULT_BLOCK_ACTION

    /**
     * Every result here is this one record type, unlike the game, where success, fail and pass
     * results are distinct types.
     */
    record Simple(String name) implements class_1269 {
    }
}
