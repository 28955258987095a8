package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.Map;
import java.util.Set;

/** A data template whose change triggers rules: its scope, dimension to members. */
public class RuleTemplateInfo {

    private final Map<String, Set<String>> templateScope;

    public RuleTemplateInfo(Map<String, Set<String>> templateScope) {
        this.templateScope = templateScope;
    }

    public Map<String, Set<String>> getTemplateScope() {
        return templateScope;
    }
}
