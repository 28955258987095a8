/*
 * Runs RuleGraphService and RuleRelationService against rows inserted straight into the rule,
 * template, dimension and parameter tables, then reads the results back through
 * QueryServiceHelper. The rule helpers write Account-only member JSON, with the read account under
 * reference key r1. chain builds a fixed graph from stored successors that several tests walk.
 * Assertions compare rule numbers or ids and the comma-joined successors and offsetsuccessors
 * columns.
 */
package kd.epm.eb.business.bizrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.graph.MutableGraph;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;

import org.junit.Test;

/** Each model id is one test's own data: its business model and rule ids (model * 100 + n) share it. */
public class RuleGraphServiceTest {

    private final RuleGraphService service = RuleGraphService.getInstance();

    private static void insert(String table, String columns, Object... values) {
        // One placeholder per value, so any column count works; the values are bound as a
        // single-row batch.
        DB.executeBatch(BgBaseConstant.epm, "insert into " + table + " (" + columns + ") values ("
                + String.join(", ", Collections.nCopies(values.length, "?")) + ")", Collections.singletonList(values));
    }

    private static void rule(long model, int n, long group, boolean status, String left, String right, String offsets, String successors) {
        // fbizctrlrange reuses the model id, so each test's rules form one business model; the
        // number R<n> is what the graph assertions compare.
        insert("t_eb_bizruleset", "fid, fnumber, fmodel, fbizctrlrange, fgroupid, fruletype, fstatus, fskipself, fleftmembers, frightmembers, foffsetmap, fsuccessors",
                model * 100 + n, "R" + n, model, model, group, "0", status, false, left, right, offsets, successors);
    }

    /** A rule that writes account w and reads account r. */
    private static void rule(long model, int n, String w, String r) {
        rule(model, n, 1, true, writes(w), reads(r), null, null);
    }

    private static String writes(String account) {
        return "{\"Account\":[\"" + account + "\"]}";
    }

    private static String reads(String account) {
        // Right members JSON with the single reference key r1; without an offsetmap that reference
        // has no period offset.
        return "{\"r1\":" + writes(account) + "}";
    }

    private static DynamicObject row(String entity, String fields, String property, long id) {
        return QueryServiceHelper.queryOne(entity, fields, new QFilter(property, "=", id).toArray());
    }

    private static Set<String> successors(long ruleId) {
        // Splitting an empty stored string gives one empty element, so a rule with no successors
        // reads as {""}.
        return new HashSet<>(Arrays.asList(row("eb_bizruleset", "successors", "id", ruleId).getString("successors").split(",")));
    }

    private static Set<String> numbers(MutableGraph<GraphNode> graph) {
        return graph.nodes().stream().map(GraphNode::getNodeNumber).collect(Collectors.toSet());
    }

    @Test
    public void updateByBizCtrlRangeStoresSuccessorsAndLogsTheChange() throws InterruptedException {
        rule(1, 1, "A2", "A1");
        rule(1, 2, "A3", "A2");
        // The context built from 7 is expected to appear later as the change log's creator.
        RequestContext.set(new RequestContext(7L));
        service.updateGraphByBizCtrlRange(1L, null, 1L);
        // R2 reads A2, which R1 writes, so R1 stores 102; R2 has no successor and stores an empty
        // string.
        assertEquals(Collections.singleton("102"), successors(101));
        assertEquals(Collections.singleton(""), successors(102));
        DynamicObject log = null;
        // Polls up to 50 times at 100 ms, as the log row is not expected to exist as soon as the
        // update returns.
        for (int i = 0; i < 50 && log == null; i++) {
            Thread.sleep(100);
            log = row("eb_rule_graph_change_log", "creator,graph", "bizctrlrange", 1L);
        }
        assertEquals(7L, log.getLong("creator"));
        assertTrue(log.getString("graph").contains("<R1 -> R2>"));
    }

