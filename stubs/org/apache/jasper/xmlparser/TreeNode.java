// Replacement for Jasper's former org.apache.jasper.xmlparser.TreeNode (gone from Jasper 9).
package org.apache.jasper.xmlparser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** One element of a parsed XML document: its name, text body and child elements. */
public class TreeNode {
    private final String name;
    private final StringBuilder body = new StringBuilder();
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(String name, TreeNode parent) {
        this.name = name;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    /** The element's own text, or null when it has none. */
    public String getBody() {
        return body.length() == 0 ? null : body.toString();
    }

    void appendBody(String text) {
        body.append(text);
    }

    /** The first child with this name, or null. */
    public TreeNode findChild(String name) {
        for (TreeNode child : children) {
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }

    /** The children with this name, in document order. */
    public Iterator<TreeNode> findChildren(String name) {
        List<TreeNode> found = new ArrayList<>();
        for (TreeNode child : children) {
            if (child.name.equals(name)) {
                found.add(child);
            }
        }
        return found.isEmpty() ? Collections.<TreeNode>emptyIterator() : found.iterator();
    }
}
