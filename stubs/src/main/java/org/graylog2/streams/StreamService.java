// Stand-in for the host server's class.
package org.graylog2.streams;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

import org.graylog2.plugin.streams.Stream;

@Singleton
public class StreamService {
    /**
     * Memory only; the server stores streams in MongoDB.
     */
    private final List<Stream> streams = new CopyOnWriteArrayList<>();

    public List<Stream> loadAll() {
        return List.copyOf(streams);
    }

    public String save(Stream stream) {
        streams.add(stream);
        return stream.getId();
    }
}