    @Test
    public void updateByRuleGroupWithPartSwitchRecomputesOnlyTheGroupsPairs() {
        // With partswitch on, the group update is expected to recompute only pairs that touch
        // group 2 and keep other stored successors.
        insert("t_eb_ctrlparam", "fmodel, ftype, fparams", 2L, "BGMD_RULE", "{\"partswitch\":true}");
        rule(2, 1, 1, true, writes("A2"), reads("A1"), null, "203");
        rule(2, 2, 2, true, writes("A3"), reads("A2"), null, null);
        rule(2, 3, 1, true, writes("A4"), reads("A9"), null, null);
        // R4 reads A2 just as R2 does, so only the group restriction keeps 204 out of R1's
        // successors.
        rule(2, 4, 1, true, writes("A5"), reads("A2"), null, null);
        service.updateGraphByRuleGroupId(2L, 2L);
        // R1 gains R2 of the group and keeps its stored R3; R4 is outside the group's pairs.
        assertEquals(new HashSet<>(Arrays.asList("202", "203")), successors(201));
    }

    @Test
    public void updateByModelAssignsRulesToTemplates() {
        insert("t_eb_businessmodel", "fid, fmodel", 3L, 3L);
        insert("t_eb_template", "fid, fbizctrlrange, fscope", 3L, 3L, "{\"Account\":[\"A2\",\"A3\"],\"Entity\":[\"E1\"]}");
        // R1 meets the scope in Account but not in Entity; R2 names no Entity.
        rule(3, 1, 1, true, "{\"Account\":[\"A2\"],\"Entity\":[\"E2\"]}", reads("A1"), null, null);
        rule(3, 2, "A3", "A2");
        service.updateGraphByModel(3L);
        assertEquals(Collections.singleton("302"), successors(301));
        assertEquals("302", row("eb_template", "rules", "id", 3L).getString("rules"));
    }

    @Test
    public void dagGraphComesFromStoredSuccessorsOfEnabledRules() {
        rule(4, 1, 1, true, writes("A1"), reads("A9"), null, "402");
        // R1 and R2 share no member link, so the 401 to 402 edge can only come from R1's stored
        // successors.
        rule(4, 2, 1, true, writes("A1"), reads("A9"), null, null);
        // R3 is disabled, so neither it nor its stored edge to R1 enters the graph.
        rule(4, 3, 1, false, writes("A1"), reads("A1"), null, "401");
        MutableGraph<GraphNode> graph = service.getDagGraphByBizmodel(4L);
        assertEquals(new HashSet<>(Arrays.asList("R1", "R2")), numbers(graph));
        assertTrue(graph.hasEdgeConnecting(new GraphNode(401L), new GraphNode(402L)));
        assertThrows(KDBizException.class, () -> service.getDagGraphByBizmodel(Collections.<RuleDto>emptyList()));
    }

    @Test
    public void noEnabledRuleKeepsStoredColumnsAndClearsTheCache() {
        rule(5, 1, 1, false, writes("A2"), reads("A1"), null, "999");
        // Listed before the update so the later call can show the cache entry was replaced.
        List<RuleDto> cached = RuleService.getInstance().listRuleFromCache2(5L);
        service.updateGraphByBizCtrlRange(5L, null, 5L);
        assertEquals(Collections.singleton("999"), successors(501));
        // A different list object means the entry was removed and the query ran again.
        assertNotSame(cached, RuleService.getInstance().listRuleFromCache2(5L));
    }

    /** R1 -> R2 -> R3, and R4 apart. */
    private MutableGraph<GraphNode> chain(long model) {
        // The edges come from the stored successors; the member links agree with them, since R1
        // writes A1 that R2 reads and R2 writes A2 that R3 reads.
        rule(model, 1, 1, true, writes("A1"), reads("A0"), null, model + "02");
        rule(model, 2, 1, true, writes("A2"), reads("A1"), null, model + "03");
        rule(model, 3, 1, true, writes("A3"), reads("A2"), null, null);
        rule(model, 4, 1, true, writes("A9"), reads("A8"), null, null);
        return service.getDagGraphByBizmodel(model);
    }

