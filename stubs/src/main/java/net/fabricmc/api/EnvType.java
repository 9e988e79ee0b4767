// Stand-in for Fabric Loader's api/EnvType: the two sides.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
