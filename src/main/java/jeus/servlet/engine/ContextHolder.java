package jeus.servlet.engine;

import java.util.ArrayList;
import java.util.List;

public class ContextHolder {
    private List<Context> contextList = new ArrayList<>();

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
        if (contextList.size() == 1) {
            return contextList.get(0);
        }
        return strategy.select(contextList);
    }

    public interface Selector {
		Context select(List<Context> contexts);
    }
}
