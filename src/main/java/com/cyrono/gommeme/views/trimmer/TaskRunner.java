/*
 * Runs Task objects on a shared scheduled thread pool, optionally after a delay, and runs tasks
 * that share a key one after another. submit schedules a task at once unless another scheduled
 * task with the same key is pending; in that case the task only waits in pendingTasks. When a
 * keyed task finishes, it removes itself and submits the first waiting task with that key. Tasks
 * with a group or key are tracked in pendingTasks, and every access to that list happens under the
 * TaskRunner class lock.
 */
package com.cyrono.gommeme.views.trimmer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskRunner {
    /**
     * Pool size is four threads per available processor; as a ScheduledExecutorService it accepts
     * delayed tasks.
     */
    public static final Executor EXECUTOR = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 4);
    /**
     * Executor that scheduleTask hands work to; set only in the static block here, to EXECUTOR.
     */
    private static Executor currentExecutor;
    /**
     * Grouped or keyed tasks that have been submitted and not yet finished, in submission order;
     * unscheduled entries wait for an earlier task with the same key.
     */
    private static final List<Task> pendingTasks;
    /**
     * Key of the task running on the current thread, set in run and cleared in onFinished for
     * grouped or keyed tasks.
     */
    private static final ThreadLocal<String> currentKey;

    /**
     * Unit of work; subclasses implement doWork, and run makes sure it executes at most once per
     * instance.
     */
    public static abstract class Task implements Runnable {
        private String group;
        private long delayMs;
        private long deadline;
        private String key;
        /**
         * Flips to true on the first run, so a task scheduled twice does nothing the second time.
         */
        private AtomicBoolean started = new AtomicBoolean();
        /**
         * True once submit has handed the task to the executor; isKeyActive counts only such
         * tasks.
         */
        private boolean scheduled;
        private Future<?> future;

        /**
         * Empty group or key strings become null, meaning untracked; a non-positive delay leaves
         * delayMs and deadline at 0.
         */
        public Task(String group, long delayMS, String key) {
            if (!"".equals(group)) {
                this.group = group;
            }
            if (delayMS > 0) {
                delayMs = delayMS;
                deadline = System.currentTimeMillis() + delayMS;
            }
            if (!"".equals(key)) {
                this.key = key;
            }
        }

        public abstract void doWork();

        @Override
        public void run() {
            if (started.getAndSet(true)) {
                return;
            }

            // The finally block releases the next task for the key even if doWork throws.
            try {
                currentKey.set(key);
                doWork();
            } finally {
                onFinished();
            }
        }

        /**
         * Removes the task from pendingTasks and starts the first waiting task with the same key,
         * under the same class lock that submit takes.
         */
        private void onFinished() {
            if (group == null && key == null) {
                return;
            }

            currentKey.set(null);

            synchronized (TaskRunner.class) {
                pendingTasks.remove(this);

                if (key != null) {
                    Task nextTask = pollTaskByKey(key);
                    if (nextTask != null) {
                        if (nextTask.delayMs != 0) {
                            // The delay becomes the time left until this task's own deadline; e.g.
                            // a deadline of 1000 with a finish at 1500 gives max(0, -500) = 0, so
                            // the queued task starts at once.
                            nextTask.delayMs = Math.max(0, deadline - System.currentTimeMillis());
                        }
                        // Calling the synchronized submit here is allowed because this thread
                        // already holds the class lock.
                        submit(nextTask);
                    }
                }
            }
        }
    }

    /**
     * Delayed tasks need a ScheduledExecutorService and otherwise throw IllegalArgumentException;
     * undelayed ones are submitted to an ExecutorService for a Future, or just executed, leaving
     * the Future null.
     */
    private static Future<?> scheduleTask(Runnable runnable, long delayMS) {
        Future<?> future = null;
        if (delayMS > 0) {
            if (currentExecutor instanceof ScheduledExecutorService) {
                ScheduledExecutorService scheduledExecutorService = (ScheduledExecutorService) currentExecutor;
                future = scheduledExecutorService.schedule(runnable, delayMS, TimeUnit.MILLISECONDS);
            } else {
                throw new IllegalArgumentException("The executor set does not support scheduling");
            }
        } else if (currentExecutor instanceof ExecutorService) {
            ExecutorService executorService = (ExecutorService) currentExecutor;
            future = executorService.submit(runnable);
        } else {
            currentExecutor.execute(runnable);
        }

        return future;
    }

    /**
     * A keyed task is only queued, not run, while another scheduled task with the same key is
     * pending; tasks with no group and no key are scheduled and never recorded.
     */
    public static synchronized void submit(Task task) {
        Future<?> future = null;
        boolean startedBefore = task.started.get();
        if (task.key == null || !isKeyActive(task.key)) {
            task.scheduled = true;
            future = scheduleTask(task, task.delayMs);
        }

        // A task that had already started before this call, and possibly finished, is not
        // recorded, so it cannot linger in pendingTasks. One started by this call is recorded, as
        // its finish waits for this lock and then removes it.
        if ((task.group != null || task.key != null) && !startedBefore) {
            task.future = future;
            pendingTasks.add(task);
        }
    }

    /**
     * Linear scan; queued but unscheduled tasks with the key do not count.
     */
    private static boolean isKeyActive(String key) {
        int i = 0;
        int len = pendingTasks.size();
        while (i < len) {
            Task task = pendingTasks.get(i);
            if (task.scheduled && key.equals(task.key)) {
                return true;
            }
            i += 1;
        }
        return false;
    }

    /**
     * Removes and returns the earliest pending task with the key, or null if there is none.
     */
    private static Task pollTaskByKey(String key) {
        int i = 0;
        int len = pendingTasks.size();
        while (i < len) {
            if (key.equals(pendingTasks.get(i).key)) {
                return pendingTasks.remove(i);
            }
            i += 1;
        }
        return null;
    }

    static {
        currentExecutor = EXECUTOR;
        pendingTasks = new ArrayList();
        currentKey = new ThreadLocal();
    }

    private TaskRunner() {
    }
}
