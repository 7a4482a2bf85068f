/*
 * Checks untrusted input before the game acts on it, and fails or caps it when it goes past fixed
 * limits: SNBT nesting depth, format placeholders and repeated component arguments in translatable
 * text, recursion depth and total visits while walking formatted text, and element counts read
 * from a byte buffer. Each check first marks its guard group as reached in CrashHardeningMetrics.
 * Each block or cap is recorded there before the method throws, returns empty or shrinks the
 * value. The two visit guards share one per-thread VisitState, so nested calls on a thread, styled
 * or plain, spend the same depth and visit budget, which resets when a call starts at depth zero.
 */
package dev.syrelin.vhaccelerator.security;

import com.mojang.brigadier.ImmutableStringReader;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import io.netty.handler.codec.DecoderException;

import java.util.Optional;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.network.chat.TranslatableFormatException;

/**
 * Guard primitives for crash hardening.
 *
 * <p>Each method has its own hard safety cap.
 */
public final class CrashHardeningGuards {

    /**
     * Only reported here: snbtDepthExceeded does no counting itself, so its caller must compare
     * its own depth against this limit.
     */
    public static final int MAX_SNBT_DEPTH = 512;
    public static final int MAX_TRANSLATABLE_PLACEHOLDERS = 64;
    /**
     * One Component argument may be referenced by up to this many %s placeholders, so the fifth
     * reference to the same index fails validation.
     */
    public static final int MAX_SAME_COMPONENT_ARG_REPEATS = 4;
    public static final int MAX_TRANSLATABLE_VISIT_DEPTH = 32;
    /**
     * Counts visits across a whole root traversal on one thread, not per level, because visits is
     * never decremented.
     */
    public static final int MAX_TRANSLATABLE_TOTAL_VISITS = 4_096;

    private static final SimpleCommandExceptionType ERROR_SNBT_DEPTH = new SimpleCommandExceptionType(
            new LiteralMessage("SNBT nesting depth exceeds maximum allowed (" + MAX_SNBT_DEPTH + ")"));

    /**
     * Group 1 is an optional 1-based argument index before '$'. Group 2 is a conversion letter, a
     * second '%', or empty when the '%' ends the template. Only an "s" conversion is counted
     * below, so %% and %d pass.
     */
    private static final Pattern FORMAT_PATTERN =
            Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    /**
     * Per-thread, so traversals running on different threads keep separate depth and visit
     * budgets.
     */
    private static final ThreadLocal<VisitState> VISIT_STATE = ThreadLocal.withInitial(VisitState::new);

    private CrashHardeningGuards() {}

    /**
     * Records the block and returns the exception instead of throwing it, so the caller throws it;
     * the reader context carries the parse position into the message.
     */
    public static CommandSyntaxException snbtDepthExceeded(ImmutableStringReader reader) {
        CrashHardeningMetrics.recordSnbtDepthBlocked(MAX_SNBT_DEPTH);
        return ERROR_SNBT_DEPTH.createWithContext(reader);
    }

    /**
     * Validates a TranslatableComponent's template and arguments before formatting.
     * Throws {@link TranslatableFormatException} when the template has too many
     * {@code %s} placeholders or references the same component argument too often.
     */
    public static void validateTranslatableTemplate(TranslatableComponent component, String template, Object[] args) {
        // Marked before the early return, so the guard counts as reached even for templates with
        // no arguments.
        CrashHardeningMetrics.markTranslatableActive();

        // With no arguments or no '%', no placeholder can point at a Component, so there is
        // nothing to count.
        if (args == null || args.length == 0 || template == null || template.indexOf('%') < 0) {
            return;
        }

        Matcher matcher = FORMAT_PATTERN.matcher(template);
        int totalPlaceholders = 0;
        int nextAutoIndex = 0;
        // Allocated lazily, sized to args, only once a placeholder hits a Component argument.
        int[] componentArgCounts = null;
        int pos = 0;

        while (matcher.find(pos)) {
            int start = matcher.start();
            int end = matcher.end();
            String type = matcher.group(2);

            // Only %s counts toward the total; nextAutoIndex advances only on unindexed
            // placeholders, even when explicit indexes are mixed in.
            if ("s".equals(type)) {
                totalPlaceholders++;

                if (totalPlaceholders > MAX_TRANSLATABLE_PLACEHOLDERS) {
                    CrashHardeningMetrics.recordTranslatableTemplateBlocked("placeholder_count", totalPlaceholders);
                    throw new TranslatableFormatException(component,
                            "Too many format placeholders (" + totalPlaceholders + ")");
                }

                String indexGroup = matcher.group(1);
                int argIndex;

                if (indexGroup != null) {
                    try {
                        // Template indexes are 1-based, so %1$s maps to args[0]; %0$s gives -1 and
                        // is ignored below, though it still counted toward the total.
                        argIndex = Integer.parseInt(indexGroup) - 1;
                    } catch (NumberFormatException overflow) {
                        // Unparseable index: it cannot refer to any argument.
                        argIndex = -1;
                    }
                } else {
                    argIndex = nextAutoIndex++;
                }

                // For example, with args[0] a Component, the template "%s %1$s %1$s %1$s %1$s"
                // raises index 0's count through 1 to 5 and throws on the fifth. A non-Component
                // argument can repeat freely, limited only by the placeholder total.
                if (argIndex >= 0 && argIndex < args.length && args[argIndex] instanceof Component) {
                    if (componentArgCounts == null) {
                        componentArgCounts = new int[args.length];
                    }

                    int count = ++componentArgCounts[argIndex];

                    if (count > MAX_SAME_COMPONENT_ARG_REPEATS) {
                        CrashHardeningMetrics.recordTranslatableTemplateBlocked("repeated_component_arg", count);
                        throw new TranslatableFormatException(component,
                                "Repeated component argument %" + (argIndex + 1) + "$s (" + count + "x)");
                    }
                }
            }

            // Moves past the match by at least one character, so find never revisits the same
            // position.
            pos = end > start ? end : start + 1;
        }
    }

