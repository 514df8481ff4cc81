/*
 * Presents two name enumerations as one sequence: every name from the first enumeration, then
 * those of the parent. No duplicate check is made, so a name present in both is returned twice.
 */
package jeus.servlet.util;

import java.util.Enumeration;

/**
 * Enumeration of attribute names which takes parent's(such as session's or context's) into account
 * 
 *
 */
public class AttributeNamesEnumerator implements Enumeration<String>{
    
    private final Enumeration<String> thisEnumeration;
    private final Enumeration<String> parentEnumeration;
    
    public AttributeNamesEnumerator (Enumeration<String> thisEnumeration, Enumeration<String> parentEnumeration) {
        this.thisEnumeration = thisEnumeration;
        this.parentEnumeration = parentEnumeration;
    }

    @Override
    public boolean hasMoreElements() {
        return thisEnumeration.hasMoreElements() || parentEnumeration.hasMoreElements();
    }

    @Override
    public String nextElement() {
        // Once the first enumeration is exhausted, calls fall through to the parent; when the
        // parent is also empty, its own nextElement decides what happens.
        if (thisEnumeration.hasMoreElements()) {
            return thisEnumeration.nextElement();
        }
        return parentEnumeration.nextElement();
    }

}
