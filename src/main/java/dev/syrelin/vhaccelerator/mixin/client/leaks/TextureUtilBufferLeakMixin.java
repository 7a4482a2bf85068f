/*
 * Wraps the two channel reads inside TextureUtil.readResource. If a read throws, the native buffer
 * passed to it is freed before the exception continues upward. Both redirects behave the same: one
 * covers FileChannel reads, the other ReadableByteChannel reads, and each buffer freed is counted
 * in CoreLeakFixMetrics.
 */
package dev.syrelin.vhaccelerator.mixin.client.leaks;

import com.mojang.blaze3d.platform.TextureUtil;

import dev.syrelin.vhaccelerator.leaks.CoreLeakFixMetrics;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Free the native read buffer when reading a resource fails.
 */
@Mixin(TextureUtil.class)
public abstract class TextureUtilBufferLeakMixin {
    /**
     * remap = false because the target is a JDK method, whose name needs no mapping.
     */
    @Redirect(method = "readResource",
            at = @At(value = "INVOKE",
                    target = "Ljava/nio/channels/FileChannel;read(Ljava/nio/ByteBuffer;)I",
                    remap = false))
    private static int vhaccelerator$readFileChannelSafely(FileChannel fileChannel, ByteBuffer buffer) throws IOException {
        try {
            return fileChannel.read(buffer);
        } catch (Throwable throwable) {
            MemoryUtil.memFree(buffer);
            CoreLeakFixMetrics.recordTextureBufferFreed();
            // The exception is rethrown, so readResource's callers see it as before. The buffer is
            // already freed and must not be used afterwards. Catching Throwable while declaring
            // only IOException compiles because of Java's precise rethrow of a catch parameter
            // that is never reassigned.
            throw throwable;
        }
    }

    @Redirect(method = "readResource",
            at = @At(value = "INVOKE",
                    target = "Ljava/nio/channels/ReadableByteChannel;read(Ljava/nio/ByteBuffer;)I",
                    remap = false))
    private static int vhaccelerator$readByteChannelSafely(ReadableByteChannel channel, ByteBuffer buffer) throws IOException {
        try {
            return channel.read(buffer);
        } catch (Throwable throwable) {
            MemoryUtil.memFree(buffer);
            CoreLeakFixMetrics.recordTextureBufferFreed();
            // Same free-then-rethrow as the FileChannel path; the caller still receives the
            // original exception.
            throw throwable;
        }
    }
}
