/*
 * Holds a rule's id, number and name and two sets of successor rule ids, plain and offset, which
 * callers fill through the add methods and read back as the live sets. Because equals and hashCode
 * use only the id, an id-only node from the one-argument constructor works as a lookup key for the
 * full node in sets and graphs.
 */
package kd.epm.eb.business.bizrule.entity;

import java.util.HashSet;
import java.util.Set;

/** A rule in an execution graph, equal to another by id alone; its text is the rule number. */
public class GraphNode {

    private final Long nodeId;
    private final String nodeNumber;
    private final String nodeName;
    private final Set<Long> successors = new HashSet<>();
    private final Set<Long> offsetSuccessors = new HashSet<>();

    public GraphNode(Long nodeId) {
        this(nodeId, null, null);
    }

    public GraphNode(Long nodeId, String nodeNumber, String nodeName) {
        this.nodeId = nodeId;
        this.nodeNumber = nodeNumber;
        this.nodeName = nodeName;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public String getNodeNumber() {
        return nodeNumber;
    }

    public Set<Long> getSuccessors() {
        return successors;
    }

    public Set<Long> getOffsetSuccessors() {
        return offsetSuccessors;
    }

    public void addSuccessor(Long ruleId) {
        successors.add(ruleId);
    }

    public void addOffsetSuccessor(Long ruleId) {
        offsetSuccessors.add(ruleId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GraphNode && nodeId.equals(((GraphNode) o).nodeId);
    }

    @Override
    public int hashCode() {
        return nodeId.hashCode();
    }

    @Override
    public String toString() {
        // Null for a node built from an id alone.
        return nodeNumber;
    }
}
