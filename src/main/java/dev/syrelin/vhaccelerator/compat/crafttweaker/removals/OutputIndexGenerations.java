package dev.syrelin.vhaccelerator.compat.crafttweaker.removals;

/**
 * Runs one mutation generation of the output-removal index on the calling thread. The index is
 * always closed afterwards and is kept per thread.
 */
public final class OutputIndexGenerations {
    private static final ThreadLocal<GenerationOutputIndex> CURRENT = new ThreadLocal<>();

    private OutputIndexGenerations() {
    }

    public static GenerationOutputIndex current() {
        return CURRENT.get();
    }

    public static void run(Run run) throws Exception {
        GenerationOutputIndex previous = CURRENT.get();
        // The outer generation's indexes are detached, since this run may change the maps they
        // mirror.
        if (previous != null) previous.invalidate();
        GenerationOutputIndex current = new GenerationOutputIndex();
        CURRENT.set(current);
        try {
            run.run();
        } catch (Exception | Error failure) {
            // Marked failed before close, so nothing can reuse it.
            current.fail();
            throw failure;
        } finally {
            current.close();
            if (previous == null) CURRENT.remove();
            else {
                // Invalidated again on return, so the outer generation rebuilds from the maps as
                // this run left them.
                previous.invalidate();
                CURRENT.set(previous);
            }
        }
    }

    @FunctionalInterface
    public interface Run {
        void run() throws Exception;
    }
}
