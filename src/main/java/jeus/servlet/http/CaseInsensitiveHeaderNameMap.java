/*
 * Wraps a map of header names to value lists so that lookups ignore letter case, while keys keep
 * the case they were stored with. A second map indexes each lower-cased name to one stored key.
 * The get, containsKey and remove methods try the exact key first and fall back to that index, and
 * put, remove and clear update both maps. An unmodifiable flag, which can be changed at any time,
 * makes the mutators and iterator removal throw UnsupportedOperationException. The key, value and
 * entry views read the backing map directly and send changes back through this class.
 */
package jeus.servlet.http;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jeus.util.StringUtil;

public class CaseInsensitiveHeaderNameMap<T> implements Map<String, List<T>> {
    /**
     * Backing map keyed by names in their stored case; the wrapping constructor keeps the caller's
     * map itself, so the caller sees every change made here.
     */
    private final Map<String, List<T>> headers;
    /**
     * Maps a lower-cased name to the single stored key it resolves to; when several stored keys
     * differ only by case, just one of them is indexed.
     */
    private final Map<String, String> lowerCaseNameToRealNames;
    /**
     * When true, put, remove, putAll, clear and iterator removal throw
     * UnsupportedOperationException.
     */
    private boolean unmodifiable;

    public CaseInsensitiveHeaderNameMap() {
        this.headers = new java.util.HashMap();
        this.unmodifiable = false;
        this.lowerCaseNameToRealNames = new java.util.HashMap();
    }

    /**
     * Indexes the existing keys; if two of them differ only by case, the one iterated last takes
     * the index entry.
     */
    public CaseInsensitiveHeaderNameMap(java.util.Map<String, List<T>> warppedMap, boolean unmodifiable) {
        this.headers = warppedMap;
        this.unmodifiable = unmodifiable;
        this.lowerCaseNameToRealNames = new java.util.HashMap();

        for (String realName : warppedMap.keySet()) {
            this.lowerCaseNameToRealNames.put(StringUtil.toLowerCase(realName), realName);
        }
    }

    /**
     * Can be switched after construction, because each mutating call checks the flag again.
     */
    public void unmodifiable(boolean unmodifiable) {
        this.unmodifiable = unmodifiable;
    }

    @Override
    public int size() {
        return this.headers.size();
    }

    @Override
    public boolean isEmpty() {
        return this.headers.isEmpty();
    }

    @Override
    public boolean containsKey(java.lang.Object key) {
        // The exact match comes first, so a correctly cased name costs one lookup; a non-String
        // key that misses here fails the cast below with ClassCastException.
        if (this.headers.containsKey(key)) {
            return true;
        }

        String lowerCaseKey = StringUtil.toLowerCase((String) key);
        return this.lowerCaseNameToRealNames.containsKey(lowerCaseKey);
    }

    @Override
    public boolean containsValue(java.lang.Object value) {
        return this.headers.containsValue(value);
    }

    @Override
    public List<T> get(java.lang.Object key) {
        // Example: with stored key "Content-Type", get("content-type") misses the exact lookup,
        // finds "Content-Type" through the index and returns its list.
        List<T> removedValues = this.headers.get(key);
        if (removedValues == null) {
            String lowerCaseKey = StringUtil.toLowerCase((String) key);
            String realKey = this.lowerCaseNameToRealNames.get(lowerCaseKey);
            if (realKey != null) {
                removedValues = this.headers.get(realKey);
            }
        }
        return removedValues;
    }

    public List<T> put(String key, T element) {
        // Appends to the list found under any case, then stores that list back under the key
        // exactly as given; it returns the whole list, not the previous value.
        List<T> values = get(key);
        if (values == null) {
            values = new ArrayList();
        }
        values.add(element);
        put(key, values);
        return values;
    }

    @Override
    public List<T> put(String key, List<T> values) {
        if (this.unmodifiable) {
            throw new UnsupportedOperationException();
        }

        List<T> replacedValues = this.headers.put(key, values);
        // The index is written only when the exact key is new, so replacing an existing key's list
        // leaves the index unchanged, and a newly added case variant takes over the index entry.
        if (replacedValues == null) {
            String lowerCaseKey = StringUtil.toLowerCase(key);
            this.lowerCaseNameToRealNames.put(lowerCaseKey, key);
        }
        return replacedValues;
    }

    @Override
    public List<T> remove(java.lang.Object key) {
        if (this.unmodifiable) {
            throw new UnsupportedOperationException();
        }

        // Exact removal comes first; on a miss the name is resolved through the index, and both
        // the index entry and the stored key are removed.
        List<T> removedValues = this.headers.remove(key);
        if (removedValues == null) {
            String lowerCaseKey = StringUtil.toLowerCase((String) key);
            String realKey = this.lowerCaseNameToRealNames.remove(lowerCaseKey);
            if (realKey != null) {
                removedValues = this.headers.remove(realKey);
            }
        } else {
            // An exact removal drops the index entry if it pointed here and re-points it to a
            // remaining variant of the same name, if any.
            String lowerCaseKey = StringUtil.toLowerCase((String) key);
            if (key.equals(this.lowerCaseNameToRealNames.get(lowerCaseKey))) {
                this.lowerCaseNameToRealNames.remove(lowerCaseKey);
                for (String realName : this.headers.keySet()) {
                    if (lowerCaseKey.equals(StringUtil.toLowerCase(realName))) {
                        this.lowerCaseNameToRealNames.put(lowerCaseKey, realName);
                    }
                }
            }
        }
        return removedValues;
    }