    /**
     * Traverses a styled content consumer with a recursion-depth and total-visit
     * ceiling. Blocked invocations return {@link Optional#empty()} and are recorded
     * in the crash-hardening metrics.
     */
    public static <T> Optional<T> guardedVisitStyled(FormattedText part, FormattedText.StyledContentConsumer<T> consumer, Style style) {
        CrashHardeningMetrics.markTranslatableActive();
        VisitState state = VISIT_STATE.get();

        // Depth zero means this call starts a new root traversal, so the visit budget and the
        // one-time block flag start fresh.
        if (state.depth == 0) {
            state.visits = 0;
            state.blockedInRoot = false;
        }

        // Once either limit is reached, this call and every later call in the same root return
        // empty without calling into part.
        if (state.depth >= MAX_TRANSLATABLE_VISIT_DEPTH || state.visits >= MAX_TRANSLATABLE_TOTAL_VISITS) {
            // Records at most one block per root traversal, however many later calls get refused.
            if (!state.blockedInRoot) {
                state.blockedInRoot = true;
                CrashHardeningMetrics.recordTranslatableVisitBlocked(state.depth, state.visits);
            }
            return Optional.empty();
        }

        // Visits only grow within a root while depth is restored in finally, so wide trees are
        // stopped by the visit cap and deep ones by the depth cap.
        state.depth++;
        state.visits++;

        try {
            // The finally restores depth even when the call throws, so a failed traversal still
            // returns the thread to depth zero for the next root.
            return part.m_7451_(consumer, style);
        } finally {
            state.depth--;
        }
    }

    /**
     * Traverses a plain content consumer with the same limits as
     * {@link #guardedVisitStyled}.
     */
    public static <T> Optional<T> guardedVisitPlain(FormattedText part, FormattedText.ContentConsumer<T> consumer) {
        // Same state and limits as guardedVisitStyled; a plain walk nested inside a styled one
        // shares its depth and visits.
        CrashHardeningMetrics.markTranslatableActive();
        VisitState state = VISIT_STATE.get();

        if (state.depth == 0) {
            state.visits = 0;
            state.blockedInRoot = false;
        }

        if (state.depth >= MAX_TRANSLATABLE_VISIT_DEPTH || state.visits >= MAX_TRANSLATABLE_TOTAL_VISITS) {
            if (!state.blockedInRoot) {
                state.blockedInRoot = true;
                CrashHardeningMetrics.recordTranslatableVisitBlocked(state.depth, state.visits);
            }
            return Optional.empty();
        }

        state.depth++;
        state.visits++;

        try {
            return part.m_5651_(consumer);
        } finally {
            state.depth--;
        }
    }

    /**
     * Clamps a container allocation to the readable byte count and rejects
     * impossible negative lengths.
     */
    public static <C> C guardContainerFactory(String method, IntFunction<C> factory, int count, int readableBytes) {
        CrashHardeningMetrics.markByteBufActive();
        // A negative readable count is treated as zero, so it can never become the capacity.
        int safeReadable = Math.max(0, readableBytes);

        if (count < 0) {
            CrashHardeningMetrics.recordByteBufInvalidLengthBlocked(method, count, safeReadable);
            throw new DecoderException("Invalid negative " + method + " length: " + count);
        }

        int safeCapacity = count;

        // Only the initial capacity is capped, and the count is not rejected: count 1000 with 10
        // readable bytes gives factory.apply(10).
        if (count > safeReadable) {
            safeCapacity = safeReadable;
            CrashHardeningMetrics.recordByteBufCapacityCapped(method, count, safeReadable);
        }

        return factory.apply(safeCapacity);
    }

    /**
     * Rejects a count that is negative or exceeds what the readable bytes can hold
     * at {@code minBytesPerElement} bytes each. Returns the original count unchanged.
     */
    public static int validateMinimumByteLength(String method, int count, int readableBytes, int minBytesPerElement) {
        CrashHardeningMetrics.markByteBufActive();
        int safeReadable = Math.max(0, readableBytes);
        // For example, 10 readable bytes at 4 bytes each allow at most 2, so a count of 3 throws.
        // A minimum of 1 or less, including zero, uses the readable count directly and avoids
        // dividing by zero.
        int maxPossible = minBytesPerElement <= 1 ? safeReadable : safeReadable / minBytesPerElement;

        if (count < 0 || count > maxPossible) {
            CrashHardeningMetrics.recordByteBufInvalidLengthBlocked(method, count, safeReadable);
            throw new DecoderException("Invalid " + method + " length " + count + " (readable bytes: " + safeReadable + ")");
        }

        return count;
    }

    /**
     * Mutable per-thread counters for the two visit guards: depth rises and falls with nesting,
     * while visits and blockedInRoot last until the next depth-zero call.
     */
    private static final class VisitState {
        int depth;
        int visits;
        boolean blockedInRoot;
    }
}
