/*
 * Offers two shared fixed-size pools, one thread per available processor, whose threads all carry
 * the pool's name and are daemons so they do not keep the JVM running. The caller hands over its
 * request context explicitly, and execute installs it on the worker only while the task runs.
 */
package kd.epm.eb.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;

public class EpmThreadPools {

    public static final EpmThreadPool CommPools = new EpmThreadPool("epm-comm");
    public static final EpmThreadPool RULE_POOL_MEMBER = new EpmThreadPool("epm-rule-member");

    /** Daemon threads that run each task with the caller's request context set. */
    public static class EpmThreadPool {

        private final ExecutorService executor;

        EpmThreadPool(String name) {
            executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), task -> {
                Thread thread = new Thread(task, name);
                thread.setDaemon(true);
                return thread;
            });
        }

        public void execute(Runnable task, RequestContext context) {
            executor.execute(() -> {
                RequestContext.set(context);
                try {
                    task.run();
                } finally {
                    // Cleared even when the task throws, so a reused thread carries no context
                    // into its next task.
                    RequestContext.set(null);
                }
            });
        }
    }
}
