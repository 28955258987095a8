/*
 * Turns one rule row into an object: scalar columns are copied and the three JSON columns are
 * parsed into maps of dimension number to member numbers, with the read side keyed first by
 * reference. Every field but successors is final, so successors is the only state a caller can
 * change, and copy gives a second object for that. The getters return the parsed maps themselves,
 * not copies.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.utils.JsonUtils;

/** A budget rule: the cells it writes (left members) and the ones it reads (right members). */
public class RuleDto implements Cloneable {

    private final Long id;
    private final String number;
    private final String name;
    private final Long groupId;
    private final Long modelId;
    private final boolean status;
    private final boolean skipSelf;
    private final Long mainDimensionId;
    private final Map<String, Set<String>> leftMembers;
    private final Map<String, Map<String, Set<String>>> rightMembers;
    private final Map<String, Integer> offsetMap;
    /**
     * Not final, so a copy can take recomputed successors while the loaded rule keeps the stored
     * text.
     */
    private String successors;

    /** A row of eb_bizruleset. */
    public RuleDto(DynamicObject row) {
        id = row.getLong("id");
        number = row.getString("number");
        name = row.getString("name");
        groupId = row.getLong("groupid");
        modelId = row.getLong("model");
        status = row.getBoolean("status");
        skipSelf = row.getBoolean("skipself");
        mainDimensionId = row.getLong("maindimension");
        // A blank JSON column parses as an empty map, so a rule with nothing stored here has no
        // dimensions rather than a null map.
        leftMembers = JsonUtils.parse(row.getString("leftmembers"), new TypeReference<Map<String, Set<String>>>() {});
        rightMembers = JsonUtils.parse(row.getString("rightmembers"), new TypeReference<Map<String, Map<String, Set<String>>>>() {});
        offsetMap = JsonUtils.parse(row.getString("offsetmap"), new TypeReference<Map<String, Integer>>() {});
        successors = row.getString("successors");
    }

    /** A copy whose successors may be set apart from this rule's. */
    public RuleDto copy() {
        try {
            // Object.clone copies each field's reference, so the copy shares the member maps with
            // this rule; only reassigning successors sets them apart. The class implements
            // Cloneable, so the catch below is not reached in practice.
            return (RuleDto) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Long getGroupId() {
        return groupId;
    }

    public Long getModelId() {
        return modelId;
    }

    public boolean getStatus() {
        return status;
    }

    public boolean isSkipSelf() {
        return skipSelf;
    }

    public Long getMainDimensionId() {
        return mainDimensionId;
    }

    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }

    /** Reference key to dimension to members. */
    public Map<String, Map<String, Set<String>>> getRightMembers() {
        return rightMembers;
    }

    /** Reference key to period offset. */
    public Map<String, Integer> getOffsetMap() {
        return offsetMap;
    }

    /** Comma-joined rule ids. */
    public String getSuccessors() {
        return successors;
    }

    public void setSuccessors(String successors) {
        this.successors = successors;
    }
}
