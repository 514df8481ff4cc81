// Stand-in for the host's naming environment of a module: the java:comp/env names it declares and the classes already searched for annotations.
package jeus.container.namingenv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** No naming service runs, so the entries are kept for the duplicate checks only. */
public class NamingEnvironment {
    private final Map<String, Object> entries = new LinkedHashMap<>();
    private final Set<Class> checkedClasses = new LinkedHashSet<>();

    /** Adds an entry; the same name with another definition is a duplicate. */
    public synchronized void addEntry(String name, Object definition) throws DuplicateEntryException {
        Object old = entries.putIfAbsent(name, definition);
        if (old != null && !old.equals(definition)) {
            throw new DuplicateEntryException(name);
        }
    }

    public synchronized boolean isCheckedClass(Class clazz) {
        return checkedClasses.contains(clazz);
    }

    public synchronized void addCheckedClassList(List<Class> classes) {
        checkedClasses.addAll(classes);
    }

    public synchronized Collection<Class> getCheckedClassList() {
        return new ArrayList<>(checkedClasses);
    }

    /** Takes in another environment's entries. */
    public void mergeWith(NamingEnvironment other) throws DuplicateEntryException {
        Map<String, Object> otherEntries;
        synchronized (other) {
            otherEntries = new LinkedHashMap<>(other.entries);
        }
        for (Map.Entry<String, Object> e : otherEntries.entrySet()) {
            addEntry(e.getKey(), e.getValue());
        }
    }

    public synchronized void clear() {
        entries.clear();
        checkedClasses.clear();
    }
}
