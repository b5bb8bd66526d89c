// Stand-in for the host server's class.
package org.graylog2.audit;

import org.graylog2.plugin.system.NodeId;

public record AuditActor(String urn) {
    public static AuditActor system(NodeId nodeId) {
        return new AuditActor("urn:node:" + nodeId.getNodeId());
    }
}