    @Test
    public void syncGraphKeepsTheRulesUpstreamOfTheFirstOneInTheTemplateScope() {
        MutableGraph<GraphNode> graph = chain(6);
        // R2 is the chain's only rule writing A2, the scope; starting from R3, the result is R2
        // and R1 above it, without R3 or R4.
        MutableGraph<GraphNode> sync = service.getSyncGraph(Collections.singleton(new GraphNode(603L)), graph,
                new RuleTemplateInfo(Collections.singletonMap("Account", Collections.singleton("A2"))),
                RuleService.getInstance().listRuleFromCache2(6L));
        assertEquals(new HashSet<>(Arrays.asList("R1", "R2")), numbers(sync));
        assertTrue(sync.hasEdgeConnecting(new GraphNode(601L), new GraphNode(602L)));
    }

    @Test
    public void subExecutionGraphHoldsTheRulesReachableFromTheGivenOnes() {
        // From R2 the stored edges reach only R3; R1 lies upstream and R4 is unconnected, so
        // neither is included.
        MutableGraph<GraphNode> sub = service.getSubExecutionGraph(Collections.singleton(702L), chain(7));
        assertEquals(new HashSet<>(Arrays.asList(702L, 703L)), sub.nodes().stream().map(GraphNode::getNodeId).collect(Collectors.toSet()));
    }

    @Test
    public void hasCycleNamesThePathOfACycleTheRulesWouldClose() {
        rule(8, 1, "A2", "A1");
        // R2 is disabled, so the enabled rules alone hold no cycle, though R1 writes A2 that R2
        // reads and R2 writes A1 that R1 reads.
        rule(8, 2, 1, false, writes("A1"), reads("A2"), null, null);
        assertFalse(service.hasCycle(Collections.singleton(801L)));
        // Naming the disabled R2 brings it in beside R1 and closes the cycle; the pattern accepts
        // either rule as the start of the path.
        KDBizException e = assertThrows(KDBizException.class, () -> service.hasCycle(Collections.singleton(802L)));
        assertTrue(e.getMessage(), e.getMessage().matches(".*(R1->R2->R1|R2->R1->R2).*"));
    }

    @Test
    public void cyclicSwitchOnLetsACycleThrough() {
        insert("t_eb_ruleparamconfig", "fmodelid, fcyclicswitch", 9L, true);
        // R1 and R2 each read the account the other writes, a cycle that would otherwise be
        // reported.
        rule(9, 1, "A2", "A1");
        rule(9, 2, "A1", "A2");
        assertFalse(service.hasCycle(Collections.singleton(902L)));
    }

    @Test
    public void validCycleThrowsWithThePathOfTheCycle() {
        // Stored edges R1 to R4, R1 to R2, R2 to R3 and R3 to R1: R4 is a dead end and the other
        // three form the cycle.
        rule(10, 1, 1, true, writes("A1"), reads("A0"), null, "1004,1002");
        rule(10, 2, 1, true, writes("A1"), reads("A0"), null, "1003");
        rule(10, 3, 1, true, writes("A1"), reads("A0"), null, "1001");
        rule(10, 4, 1, true, writes("A1"), reads("A0"), null, null);
        KDBizException e = assertThrows(KDBizException.class, () -> service.validCycle(service.getDagGraphByBizmodel(10L)));
        // The message is compared exactly, so its wording and the -> separator are fixed by this
        // test.
        assertEquals("规则：R1->R2->R3->R1 存在循环依赖", e.getMessage());
    }

