// Stand-in for Minecraft 1.18.2 (com.mojang.blaze3d.vertex.PoseStack): only the members the mod uses.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    // Each pose is a row-major 4x4 matrix, the identity at the root.
    private final Deque<float[]> poses = new ArrayDeque<>();

    public PoseStack() {
        // Only a pose matrix is kept, whereas Minecraft's poses also carry a normal matrix.
        poses.add(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
    }

    public void m_85836_() {
        poses.addLast(poses.getLast().clone());
    }

    public void m_85849_() {
        poses.removeLast();
    }

    public boolean m_85851_() {
        return poses.size() == 1;
    }
}
