// Stand-in for SecureJarHandler 1 (cpw.mods.jarhandling.SecureJar): only the members the mod uses.
package cpw.mods.jarhandling;

public interface SecureJar {
    String name();
}
