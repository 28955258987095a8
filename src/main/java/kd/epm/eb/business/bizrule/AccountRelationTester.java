package kd.epm.eb.business.bizrule;

import java.util.HashSet;
import java.util.Set;

/**
 * Marks the rule pairs to recompute in a partial rebuild: the current rules, the rules that write
 * an Account member a current rule reads (precursors) and those that read one it writes (successors).
 */
public class AccountRelationTester {

    private final boolean init;
    private Set<Long> currentRule = new HashSet<>();
    private final Set<Long> precursors = new HashSet<>();
    private final Set<Long> successors = new HashSet<>();

    public AccountRelationTester(boolean init) {
        this.init = init;
    }

    public boolean isInit() {
        return init;
    }

    public void setCurrentRule(Set<Long> currentRule) {
        this.currentRule = currentRule;
    }

    public void addPrecursor(Long ruleId) {
        precursors.add(ruleId);
    }

    public void addSuccessor(Long ruleId) {
        successors.add(ruleId);
    }

    public boolean testCurrent(Long ruleId) {
        return currentRule.contains(ruleId);
    }

    public boolean testRelation(Long pre, Long next) {
        return testCurrent(pre) && successors.contains(next) || testCurrent(next) && precursors.contains(pre);
    }
}
