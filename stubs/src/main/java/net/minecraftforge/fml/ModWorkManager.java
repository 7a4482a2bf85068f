// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.fml.ModWorkManager): only the members the mod uses.
package net.minecraftforge.fml;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

public class ModWorkManager {
    public interface DrivenExecutor extends Executor {
        // Runs one queued task on the calling thread; false when none was queued.
        boolean driveOne();
    }

    public static DrivenExecutor syncExecutor() {
        ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
        return new DrivenExecutor() {
            @Override
            public void execute(Runnable task) {
                queue.add(task);
            }

            @Override
            public boolean driveOne() {
                Runnable task = queue.poll();
                if (task == null) return false;
                task.run();
                return true;
            }
        };
    }

    public static Executor parallelExecutor() {
        // Forge uses its own mod-loading worker pool here; this stub hands out the JVM's common
        // pool.
        return ForkJoinPool.commonPool();
    }
}
