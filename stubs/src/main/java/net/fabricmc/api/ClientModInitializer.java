// Stand-in for Fabric Loader's api/ClientModInitializer: the client entry point.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