    @Test
    public void ruleSuccessorMatchesMembersAndShiftsOffsetPeriods() {
        insert("t_eb_dimension", "fid, fmodel, fnumber", 11L, 11L, "BudgetPeriod");
        // Seq puts M1 before M2, so offset -1 from M2 lands on M1.
        insert("t_eb_member", "fmodel, fdimension, fnumber, fseq", 11L, 11L, "M1", 1);
        insert("t_eb_member", "fmodel, fdimension, fnumber, fseq", 11L, 11L, "M2", 2);
        rule(11, 1, 1, true, "{\"Account\":[\"A1\"],\"BudgetPeriod\":[\"M1\"]}", reads("A0"), null, null);
        rule(11, 2, 1, true, "{\"Account\":[\"A2\"],\"BudgetPeriod\":[\"M1\"]}", reads("A1"), null, null);
        rule(11, 3, 1, true, "{\"Account\":[\"A3\"],\"BudgetPeriod\":[\"M2\"]}", reads("A1"), "{\"r1\":-1}", null);
        rule(11, 4, 1, true, "{\"Account\":[\"A4\"],\"BudgetPeriod\":[\"M2\"]}", reads("A1"), null, null);
        List<RuleDto> rules = RuleService.getInstance().listRule(11L, null, null);
        RuleRelationService relations = RuleRelationService.getInstance();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(11L);
        // R2's reference names only Account, so BudgetPeriod falls back to R2's own {M1}, which
        // meets R1's {M1} with no offset: 0.
        assertEquals(0, relations.isRuleSuccessor(rules.get(0), rules.get(1), modelCache));
        // R3's {M2} shifted by -1 becomes {M1} and meets R1's period, so the result is the offset,
        // -1.
        assertEquals(-1, relations.isRuleSuccessor(rules.get(0), rules.get(2), modelCache));
        // R4's {M2} without offset misses R1's {M1}, so no reference meets.
        assertEquals(Integer.MAX_VALUE, relations.isRuleSuccessor(rules.get(0), rules.get(3), modelCache));
        // The offset link R1 -> R3 closes no cycle, so it is stored as a plain successor.
        service.updateGraphByBizCtrlRange(11L, null, 11L);
        assertEquals(new HashSet<>(Arrays.asList("1102", "1103")), successors(1101));
        assertEquals("", row("eb_bizruleset", "offsetsuccessors", "id", 1101L).getString("offsetsuccessors"));
    }

    /** Periods M1, M2 and, when main is set, the main dimension Entity of each of the model's rules. */
    private static void periods(long model, boolean main) {
        // Dimension ids are the model id for BudgetPeriod and model + 1000 for Entity, keeping
        // models apart.
        insert("t_eb_dimension", "fid, fmodel, fnumber", model, model, "BudgetPeriod");
        insert("t_eb_dimension", "fid, fmodel, fnumber", model + 1000, model, "Entity");
        insert("t_eb_member", "fmodel, fdimension, fnumber, fseq", model, model, "M1", 1);
        insert("t_eb_member", "fmodel, fdimension, fnumber, fseq", model, model, "M2", 2);
        // An update, not an insert: it touches only rules already inserted, so callers add the
        // rules first.
        DB.executeBatch(BgBaseConstant.epm, "update t_eb_bizruleset set fmaindimension = ? where fmodel = ?",
                Collections.singletonList(new Object[] {main ? model + 1000 : null, model}));
    }

    @Test
    public void offsetLinksThatCloseACycleAreNotPromoted() {
        // R1 and R2 each read the other's previous period: one link is promoted, not both.
        String both = "\"BudgetPeriod\":[\"M1\",\"M2\"]";
        // R1's periods {M1, M2} shifted by -1 give {M1}, as M1 has no predecessor, and that meets
        // R2's periods; the same holds the other way round.
        rule(12, 1, 1, true, "{\"Account\":[\"A1\"]," + both + "}", reads("A2"), "{\"r1\":-1}", null);
        rule(12, 2, 1, true, "{\"Account\":[\"A2\"]," + both + "}", reads("A1"), "{\"r1\":-1}", null);
        periods(12, false);
        service.updateGraphByBizCtrlRange(12L, null, 12L);
        service.validCycle(service.getDagGraphByBizmodel(12L));
        // R2 -> R1 is plain and R1 -> R2 offset; R1's reference names no Entity, so the link stays offset.
        rule(13, 1, 1, true, "{\"Account\":[\"A1\"],\"Entity\":[\"E1\"]," + both + "}", reads("A2"), null, null);
        rule(13, 2, 1, true, "{\"Account\":[\"A2\"],\"Entity\":[\"E1\"]," + both + "}",
                "{\"r1\":{\"Account\":[\"A1\"],\"Entity\":[\"E1\"]}}", "{\"r1\":-1}", null);
        periods(13, true);
        service.updateGraphByBizCtrlRange(13L, null, 13L);
        assertEquals("1302", row("eb_bizruleset", "offsetsuccessors", "id", 1301L).getString("offsetsuccessors"));
    }
}
