// Stand-in for the host server's class.
package org.graylog2.indexer.indices;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.inject.Singleton;

import org.graylog2.indexer.IndexSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indices with their documents in memory. An index is healthy once created.
 */
@Singleton
public class Indices {
    private static final Logger LOG = LoggerFactory.getLogger(Indices.class);

    private final Map<String, List<Map<String, Object>>> documents = new ConcurrentHashMap<>();
    private final Set<String> readOnlyIndices = ConcurrentHashMap.newKeySet();

    public static void checkIfHealthy(HealthStatus healthStatus, Function<HealthStatus, RuntimeException> errorSupplier) {
        if (healthStatus != HealthStatus.GREEN) {
            throw errorSupplier.apply(healthStatus);
        }
    }

    public boolean exists(String index) {
        return documents.containsKey(index);
    }

    public boolean create(String index, IndexSet indexSet) {
        LOG.info("Creating index {} in index set {}", index, indexSet.getIndexPrefix());
        return documents.putIfAbsent(index, new CopyOnWriteArrayList<>()) == null;
    }

    /**
     * Answers at once from the in-memory map, where the host waits on the search cluster for the
     * index to recover.
     */
    public HealthStatus waitForRecovery(String index) {
        return exists(index) ? HealthStatus.GREEN : HealthStatus.RED;
    }

    /**
     * Only logs here; the host marks the index as reopened in the search cluster.
     */
    public void markIndexReopened(String index) {
        LOG.info("Marked index {} as reopened", index);
    }

    public void indexDocument(String index, Map<String, Object> document) {
        documents.get(index).add(document);
    }

    public long numberOfMessages(String index) {
        return documents.get(index).size();
    }

    public void setReadOnly(String index) {
        readOnlyIndices.add(index);
    }

    public boolean isReadOnly(String index) {
        return readOnlyIndices.contains(index);
    }

    public Set<String> getIndices() {
        return new TreeSet<>(documents.keySet());
    }
}
