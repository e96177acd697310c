/*
 * A small in-memory cache that keeps the most recently used entries and drops the oldest.
 */
package com.lannodex.commons.commons.core.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleCache<K, V> extends LinkedHashMap<K, V> {

    private static final int MAX_ENTRIES = 20;

    public SimpleCache() {
        super(16, 0.75f, true);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > MAX_ENTRIES;
    }
}
