/*
 * Checks the SNBT nesting limit on a launched server. 511 nested compounds parse, while 512 throw
 * a CommandSyntaxException whose message names the limit. A wide but shallow compound is not
 * affected by the limit.
 */
package dev.syrelin.vhaccelerator.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import dev.syrelin.vhaccelerator.TestLaunch;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import net.minecraft.nbt.TagParser;
import org.junit.jupiter.api.Test;

class SnbtDepthLimitTest {
    /**
     * Wraps an empty list in n compounds, each with the key a; for example, nested(2) is
     * {a:{a:[]}}.
     */
    static String nested(int compounds) {
        return "{a:".repeat(compounds) + "[]" + "}".repeat(compounds);
    }

    @Test
    void snbtDeeperThanTheLimitIsRefusedAndNormalSnbtParses() throws Exception {
        TestLaunch.server("");
        // The outermost compound has the single key a.
        assertEquals(1, TagParser.parseTag(nested(511)).m_128431_().size());
        CommandSyntaxException refused = assertThrows(CommandSyntaxException.class, () -> TagParser.parseTag(nested(512)));
        assertTrue(refused.getMessage().startsWith("SNBT nesting depth exceeds maximum allowed (512)"), refused.getMessage());
        // Breadth is not limited: 600 sibling keys, each nesting only a few levels, all parse.
        String wide = IntStream.range(0, 600).mapToObj(i -> "k" + i + ":{b:[{}]}").collect(Collectors.joining(",", "{", "}"));
        assertEquals(600, TagParser.parseTag(wide).m_128431_().size());
    }
}
