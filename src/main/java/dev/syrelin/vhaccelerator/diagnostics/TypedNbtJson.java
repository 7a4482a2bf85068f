/*
 * Turns an NBT tag into JSON that keeps its type: each object carries the tag's type number and,
 * depending on that type, a value, raw bits or nested elements. Lists and compounds recurse
 * through encode, so nested tags take the same form.
 */
package dev.syrelin.vhaccelerator.diagnostics;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.TreeSet;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

/** Lossless NBT representation used by recipe differential snapshots. */
public final class TypedNbtJson {
    private TypedNbtJson() {}

    public static JsonObject encode(Tag tag) {
        JsonObject result = new JsonObject();
        result.addProperty("type", tag.m_7060_());
        switch (tag.m_7060_()) {
            case 0 -> {
            }
            // These cases share the NumericTag cast and store the number as its string form.
            case 1, 2, 3, 4 -> {
                result.addProperty("value", ((NumericTag) tag).m_8103_().toString());
            }
            // Floats and doubles are stored as raw bits in unsigned hex, so NaN payloads and
            // signed zero survive; e.g. 1.0f gives 3f800000 and -0.0 gives 8000000000000000.
            case 5 -> result.addProperty("bits",
                    Integer.toUnsignedString(Float.floatToRawIntBits(((FloatTag) tag).m_7057_()),
                            16));
            case 6 -> result.addProperty("bits",
                    Long.toUnsignedString(Double.doubleToRawLongBits(((DoubleTag) tag).m_7061_()),
                            16));
            case 8 -> result.addProperty("value", tag.m_7916_());
            case 7 -> {
                JsonArray values = new JsonArray();
                for (byte value : ((ByteArrayTag) tag).m_128227_()) values.add(value);
                result.add("value", values);
            }
            case 11 -> {
                JsonArray values = new JsonArray();
                for (int value : ((IntArrayTag) tag).m_128648_()) values.add(value);
                result.add("value", values);
            }
            case 12 -> {
                JsonArray values = new JsonArray();
                // Longs are written as decimal strings, since JSON readers that use doubles would
                // round values above 2^53.
                for (long value : ((LongArrayTag) tag).m_128851_()) values.add(Long.toString(value));
                result.add("value", values);
            }
            case 9 -> {
                ListTag list = (ListTag) tag;
                // The element type is kept so an empty list still records what it holds.
                result.addProperty("elementType", list.m_7264_());
                JsonArray values = new JsonArray();
                for (Tag value : list) values.add(encode(value));
                result.add("value", values);
            }
            case 10 -> {
                JsonObject values = new JsonObject();
                CompoundTag compound = (CompoundTag) tag;
                // Keys are sorted through a TreeSet so equal compounds always produce the same key
                // order.
                for (String key : new TreeSet<>(compound.m_128431_())) {
                    values.add(key, encode(compound.m_128423_(key)));
                }
                result.add("value", values);
            }
            // An unknown type number throws; inside a recipe entry of RecipeDifferentialDump this
            // becomes a recorded error rather than an aborted snapshot.
            default -> throw new IllegalArgumentException(
                    "Unsupported NBT type " + tag.m_7060_());
        }
        return result;
    }
}
