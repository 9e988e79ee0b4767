// Stand-in for Fabric Loader's launch/mixin bootstrap (Knot + FabricMixinBootstrap): a java agent that applies the mods' mixin configs as classes load.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigSource;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Use: {@code java -javaagent:host-stubs.jar -cp <stubs jar, its dependencies, the mod> ...}; {@code -Dfabric.env=client} selects the
 * client side (default: server); both must be JVM options, set before premain runs. Every {@code fabric.mod.json} on the class path
 * contributes its "mixins" configs. Strict, as the configs ask ("required", defaultRequire): a mixin or injector that misses its target
 * fails that class's transformation, which is printed to stderr and kept in {@link #ERRORS}.
 */
public final class MixinAgent implements ClassFileTransformer {
    /** Errors met while bootstrapping Mixin or transforming a class (the JVM would swallow them), and mixins Mixin reported dropped. */
    public static final List<Throwable> ERRORS = new CopyOnWriteArrayList<>();
    /** Classes of these packages are never transformed (Mixin's own machinery, as Knot's parent class loader does). */
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/",
            "com/llamalad7/mixinextras/", "com/google/", "net/fabricmc/loader/impl/launch/"};
    /** Names of the mixin configs added from the fabric.mod.json files. */
    static final Set<String> CONFIGS = ConcurrentHashMap.newKeySet();
    private static IMixinTransformer transformer;

    private MixinAgent() {}

    public static void premain(String args, Instrumentation inst) {
        try {
            boolean client = "client".equalsIgnoreCase(System.getProperty("fabric.env"));
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
            addModConfigs(client ? "client" : "server");
            AgentMixinService service = AgentMixinService.instance();
            service.gotoPhase(MixinEnvironment.Phase.INIT);
            service.gotoPhase(MixinEnvironment.Phase.DEFAULT);
            transformer = service.createTransformer();
            MixinExtrasBootstrap.init();
            inst.addTransformer(new MixinAgent());
        } catch (Throwable t) {
            record("Mixin bootstrap failed", t);
        }
    }

    /** Reads every fabric.mod.json on the class path and adds its mixin configs meant for this side. */
    private static void addModConfigs(String side) throws Exception {
        for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            JsonObject mod;
            try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(r).getAsJsonObject();
            }
            String modId = mod.has("id") ? mod.get("id").getAsString() : url.toString();
            if (!matches(mod.get("environment"), side) || !mod.has("mixins")) continue;
            for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                JsonElement env = entry.isJsonObject() ? entry.getAsJsonObject().get("environment") : null;
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString();
                if (!matches(env, side) || !CONFIGS.add(name)) continue;
                Mixins.addConfiguration(name, new IMixinConfigSource() {
                    public String getId() { return modId; }
                    public String getDescription() { return url.toString(); }
                });
                for (Config c : Mixins.getConfigs()) {
                    // Only the mod id is decorated here; Fabric Loader also decorates each config
                    // with a compatibility level.
                    if (c.getName().equals(name)) c.getConfig().decorate(FabricUtil.KEY_MOD_ID, modId);
                }
            }
        }
    }

    private static boolean matches(JsonElement env, String side) {
        return env == null || env.getAsString().equals("*") || env.getAsString().equals(side);
    }

    static void record(String what, Throwable t) {
        ERRORS.add(new IllegalStateException(what, t));
        System.err.println("[MixinAgent] " + what);
        if (t != null) t.printStackTrace();
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
        if (loader == null || name == null || redefined != null) return null;
        for (String prefix : SKIPPED) if (name.startsWith(prefix)) return null;
        String dotted = name.replace('/', '.');
        try {
            byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
            return out == bytes ? null : out;
        } catch (Throwable t) {
            // The class then loads untransformed and the error is only recorded; under Fabric
            // Loader a failed transformation fails the class load.
            record("Mixin transformation of " + dotted + " failed", t);
            return null;
        }
    }
}
