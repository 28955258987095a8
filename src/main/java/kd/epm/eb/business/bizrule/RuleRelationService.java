package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.JsonUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class RuleRelationService {

    private static final RuleRelationService INSTANCE = new RuleRelationService();

    public static RuleRelationService getInstance() {
        return INSTANCE;
    }

    private RuleRelationService() {
    }

    /** Copies of the rules, which callers may change without touching the loaded ones. */
    public List<RuleDto> rebuildRightMember(List<RuleDto> rules, IModelCacheHelper modelCache) {
        return rules.stream().map(RuleDto::copy).collect(Collectors.toList());
    }

    /**
     * Whether next reads what pre writes: 0 when a reference of next without offset meets pre's
     * left members, else the offset of one with offset that meets, else Integer.MAX_VALUE. A
     * dimension that neither the reference nor next's left members name is not restricted.
     */
    public int isRuleSuccessor(RuleDto pre, RuleDto next, IModelCacheHelper modelCache) {
        String period = SysDimensionEnum.BudgetPeriod.getNumber();
        int result = Integer.MAX_VALUE;
        for (Map.Entry<String, Map<String, Set<String>>> reference : next.getRightMembers().entrySet()) {
            int offset = next.getOffsetMap().getOrDefault(reference.getKey(), 0);
            boolean meets = pre.getLeftMembers().entrySet().stream().allMatch(dimension -> {
                Set<String> read = reference.getValue().getOrDefault(dimension.getKey(), next.getLeftMembers().get(dimension.getKey()));
                if (read == null) {
                    return true;
                }
                if (offset != 0 && period.equals(dimension.getKey())) {
                    read = read.stream().map(number -> modelCache.getMemberOffset(period, number, offset))
                            .filter(Objects::nonNull).map(Member::getNumber).collect(Collectors.toSet());
                }
                return !Collections.disjoint(read, dimension.getValue());
            });
            if (meets && offset == 0) {
                return 0;
            }
            if (meets) {
                result = offset;
            }
        }
        return result;
    }

    /** True when every dimension named by both has a member in common. */
    public boolean checkRelate(Map<String, Set<String>> leftMembers, Map<String, Set<String>> templateScope) {
        return leftMembers.entrySet().stream().filter(e -> templateScope.containsKey(e.getKey()))
                .allMatch(e -> !Collections.disjoint(e.getValue(), templateScope.get(e.getKey())));
    }

    public long getBusinessmodelId(Long ruleId) {
        return QueryServiceHelper.queryOne("eb_bizruleset", "bizctrlrange.id", new QFilter("id", "=", ruleId).toArray())
                .getLong("bizctrlrange.id");
    }

    /** Writes to each template of the business model the enabled rules that touch its scope. */
    public void reassignRuleToTemplateByBizctrlrange(long bizctrlrangeid) {
        List<RuleDto> rules = RuleService.getInstance().listRuleFromCache2(bizctrlrangeid);
        List<Object[]> params = new ArrayList<>();
        for (DynamicObject template : QueryServiceHelper.query("eb_template", "id,scope",
                new QFilter("bizctrlrange.id", "=", bizctrlrangeid).toArray())) {
            Map<String, Set<String>> scope = JsonUtils.parse(template.getString("scope"), new TypeReference<Map<String, Set<String>>>() {});
            String ruleIds = rules.stream().filter(rule -> checkRelate(rule.getLeftMembers(), scope))
                    .map(rule -> rule.getId().toString()).collect(Collectors.joining(","));
            params.add(new Object[] {ruleIds, template.getLong("id")});
        }
        DB.executeBatch(BgBaseConstant.epm, "update t_eb_template set frules = ? where fid = ?", params);
    }
}
