package jeus.servlet.util;

import java.util.HashSet;

/**
 * A HashSet whose toString puts each element on a line of its own, for logs of many entries.
 */
public class LinePrintHashSet<E> extends HashSet<E> {

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (E element : this) {
            builder.append(System.lineSeparator()).append(element);
        }
        return builder.toString();
    }
}
