/*
 * Chooses an Executor for a Case by asking registered judges for a matching Rule, then looking
 * that rule up in a rule-to-executor map. addRule and removeRule keep the map and every judge in
 * step. A fallback executor covers cases whose rule has no mapped executor. The constructor
 * installs a PathJudge as the only judge.
 */
package jeus.servlet.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jeus.util.collections.CopyOnWriteHashMap;

public class ExecutorManager {
    private Map<Rule, Executor> executorMap = new CopyOnWriteHashMap<Rule, Executor>();

    private List<Judge> judgeList = new ArrayList<Judge>(2);

    private Executor fallback;

    public static class CallerThreadExecutor implements Executor {
        private CallerThreadExecutor() {
        }

        @Override
        public void execute(Runnable command) {
            command.run();
        }
    }

    /**
     * Runs each task synchronously on the submitting thread; the private constructor leaves this
     * as the only instance.
     */
    public static final CallerThreadExecutor CALLER_EXECUTOR = new CallerThreadExecutor();

    /**
     * Shared by every manager built with the no-argument constructor: with no core threads and at
     * most one worker, queued tasks run one at a time, and the worker exits after 30 idle seconds.
     */
    protected static final Executor FALLBACK_EXECUTOR = new ThreadPoolExecutor(0, 1,
                                                                               30, TimeUnit.SECONDS,
                                                                               new LinkedBlockingQueue<Runnable>());

    public ExecutorManager() {
        this(FALLBACK_EXECUTOR);
    }

    public ExecutorManager(Executor fallback) {
        judgeList.add(new PathJudge());
        this.fallback = fallback;
    }

    public void setFallbackExecutor(Executor fallabck) {
        this.fallback = fallabck;
    }

    public Executor getFallbackExecutor() {
        return fallback;
    }

    public void addRule(Rule rule, Executor executor) {
        executorMap.put(rule, executor);
        for (Judge j : judgeList)
            j.addRule(rule);
    }

    public void removeRule(Rule rule) {
        executorMap.remove(rule);
        for (Judge j : judgeList)
            j.removeRule(rule);
    }

    public Executor getExecutor(Case executable) {
        if (executable == null)
            throw new IllegalArgumentException();
        Rule rule = null;
        for (Judge j : judgeList) {
            rule = j.sentence(executable);
            if (rule != null)
                break;
        }
        Executor executor = executorMap.get(rule);
        return executor != null ? executor : fallback;
    }
}
