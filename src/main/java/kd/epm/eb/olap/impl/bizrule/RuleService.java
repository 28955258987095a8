/*
 * Loads a business model's rules from eb_bizruleset into RuleDto objects and keeps a
 * per-business-model cache of the enabled ones. listRuleFromCache2 fills an entry on first use
 * through listRule, and deleteRuleFromCache drops it so the next call queries again.
 */
package kd.epm.eb.olap.impl.bizrule;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class RuleService {

    private static final RuleService INSTANCE = new RuleService();
    /**
     * Every column RuleDto's constructor reads must be listed here, or the row does not carry it.
     */
    private static final String FIELDS = "id,number,name,groupid,model,status,skipself,maindimension,leftmembers,rightmembers,offsetmap,successors";

    private final Map<Long, List<RuleDto>> enabledRules = new ConcurrentHashMap<>();

    public static RuleService getInstance() {
        return INSTANCE;
    }

    private RuleService() {
    }

    /** The rules of a business model; a null status or ids filters nothing. */
    public List<RuleDto> listRule(long bizctrlrangeid, Boolean status, Collection<Long> ids) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("bizctrlrange.id", "=", bizctrlrangeid);
        if (status != null) {
            qfBuilder.add("status", "=", status);
        }
        // The ids filter runs in memory after every row of the business model is read, so an empty
        // ids collection yields an empty list.
        return QueryServiceHelper.query("eb_bizruleset", FIELDS, qfBuilder.toArrays()).stream().map(RuleDto::new)
                .filter(rule -> ids == null || ids.contains(rule.getId())).collect(Collectors.toList());
    }

    /** The enabled rules of a business model, cached until deleteRuleFromCache. */
    public List<RuleDto> listRuleFromCache2(long bizctrlrangeid) {
        return enabledRules.computeIfAbsent(bizctrlrangeid, id -> listRule(id, true, null));
    }

    public void deleteRuleFromCache(long bizctrlrangeid) {
        enabledRules.remove(bizctrlrangeid);
    }
}
