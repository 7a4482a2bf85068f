// Stand-in for Forge's launcher (ModLauncher + FML): boots Mixin over the stand-ins with the mod's own config and plugin,
// plays FML (dist, game directory, installed mods, mod construction, lifecycle), runs the server or client and reads
// typed commands from standard input.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Manifest;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Launcher {
    public static final String MOD_CLASS = "dev.syrelin.vhaccelerator.VHAccelerator";
    private static final List<String> LIBRARIES = List.of("java/", "javax/", "jdk/", "sun/", "com/sun/", "host/",
            "org/spongepowered/", "org/objectweb/", "org/apache/", "org/slf4j/", "org/junit/", "org/opentest4j/",
            "org/apiguardian/", "com/google/", "io/netty/", "it/unimi/", "oshi/", "com/sun/jna/", "com/electronwill/",
            "org/lwjgl/", "javassist/");
    static volatile IMixinTransformer transformer;
    private static boolean booted;

    private Launcher() {
    }

    /** Java agent entry: every game and mod class the application loader defines passes through Mixin. */
    public static void premain(String args, Instrumentation instrumentation) {
        // ModLauncher transforms classes inside its own class loader; here an agent hooks the
        // application loader, so only classes that loader newly defines reach Mixin.
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                                    byte[] bytes) {
                if (name == null || redefined != null || loader != Launcher.class.getClassLoader()) {
                    return null;
                }
                String dotted = name.replace('/', '.');
                IMixinTransformer mixins = transformer;
                try {
                    return mixins == null || LIBRARIES.stream().anyMatch(name::startsWith) ? null
                            : mixins.transformClassBytes(dotted, dotted, bytes);
                } catch (Throwable t) {
                    System.err.println("[launcher] transforming " + name + " failed: " + t);
                    t.printStackTrace();
                    return null;
                } finally {
                    // Defined once this returns; from then on Mixin's class tracker counts it as loaded.
                    StandInMixinService.DEFINED.add(dotted);
                }
            }
        });
    }

    /** Boots Mixin with the mod's mixin configs and fills FML's launch facts. Once per JVM. */
    public static synchronized void boot(boolean client, Path gameDir) throws IOException {
        if (booted) {
            return;
        }
        booted = true;
        Host.client = client;
        Host.gameDir = gameDir.toAbsolutePath();
        // FML finds mods by scanning mod jars; here the installed mods and their start classes
        // come from a bundled list.
        try (InputStream in = Launcher.class.getResourceAsStream("/host/installed-mods.txt")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length >= 2 && !parts[0].startsWith("#")) {
                    Host.installedMods.put(parts[0], parts[1]);
                    Host.modStartClasses.put(parts[0], List.of(parts).subList(2, parts.length));
                }
            }
        }
        Host.modClasses.add(MOD_CLASS);
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        System.setProperty("mixin.bootstrapService", StandInMixinService.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        Enumeration<URL> manifests = Launcher.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements()) {
            try (InputStream in = manifests.nextElement().openStream()) {
                String configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                if (configs != null) {
                    for (String config : configs.split(",")) {
                        Mixins.addConfiguration(config.trim());
                    }
                }
            }
        }
        // The stand-in CraftTweaker's own mixins (its jar's manifest names them in the game).
        if (Host.installedMods.containsKey("crafttweaker")) {
            Mixins.addConfiguration("crafttweaker.mixins.json");
        }
        try {
            // Mixin is jumped straight to its DEFAULT phase by reflection, where ModLauncher
            // advances it through its own launch steps.
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin phase", e);
        }
        if (transformer == null) {
            throw new IllegalStateException("Start the JVM with -javaagent:<stubs jar> so Mixin can transform classes");
        }
    }

    public static void main(String[] args) throws Exception {
        boolean client = args.length > 0 && args[0].equals("client");
        boot(client, Paths.get(System.getProperty("vha.gameDir", "run")));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        if (client) {
            StandInClient.run(console);
        } else {
            StandInServer.run(console);
        }
    }
}
