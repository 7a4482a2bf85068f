/*
 * Stores a mixin class as raw-deflated ClassWriter output and replays it through accept, keeping
 * only version, access, name and superName as live ClassNode fields. capture writes the source
 * tree, rereads and rewrites it, and accepts it only if both byte arrays match, then deflates the
 * first array and records its length. accept inflates into an array of exactly that length and
 * lets a ClassReader with EXPAND_FRAMES drive the visitor, so visitors see the full class while
 * other ClassNode fields such as methods keep the defaults the constructor sets.
 */
package dev.syrelin.vhaccelerator.mixinmemory;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;

/** A mixin ClassNode whose class content lives in deflated ClassWriter bytes. */
public final class ReleasedMixinTree extends ClassNode {
    private final byte[] deflated;
    /**
     * Uncompressed size, used to size the inflate buffer and to detect truncation.
     */
    private final int length;

    private ReleasedMixinTree(ClassNode source, byte[] deflated, int length) {
        super(Opcodes.ASM9);
        this.version = source.version;
        this.access = source.access;
        this.name = source.name;
        this.superName = source.superName;
        this.deflated = deflated;
        this.length = length;
    }

    public static ReleasedMixinTree capture(ClassNode tree) {
        byte[] first = write(tree);
        ClassNode reread = new ClassNode();
        new ClassReader(first).accept(reread, ClassReader.EXPAND_FRAMES);
        // A mismatch means the tree does not survive a write–read–write cycle unchanged, so
        // compressing it could alter what later visitors see; null tells the caller to keep the
        // original.
        if (!Arrays.equals(first, write(reread))) return null;
        return new ReleasedMixinTree(tree, deflate(first), first.length);
    }

    @Override
    public void accept(ClassVisitor visitor) {
        new ClassReader(inflate()).accept(visitor, ClassReader.EXPAND_FRAMES);
    }

    public int storedSize() {
        return deflated.length;
    }

    public int classSize() {
        return length;
    }

    private static byte[] write(ClassNode tree) {
        // Flag 0 makes ASM write frames and max stack and locals as stored in the tree instead of
        // recomputing them.
        ClassWriter writer = new ClassWriter(0);
        tree.accept(writer);
        return writer.toByteArray();
    }

    private static byte[] deflate(byte[] bytes) {
        // nowrap true writes raw deflate without the zlib header and checksum; inflate uses the
        // same mode to read it back.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        try {
            deflater.setInput(bytes);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length / 3 + 16);
            byte[] buffer = new byte[4096];
            while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer));
            return out.toByteArray();
        } finally {
            // end frees the native zlib memory even when compression throws.
            deflater.end();
        }
    }

    private byte[] inflate() {
        Inflater inflater = new Inflater(true);
        try {
            inflater.setInput(deflated);
            byte[] bytes = new byte[length];
            int filled = 0;
            while (filled < bytes.length) {
                int read = inflater.inflate(bytes, filled, bytes.length - filled);
                filled += read;
                // Without this exit a stream that ends early would loop forever, since inflate
                // keeps returning 0.
                if (read == 0 && (inflater.finished() || inflater.needsInput())) break;
            }
            if (filled != bytes.length) {
                throw new IllegalStateException("Stored mixin class is truncated: " + name);
            }
            return bytes;
        } catch (DataFormatException exception) {
            throw new IllegalStateException("Stored mixin class is corrupt: " + name, exception);
        } finally {
            inflater.end();
        }
    }
}
