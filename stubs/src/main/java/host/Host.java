// Stand-in for what FML knows at launch (dist, game directory, installed mods): filled by the launcher, read by the Forge stand-ins.
package host;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Host {
    /** true when the launcher plays the physical client, false for the dedicated server. */
    public static volatile boolean client;
    public static volatile Path gameDir = Paths.get("run").toAbsolutePath();
    /** mod id -> version of every mod the launch pretends is installed (read from stubs' installed-mods data). */
    public static final Map<String, String> installedMods = new LinkedHashMap<>();
    /** mod id -> classes of that stand-in mod its construction loads: those the real mod has loaded by server start. */
    public static final Map<String, List<String>> modStartClasses = new java.util.HashMap<>();
    /** @Mod classes the mod loader constructs, in order. */
    public static final List<String> modClasses = new java.util.ArrayList<>();
    /** The class loader of game and mod classes (the launcher's agent passes what it defines through Mixin). */
    public static volatile ClassLoader gameLoader = Host.class.getClassLoader();

    private Host() {
    }
}
