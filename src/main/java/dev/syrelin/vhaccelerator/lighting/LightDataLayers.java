package dev.syrelin.vhaccelerator.lighting;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.world.level.chunk.DataLayer;

/**
 * Helpers for detecting and creating light layers in which every nibble holds
 * the maximum light level.
 */
public final class LightDataLayers {

    /** Byte length of a 16x16x16 nibble layer. */
    private static final int LAYER_BYTE_LENGTH = 2048;

    /** Two nibbles at maximum light per byte. */
    private static final byte FULL_LIGHT_BYTE = (byte) 0xFF;

    private LightDataLayers() {}

    /**
     * Returns whether {@code layer} is present, not empty, exactly
     * {@code 2048} bytes long and filled with full-light bytes.
     */
    public static boolean isAllFullLight(@Nullable DataLayer layer) {
        // A null layer or one for which m_62575_ is true never counts as full light, whatever its
        // bytes hold.
        if (layer == null || layer.m_62575_()) return false;
        byte[] data = layer.m_7877_();
        // A length other than 2048 returns false here, so the loop below never reads past a
        // shorter array.
        if (data.length != LAYER_BYTE_LENGTH) return false;
        for (int i = 0; i < LAYER_BYTE_LENGTH; i++) {
            if (data[i] != FULL_LIGHT_BYTE) return false;
        }
        return true;
    }

    /** Returns a new layer whose every byte is full light. */
    public static DataLayer fullLightLayer() {
        // Each call allocates a new array, so two layers from this method never share one.
        byte[] data = new byte[LAYER_BYTE_LENGTH];
        Arrays.fill(data, FULL_LIGHT_BYTE);
        return new DataLayer(data);
    }
}
