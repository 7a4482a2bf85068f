// Stand-in for Minecraft 1.18.2 (net.minecraft.nbt.TagParser): only the members the mod uses.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;

public class TagParser {
    private static final SimpleCommandExceptionType ERROR_EXPECTED_VALUE = new SimpleCommandExceptionType(new LiteralMessage("Expected value"));
    private static final SimpleCommandExceptionType ERROR_TRAILING_DATA = new SimpleCommandExceptionType(new LiteralMessage("Unexpected trailing data"));
    private final StringReader f_129347_;

    public TagParser(StringReader reader) {
        this.f_129347_ = reader;
    }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(new StringReader(text));
        CompoundTag tag = parser.readStruct();
        parser.f_129347_.skipWhitespace();
        if (parser.f_129347_.canRead()) throw ERROR_TRAILING_DATA.createWithContext(parser.f_129347_);
        return tag;
    }

    public Tag readValue() throws CommandSyntaxException {
        this.f_129347_.skipWhitespace();
        if (!this.f_129347_.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(this.f_129347_);
        char next = this.f_129347_.peek();
        if (next == '{') return this.readStruct();
        if (next == '[') return this.readList();
        if (next == '"' || next == '\'') return new StringTag(this.f_129347_.readQuotedString());
        String token = this.f_129347_.readUnquotedString();
        if (token.isEmpty()) throw ERROR_EXPECTED_VALUE.createWithContext(this.f_129347_);
        return type(token);
    }

    private static Tag type(String token) {
        try {
            char suffix = Character.toLowerCase(token.charAt(token.length() - 1));
            String number = token.substring(0, token.length() - 1);
            switch (suffix) {
                case 'b': return NumericTag.of((byte) 1, Byte.parseByte(number));
                case 's': return NumericTag.of((byte) 2, Short.parseShort(number));
                case 'l': return NumericTag.of((byte) 4, Long.parseLong(number));
                case 'f': return new FloatTag(Float.parseFloat(number));
                case 'd': return new DoubleTag(Double.parseDouble(number));
                default: break;
            }
            // Leading zeros are allowed here, so 007 becomes int 7, whereas Minecraft keeps such a
            // token as a string.
            if (token.matches("[-+]?\\d+")) return NumericTag.of((byte) 3, Integer.parseInt(token));
            // A double without a suffix needs digits after the point here, so 1. and 1.5e3 stay
            // strings, whereas Minecraft reads both as doubles.
            if (token.matches("[-+]?\\d*\\.\\d+")) return new DoubleTag(Double.parseDouble(token));
        } catch (NumberFormatException ignored) {
        }
        // The match is case-sensitive here, while Minecraft also reads TRUE or False as booleans.
        if (token.equals("true") || token.equals("false")) return NumericTag.of((byte) 1, (byte) (token.equals("true") ? 1 : 0));
        return new StringTag(token);
    }

    public CompoundTag readStruct() throws CommandSyntaxException {
        this.f_129347_.expect('{');
        CompoundTag tag = new CompoundTag();
        this.f_129347_.skipWhitespace();
        while (this.f_129347_.canRead() && this.f_129347_.peek() != '}') {
            this.f_129347_.skipWhitespace();
            String key = this.f_129347_.readString();
            if (key.isEmpty()) throw ERROR_EXPECTED_VALUE.createWithContext(this.f_129347_);
            this.f_129347_.skipWhitespace();
            this.f_129347_.expect(':');
            tag.m_128365_(key, this.readValue());
            if (!this.hasElementSeparator()) break;
        }
        this.f_129347_.skipWhitespace();
        this.f_129347_.expect('}');
        return tag;
    }

    private Tag readList() throws CommandSyntaxException {
        String text = this.f_129347_.getString();
        int cursor = this.f_129347_.getCursor();
        if (text.length() > cursor + 2 && text.charAt(cursor + 2) == ';' && "BIL".indexOf(text.charAt(cursor + 1)) >= 0) {
            return this.readArrayTag(text.charAt(cursor + 1));
        }
        return this.readListTag();
    }

    private Tag readArrayTag(char kind) throws CommandSyntaxException {
        this.f_129347_.setCursor(this.f_129347_.getCursor() + 3);
        List<Number> values = new ArrayList<>();
        this.f_129347_.skipWhitespace();
        while (this.f_129347_.canRead() && this.f_129347_.peek() != ']') {
            Tag value = this.readValue();
            // Any numeric element is narrowed below, so [B;300] gives 44, whereas Minecraft
            // requires every element to be of the array's own type.
            if (!(value instanceof NumericTag numeric)) throw ERROR_EXPECTED_VALUE.createWithContext(this.f_129347_);
            values.add(numeric.m_8103_());
            if (!this.hasElementSeparator()) break;
        }
        this.f_129347_.skipWhitespace();
        this.f_129347_.expect(']');
        if (kind == 'B') {
            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) bytes[i] = values.get(i).byteValue();
            return new ByteArrayTag(bytes);
        }
        if (kind == 'I') return new IntArrayTag(values.stream().mapToInt(Number::intValue).toArray());
        return new LongArrayTag(values.stream().mapToLong(Number::longValue).toArray());
    }

    public Tag readListTag() throws CommandSyntaxException {
        this.f_129347_.expect('[');
        ListTag list = new ListTag();
        this.f_129347_.skipWhitespace();
        while (this.f_129347_.canRead() && this.f_129347_.peek() != ']') {
            int start = this.f_129347_.getCursor();
            Tag value = this.readValue();
            if (!list.isEmpty() && value.m_7060_() != list.m_7264_()) {
                this.f_129347_.setCursor(start);
                // The message names numeric type ids, where Minecraft names the types.
                throw new SimpleCommandExceptionType(new LiteralMessage("Can't insert " + value.m_7060_() + " into list of " + list.m_7264_())).createWithContext(this.f_129347_);
            }
            list.add(value);
            if (!this.hasElementSeparator()) break;
        }
        this.f_129347_.skipWhitespace();
        this.f_129347_.expect(']');
        return list;
    }

    private boolean hasElementSeparator() {
        this.f_129347_.skipWhitespace();
        if (this.f_129347_.canRead() && this.f_129347_.peek() == ',') {
            this.f_129347_.skip();
            this.f_129347_.skipWhitespace();
            return true;
        }
        return false;
    }
}
