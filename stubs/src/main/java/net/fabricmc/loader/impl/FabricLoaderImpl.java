// Stand-in for Fabric Loader's mod loading: reads every fabric.mod.json on the class path and runs its entrypoints.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;

public final class FabricLoaderImpl {
    private static final List<String> LOADED = new ArrayList<>();
    private static boolean loaded;

    private FabricLoaderImpl() {}

    /** The side of this run: {@code -Dfabric.env=client} for a client, else a dedicated server. */
    public static EnvType environment() {
        return "client".equalsIgnoreCase(System.getProperty("fabric.env")) ? EnvType.CLIENT : EnvType.SERVER;
    }

    /** The ids of the mods loaded, in load order. */
    public static List<String> mods() {
        return Collections.unmodifiableList(LOADED);
    }

    /** Loads the mods once: every "main" entrypoint, then on a client every "client" one. */
    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        try {
            List<JsonObject> mods = new ArrayList<>();
            for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(r).getAsJsonObject();
                    mods.add(mod);
                    LOADED.add(mod.get("id").getAsString());
                }
            }
            for (JsonObject mod : mods) {
                for (Object entry : entrypoints(mod, "main")) ((ModInitializer) entry).onInitialize();
            }
            if (environment() == EnvType.CLIENT) {
                for (JsonObject mod : mods) {
                    for (Object entry : entrypoints(mod, "client")) ((ClientModInitializer) entry).onInitializeClient();
                }
            }
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalStateException("Could not load the mods", e);
        }
    }

    private static List<Object> entrypoints(JsonObject mod, String key) throws ReflectiveOperationException {
        List<Object> out = new ArrayList<>();
        if (!mod.has("entrypoints") || !mod.getAsJsonObject("entrypoints").has(key)) return out;
        for (JsonElement e : mod.getAsJsonObject("entrypoints").getAsJsonArray(key)) {
            String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
            out.add(Class.forName(name).getDeclaredConstructor().newInstance());
        }
        return out;
    }
}
