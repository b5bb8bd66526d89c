// Stand-in for the host server's class.
package org.graylog2.indexer;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

@Singleton
public class IndexSetRegistry {
    private final Set<IndexSet> indexSets = ConcurrentHashMap.newKeySet();

    public Set<IndexSet> getAll() {
        return Set.copyOf(indexSets);
    }

    /**
     * The host's registry has no add method.
     */
    public void add(IndexSet indexSet) {
        indexSets.add(indexSet);
    }
}
