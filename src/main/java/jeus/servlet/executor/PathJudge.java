/*
 * Finds the rule registered for a case's path or, failing that, for the nearest enclosing path
 * produced by PathUtil.stepDown.
 */
package jeus.servlet.executor;

import java.util.Map;

import jeus.servlet.util.PathUtil;
import jeus.util.collections.CopyOnWriteHashMap;

public class PathJudge implements Judge {
    private Map<String, Rule> pathMap = new CopyOnWriteHashMap<String, Rule>();

    @Override
    public void addRule(Rule rule) {
        pathMap.put(rule.path(), rule);
    }

    @Override
    public void removeRule(Rule rule) {
        pathMap.remove(rule.path());
    }

    @Override
    public Rule sentence(Case c) {
        String path = c.path();
        if (path.isEmpty())
            return null;
        // The exact path is tried first; "/" is the last key looked up before the loop gives up
        // and returns null.
        Rule rule = pathMap.get(path);
        // walk up the path until a rule matches or the root is reached
        while (rule == null) {
            path = PathUtil.stepDown(path);
            rule = pathMap.get(path);
            if (path.equals("/"))
                break;
        }
        return rule;
    }
}
