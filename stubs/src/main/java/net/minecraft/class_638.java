// Stand-in for Minecraft's client/world/ClientWorld (class_638): the client-side world (isClient is true).
package net.minecraft;

public class class_638 extends class_1937 {
    public class_638(class_5321<class_1937> registryKey) {
        super(registryKey, true);
    }
}
