/*
 * Holds contexts newest first in a copy-on-write list, so readers can iterate while contexts are
 * added or removed. getContext works on an array snapshot: a single context is returned directly,
 * otherwise the given Selector chooses.
 */
package jeus.servlet.engine;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContextHolder {
    private List<Context> contextList = new CopyOnWriteArrayList<>();

    public boolean isEmpty() {
        return this.contextList.isEmpty();
    }

    void addContext(Context context) {
        contextList.add(0, context); // insert first
    }

    void removeContext(Context context) {
        contextList.remove(context);
    }

    public List<Context> getContextList() {
        return contextList;
    }

    public Context getContext(Selector strategy) {
        // The length check and the selection see the same snapshot; with no contexts the selector
        // receives an empty list.
        Context[] snapshot = contextList.toArray(new Context[0]);
        if (snapshot.length == 1) {
            return snapshot[0];
        }
        return strategy.select(Arrays.asList(snapshot));
    }

    public interface Selector {
		Context select(List<Context> contexts);
    }
}
