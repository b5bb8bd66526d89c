// Stand-in for the host server's class.
package org.graylog2.audit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AuditEventSender {
    private static final Logger LOG = LoggerFactory.getLogger(AuditEventSender.class);

    /**
     * Records each sent event in memory as well as logging it; the host's audit sender keeps no
     * such list and has no getSentEvents.
     */
    private final List<String> sentEvents = new CopyOnWriteArrayList<>();

    public void success(AuditActor actor, String type, Map<String, Object> context) {
        send("success", actor, type, context);
    }

    public void failure(AuditActor actor, String type, Map<String, Object> context) {
        send("failure", actor, type, context);
    }

    private void send(String outcome, AuditActor actor, String type, Map<String, Object> context) {
        LOG.info("Audit {} {} by {}: {}", outcome, type, actor.urn(), context);
        sentEvents.add(outcome + " " + type);
    }

    /**
     * Each event sent so far, as "success type" or "failure type".
     */
    public List<String> getSentEvents() {
        return sentEvents;
    }
}
