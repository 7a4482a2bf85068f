/*
 * Holder class for the nested Session type; it declares no members of its own.
 */
package dev.syrelin.vhaccelerator.client.model.parse;

public final class ParallelBlockStateJsonParser {
    /** One reload's block-state parsing. */
    public interface Session {
    }
}