    @Override
    public void putAll(java.util.Map<? extends String, ? extends List<T>> headers) {
        if (this.unmodifiable) {
            throw new UnsupportedOperationException();
        }

        for (Entry<? extends String, ? extends List<T>> e : headers.entrySet()) {
            // Each entry goes through put so the index also learns the new names.
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public void clear() {
        if (this.unmodifiable) {
            throw new UnsupportedOperationException();
        }

        this.lowerCaseNameToRealNames.clear();
        this.headers.clear();
    }

    @Override
    public java.util.Set<String> keySet() {
        // Views are built on first use and cached; they hold no state of their own and read
        // headers on every call.
        InternalKeySet keySet = internalKeySet;
        if (keySet == null) {
            internalKeySet = keySet = new InternalKeySet();
        }
        return keySet;
    }

    @Override
    public java.util.Collection<List<T>> values() {
        InternalValues values = internalValues;
        if (values == null) {
            internalValues = values = new InternalValues();
        }
        return values;
    }

    @Override
    public java.util.Set<Entry<String, List<T>>> entrySet() {
        InternalEntrySet entrySet = internalEntrySet;
        if (entrySet == null) {
            internalEntrySet = entrySet = new InternalEntrySet();
        }
        return entrySet;
    }

    private volatile InternalKeySet internalKeySet;
    private volatile InternalValues internalValues;
    private volatile InternalEntrySet internalEntrySet;

    /**
     * Key view whose membership test and removal use the case-insensitive map methods, while
     * iteration yields keys in their stored case.
     */
    private final class InternalKeySet extends java.util.AbstractSet<String> {
        @Override
        public java.util.Iterator<String> iterator() {
            return new InternalIterator<String>(CaseInsensitiveHeaderNameMap.this.headers.keySet().iterator()) {
                @Override
                public void remove() {
                    // After the backing map drops the key, the index entry for its lower-cased
                    // name is dropped as well, so later case-insensitive lookups no longer find
                    // it.
                    super.remove();
                    String removedLowerCaseKey = StringUtil.toLowerCase((String) currentKey);
                    CaseInsensitiveHeaderNameMap.this.lowerCaseNameToRealNames.remove(removedLowerCaseKey);
                }
            };
        }

        @Override
        public int size() {
            return CaseInsensitiveHeaderNameMap.this.size();
        }

        @Override
        public boolean contains(java.lang.Object v) {
            return CaseInsensitiveHeaderNameMap.this.containsKey(v);
        }

        @Override
        public boolean remove(java.lang.Object o) {
            return CaseInsensitiveHeaderNameMap.this.remove(o) != null;
        }

        @Override
        public void clear() {
            CaseInsensitiveHeaderNameMap.this.clear();
        }
    }

    /**
     * Values view; iteration and the membership test read the backing map's lists directly.
     */
    private final class InternalValues extends java.util.AbstractCollection<List<T>> {
        @Override
        public java.util.Iterator<List<T>> iterator() {
            return new InternalIterator<List<T>>(CaseInsensitiveHeaderNameMap.this.headers.values().iterator());
        }

        @Override
        public int size() {
            return CaseInsensitiveHeaderNameMap.this.size();
        }

        @Override
        public boolean contains(java.lang.Object v) {
            return CaseInsensitiveHeaderNameMap.this.containsValue(v);
        }

        @Override
        public void clear() {
            CaseInsensitiveHeaderNameMap.this.clear();
        }
    }

    private final class InternalEntrySet extends java.util.AbstractSet<java.util.Map.Entry<String, List<T>>> {
        public java.util.Iterator<Entry<String, List<T>>> iterator() {
            return new InternalIterator<Entry<String, List<T>>>(CaseInsensitiveHeaderNameMap.this.headers.entrySet().iterator()) {
                @Override
                public void remove() {
                    super.remove();
                    String removedLowerCaseKey = StringUtil.toLowerCase((String) currentKey.getKey());
                    CaseInsensitiveHeaderNameMap.this.lowerCaseNameToRealNames.remove(removedLowerCaseKey);
                }
            };
        }

        public int size() {
            return CaseInsensitiveHeaderNameMap.this.size();
        }

        public void clear() {
            CaseInsensitiveHeaderNameMap.this.clear();
        }

        @Override
        public boolean contains(java.lang.Object o) {
            // Matches the key case-insensitively, then requires the stored list to equal the
            // entry's value.
            if (!(o instanceof Entry)) {
                return false;
            }

            Entry<String, List<T>> e = (Entry<String, List<T>>) o;
            List<T> candidate = CaseInsensitiveHeaderNameMap.this.get(e.getKey());
            if ((candidate == null) || (!candidate.equals(e.getValue()))) {
                return false;
            }
            return true;
        }

        @Override
        public boolean remove(java.lang.Object o) {
            if (!(o instanceof Entry)) {
                return false;
            }

            Entry<String, List<T>> e = (Entry<String, List<T>>) o;
            // Removes the mapping for the entry's key, resolved case-insensitively, without
            // comparing the entry's value.
            return CaseInsensitiveHeaderNameMap.this.remove(e.getKey()) != null;
        }
    }

    /**
     * Delegates to the backing map's iterator and records the last returned element, so subclasses
     * can clean up the index in remove.
     */
    private class InternalIterator<K> implements java.util.Iterator<K> {
        private final java.util.Iterator<K> realIterator;
        protected K currentKey; // for override

        private InternalIterator(java.util.Iterator<K> realIterator) {
            this.realIterator = realIterator;
        }

        @Override
        public boolean hasNext() {
            return this.realIterator.hasNext();
        }

        @Override
        public K next() {
            K next = this.realIterator.next();
            this.currentKey = next;
            return next;
        }

        public void remove() {
            // Checked before the backing removal, so an unmodifiable map is left unchanged.
            if (CaseInsensitiveHeaderNameMap.this.unmodifiable) {
                throw new UnsupportedOperationException();
            }
            this.realIterator.remove();
        }
    }
}
