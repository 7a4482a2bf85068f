// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.fml.loading.moddiscovery.ModFileInfo): only the members the mod uses.
package net.minecraftforge.fml.loading.moddiscovery;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import cpw.mods.jarhandling.SecureJar;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

// A mod file (folder or jar) with its mods; it also scans its classes the way FML's scan data does.
public class ModFileInfo implements IModFileInfo, IModFile {
    private final Path file;
    private final String version;
    private final List<IModInfo> mods = new ArrayList<>();

    public ModFileInfo(Path file, String version) {
        this.file = file;
        this.version = version;
    }

    @Override
    public List<IModInfo> getMods() {
        return mods;
    }

    @Override
    public IModFile getFile() {
        // The file info is its own mod file here; in Forge, ModFileInfo and ModFile are separate
        // objects.
        return this;
    }

    @Override
    public String versionString() {
        return version;
    }

    @Override
    public Path getFilePath() {
        return file;
    }

    @Override
    public SecureJar getSecureJar() {
        // Forge's SecureJar wraps the actual jar; this one only gives a name, the first mod's id,
        // and throws on a file with no mods.
        String name = mods.get(0).getModId();
        return () -> name;
    }

    // Calls the consumer with the name and bytes of every class in this file; a missing file has none.
    public void forEachClass(BiConsumer<String, byte[]> consumer) throws IOException {
        if (Files.isDirectory(file)) {
            scan(file, consumer);
        } else if (Files.isRegularFile(file)) {
            try (FileSystem jar = FileSystems.newFileSystem(file)) {
                scan(jar.getPath("/"), consumer);
            }
        }
    }

    private static void scan(Path root, BiConsumer<String, byte[]> consumer) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : (Iterable<Path>) paths.filter(p -> p.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(path).toString().replace('\\', '/');
                consumer.accept(name.substring(0, name.length() - 6).replace('/', '.'), Files.readAllBytes(path));
            }
        }
    }

    // The values of a class annotation (enum constants by name, arrays as lists), or null when absent.
    public static Map<String, Object> annotation(byte[] classBytes, String descriptor) {
        Map<String, Object> values = new HashMap<>();
        boolean[] found = {false};
        new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                if (!desc.equals(descriptor)) return null;
                found[0] = true;
                return new Values(values);
            }
        }, ClassReader.SKIP_CODE);
        return found[0] ? values : null;
    }

    private static final class Values extends AnnotationVisitor {
        private final Map<String, Object> values;

        Values(Map<String, Object> values) {
            super(Opcodes.ASM9);
            this.values = values;
        }

        @Override
        public void visit(String name, Object value) {
            values.put(String.valueOf(name), value);
        }

        @Override
        public void visitEnum(String name, String desc, String value) {
            values.put(String.valueOf(name), value);
        }

        @Override
        public AnnotationVisitor visitArray(String name) {
            List<Object> list = new ArrayList<>();
            values.put(name, list);
            return new AnnotationVisitor(Opcodes.ASM9) {
                @Override
                public void visit(String n, Object value) {
                    list.add(value);
                }

                @Override
                public void visitEnum(String n, String desc, String value) {
                    list.add(value);
                }
            };
        }
    }
}
