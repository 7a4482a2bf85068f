// Stand-in for Minecraft 1.18.2 (com.mojang.blaze3d.platform.TextureUtil): only the members the mod uses.
package com.mojang.blaze3d.platform;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

import org.lwjgl.system.MemoryUtil;

public class TextureUtil {
    // Reads the whole stream into a native buffer (position = bytes read); the caller frees it.
    public static ByteBuffer readResource(InputStream in) throws IOException {
        ByteBuffer buffer;
        if (in instanceof FileInputStream file) {
            FileChannel channel = file.getChannel();
            buffer = MemoryUtil.memAlloc((int) channel.size() + 1);
            while (channel.read(buffer) != -1) {
            }
        } else {
            buffer = MemoryUtil.memAlloc(8192);
            ReadableByteChannel channel = Channels.newChannel(in);
            while (channel.read(buffer) != -1) {
                if (buffer.remaining() == 0) {
                    buffer = MemoryUtil.memRealloc(buffer, buffer.capacity() * 2);
                }
            }
        }
        return buffer;
    }
}
