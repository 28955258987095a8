/*
 * Builds and maintains the dependency graph between the business rules of one control range
 * (bizctrlrange), and cuts subgraphs from it for execution and template synchronisation. An update
 * lists the range's rules and rebuilds their right members. It can narrow which rule pairs are
 * tested through an AccountRelationTester. It then computes each enabled rule's plain and offset
 * successors in parallel and turns offset links that cannot close a cycle into plain successors.
 * Finally it writes both lists to t_eb_bizruleset as comma-joined id strings and drops the rule
 * cache. Graphs are Guava directed graphs of GraphNode without self-loops; reads rebuild them from
 * the stored successor strings.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.collect.Sets;
import com.google.common.graph.Graph;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleGraphService {

	private static final Log log = LogFactory.getLog(RuleGraphService.class);
	
	
	/**
	 * Holder idiom: the single instance is created when getInstance first touches this class, and
	 * JVM class initialisation makes that creation thread-safe without locking.
	 */
	private static class InnerClass {
        private static RuleGraphService instance = new RuleGraphService();
    }
	
    public static RuleGraphService getInstance() {
        return InnerClass.instance;
    }

    private RuleGraphService() {
    }

	/**
	 * The control range is taken from whichever row queryOne returns among the group's rules of
	 * the model whose ruletype is not "1". The whole range is then rebuilt, with the group's rule
	 * ids passed as the current rules. If no row matches, nothing is written.
	 */
	public void updateGraphByRuleGroupId(long modelId ,long groupId) {
    	QFBuilder qfBuilder = new QFBuilder();
    	qfBuilder.add("groupid", "=", groupId);
    	qfBuilder.add("model", "=", modelId);
    	qfBuilder.add("ruletype", "!=", "1");
    	DynamicObject ruleOne = QueryServiceHelper.queryOne("eb_bizruleset", "bizctrlrange.id", qfBuilder.toArrays());
    	if( ruleOne == null) {
    		log.info("查询不到启用中的业务规则");
    		return;
    	}
    	long bizctrlrangeid = ruleOne.getLong("bizctrlrange.id");
		List<RuleDto> allRules = RuleService.getInstance().listRule(bizctrlrangeid,null,null);
    	// Every rule of the group counts as current, enabled or not; groupId is boxed, so equals
    	// compares values.
    	Set<Long> currRuleIds = allRules.stream().filter( e -> e.getGroupId().equals(groupId) ).map(  RuleDto::getId ).collect(Collectors.toSet());
    	updateGraphByBizCtrlRange(bizctrlrangeid,allRules,currRuleIds,modelId);
    }
    
    /**
     * Each business model id of the model is used as a control range id. Null current rules make
     * filterRelationRule return an uninitialised tester, so every rule pair is tested. Template
     * assignment is redone per range after its graph is written.
     */
    public void updateGraphByModel(long modelId ) {
    	List<Long> bizmodelIds = BusinessModelServiceHelper.getInstance().getBusModelIdsByModelId(modelId);
    	if( CollectionUtils.isEmpty(bizmodelIds) ) {
    		return;
    	}
    	for( Long bizmodelId : bizmodelIds ) {
        	updateGraphByBizCtrlRange(bizmodelId,null,modelId);
        	RuleRelationService.getInstance().reassignRuleToTemplateByBizctrlrange(bizmodelId);
    	}
	}
	/**
	 * 更新该业务模型下的规则依赖和执行链
	 * @param bizctrlrangeid
	 */
	public void updateGraphByBizCtrlRange(long bizctrlrangeid,Set<Long>currRuleIds,Long modelId) {
		// Loads all rules of the range, disabled ones included, and delegates to the overload that
		// computes the graph.
		List<RuleDto> allRules = RuleService.getInstance().listRule(bizctrlrangeid,null,null);
		// An empty list returns without touching the stored successors or the rule cache.
		if( allRules.isEmpty() ) {
			log.info("查询不到规则");
			return;
		}
		updateGraphByBizCtrlRange(bizctrlrangeid,allRules,currRuleIds,modelId);
	}
	
	
	public void updateGraphByBizCtrlRange(long bizctrlrangeid,List<RuleDto> allRules,Set<Long>currRuleIds,Long modelId) {
		// Only enabled rules take part. When none are enabled, the stored successor columns keep
		// their old values and only the cache is dropped.
		List<RuleDto> enableRules = allRules.stream().filter(RuleDto::getStatus).collect(Collectors.toList());
		if( CollectionUtils.isEmpty(enableRules) ) {
			log.info("enableRules 为空");
			RuleService.getInstance().deleteRuleFromCache(bizctrlrangeid);
			return;
		}
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		// Relation tests run on the list rebuildRightMember returns for all rules, so
		// filterRelationRule also sees disabled rules; only the enabled ones become graph nodes
		// below.
		List<RuleDto> copyRules = RuleRelationService.getInstance().rebuildRightMember(allRules,modelCache);
		// 获取规则之间的关系
		AccountRelationTester accountRelationTester = this.filterRelationRule(copyRules, currRuleIds);
		List<RuleDto> enableCopyRules = copyRules.stream().filter(RuleDto::getStatus).collect(Collectors.toList());
		List<GraphNode> nodes = buildAdjNodeList(enableCopyRules, currRuleIds, modelCache, accountRelationTester);
		// 构造DAG图数据
		MutableGraph<GraphNode> graph = buildDagGraph(nodes, enableRules, modelCache, true);
		log.info("构造DAG图:"+graph);
		
		// One batch row per enabled rule, in placeholder order: plain successors, offset
		// successors, rule id. For example, successors {5, 7} and no offsets give "5,7" and "". Id
		// order follows the sets' iteration order.
		List<Object[]> adjObjs = new ArrayList<Object[]>(10);
		for( GraphNode node : nodes ) {
			Long ruleId = node.getNodeId();
			List<String> successors = node.getSuccessors().stream().map( e -> e+"").collect(Collectors.toList());
			List<String> offSuccessors = node.getOffsetSuccessors().stream().map( e -> e+"").collect(Collectors.toList());
			adjObjs.add(new Object[] { String.join(",", successors),String.join(",", offSuccessors) , ruleId });
		}
		String sql = String.format( "update %s set fsuccessors=? , foffsetsuccessors=? where fid=?", "t_eb_bizruleset"  ) ;
		DB.executeBatch(BgBaseConstant.epm, sql, adjObjs );
		// The cache is dropped after the write, so the next read loads the new successor strings.
		RuleService.getInstance().deleteRuleFromCache(bizctrlrangeid);
		
		// The change-log row is saved on a pool thread with the caller's request context, so
		// RequestContext.get() inside the task gives the user and trace id. The graph is captured
		// as its string form.
		EpmThreadPools.CommPools.execute(() -> {
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_rule_graph_change_log");
			dynamicObject.set("model", modelId);
			dynamicObject.set("bizctrlrange", bizctrlrangeid);
			dynamicObject.set("creator", RequestContext.get().getCurrUserId());
			dynamicObject.set("createtime", new Date());
			dynamicObject.set("traceid", RequestContext.get().getTraceId());
			dynamicObject.set("graph", graph.toString());
			SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
		},RequestContext.getOrCreate());
	}
	
	
	
	/**
	 * 获取入度为0的节点Id
	 * @param graph
	 * @return
	 */
	public Set<GraphNode> getZeroNodes(Graph<GraphNode> graph){
		// Returns the nodes with the smallest in-degree present, not only in-degree 0. Degrees 0,
		// 1, 2 and so on are tried until some node matches. In A->B->A no node has in-degree 0, so
		// both are returned at degree 1. The loop stops only when a node matches, so the graph
		// must not be empty.
		Set<GraphNode> theSmallerNodes = new HashSet<>(1);
		int degree = 0;
		while( theSmallerNodes.isEmpty() ) {
			int finalDegree = degree;
			theSmallerNodes = graph.nodes().stream().filter(
					node -> graph.inDegree(node) == finalDegree
					).collect(Collectors.toSet());
			degree ++;
		}
		return theSmallerNodes;
	}

	/**
	 * 获取需要同步起始数据模板的执行链子图。
	 * 1. 生成子图 
	 * 2. 修剪子图中不符合同步模板范围的节点
	 * @param templateNodes
	 * @param graph
	 * @param ruleTemplateInfo
	 * @param allEnableRule
	 * @return
	 */
	public MutableGraph<GraphNode> getSyncGraph(Collection<GraphNode> templateNodes,MutableGraph<GraphNode> graph
			,RuleTemplateInfo ruleTemplateInfo,List<RuleDto>allEnableRule){
		// With no template nodes the result is an empty graph.
		if( CollectionUtils.isEmpty(templateNodes)) {
			return initEmptyGraph();
		}
		
		// In the transposed view a node reaches the rules that run before it, so the start-node
		// subgraph holds each template rule and everything upstream of it.
		Graph<GraphNode> transpose = Graphs.transpose(graph);
		log.info("反转图transposeGraph:"+transpose);
		
		//获取存在孤立节点的子图
		MutableGraph<GraphNode> subTransposeGraph = this.getSubGraphForStarNode(templateNodes, transpose);
		
		// This set stays empty when there is no template info or scope, and an empty set yields an
		// empty result graph.
		Set<GraphNode> filterNodes = Sets.newHashSet();
		if( (ruleTemplateInfo != null) && (ruleTemplateInfo.getTemplateScope() != null) ) {
			// Collectors.toMap throws IllegalStateException if two enabled rules share an id.
			Map<Long, RuleDto> ruleMap = allEnableRule.stream().collect( Collectors.toMap(RuleDto::getId, e -> e ) );
			
			// 确定模板范围
			Map<String, Set<String>> templateScope = ruleTemplateInfo.getTemplateScope();
			
			// Nodes are removed from a copy so subTransposeGraph stays whole for the final cut.
			MutableGraph<GraphNode> tempGraph = Graphs.copyOf(subTransposeGraph);
			
			// Peels the working graph one least-in-degree node at a time. If the node's left
			// members touch the template scope, it and everything reachable from it are kept and
			// removed; otherwise only the node is removed. Each pass removes at least one node, so
			// the loop ends. Which of several tied nodes goes first follows set iteration order.
			while( !tempGraph.nodes().isEmpty() ) {
				
				Set<GraphNode> zeroNodes = this.getZeroNodes(tempGraph);
				
				//模板节点
				GraphNode zNode = zeroNodes.iterator().next();
				// Every node of the subgraph must have a matching rule in allEnableRule.
				RuleDto nodeRule = ruleMap.get(zNode.getNodeId());
				
				boolean relate = RuleRelationService.getInstance().checkRelate(nodeRule.getLeftMembers(),templateScope);
				if( relate ) {
					// Guava's reachable set includes zNode itself.
					Set<GraphNode> reachableNodes = Graphs.reachableNodes(tempGraph, zNode);
					filterNodes.addAll(reachableNodes);
					
					tempGraph.removeNode(zNode);
					reachableNodes.forEach(tempGraph::removeNode);
				}else {
					tempGraph.removeNode(zNode);
				}
			}
		}
		
		// Keeps the kept nodes and what they reach, transposes back to execution direction and
		// copies the result into a mutable graph.
		MutableGraph<GraphNode> filterGraph = this.getSubGraphForStarNode(filterNodes, subTransposeGraph);
		return Graphs.copyOf(Graphs.transpose(filterGraph));
	}
	
	public MutableGraph<GraphNode> initEmptyGraph(){
		// Self-loops are disallowed, so putting an edge from a node to itself throws
		// IllegalArgumentException.
		return GraphBuilder.directed().allowsSelfLoops(false).build();
	}
	
	
	/**
	 * Start nodes are built from ids alone. Each must equal a graph node, since reachableNodes
	 * throws IllegalArgumentException for a node not in the graph.
	 */
	public MutableGraph<GraphNode> getSubExecutionGraph(Collection<Long> ruleIds,MutableGraph<GraphNode> graph){
		List<GraphNode> nodes = new ArrayList<>(ruleIds.size());
		for( Long ruleId : ruleIds ) {
			nodes.add(new GraphNode(ruleId));
		}
		return getSubGraphForStarNode(nodes,graph);
	}
	
	/**
	 * Unions the reachable sets of the start nodes (each set includes its start) and keeps every
	 * edge among them. For A->B->C and D->C, starting at {B} gives B and C with edge B->C; D is
	 * left out.
	 */
	public MutableGraph<GraphNode> getSubGraphForStarNode(Collection<GraphNode> nodes,Graph<GraphNode> graph){
		//获取存在孤立节点的子图
		Set<GraphNode> nodeSet = new HashSet<>(16);
		for( GraphNode node : nodes ) {
			nodeSet.addAll(Graphs.reachableNodes(graph, node));
		}
		
		return Graphs.inducedSubgraph(graph, nodeSet);
	}
	
	/**
	 * 通过业务模型生成规则的依赖图
	 * @param bizmodelId
	 * @return
	 */
	public MutableGraph<GraphNode> getDagGraphByBizmodel(long bizmodelId){
		// Reads rules from the cache, so the graph reflects the successor strings as last stored.
		List<RuleDto> ruleDtos = RuleService.getInstance().listRuleFromCache2(bizmodelId);
		return getDagGraphByBizmodel(ruleDtos);
	}
	
	/**
	 * 通过规则列表生成规则的依赖图
	 * @param ruleDtos
	 * @return
	 */
	public MutableGraph<GraphNode> getDagGraphByBizmodel(List<RuleDto> ruleDtos){
		if( CollectionUtils.isEmpty(ruleDtos) ) {
			throw new KDBizException(ResManager.loadKDString("规则列表不能为空。" ,"RuleGraphService_0", "epm-eb-business", new Object[] {}));
		}
		// Nodes come from the stored successor strings; relations are not recomputed here.
		List<GraphNode> nodes = getAdjNodeList(ruleDtos);
		// The model is taken from the first rule, so the list must hold rules of one model.
		Long modelId = ruleDtos.get(0).getModelId();
		
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		
		QFilter qFilter=new QFilter("modelid", "=", modelId);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_ruleparamconfig", "cyclicswitch", qFilter.toArray());
		// False when the model has no row in eb_ruleparamconfig.
		boolean allowCycle = false;
		if(dynamicObject != null) {
			allowCycle = dynamicObject.getBoolean("cyclicswitch");
		}
		
		return buildDagGraph(nodes, ruleDtos, modelCache, allowCycle);
	}
	/**
	 * 并行构造规则之间的关系
	 * @param ruleDtos
	 * @param modelCache
	 */
	public List<GraphNode> buildAdjNodeList(List<RuleDto> ruleDtos,Set<Long> currRules,IModelCacheHelper modelCache,AccountRelationTester accountRelationTester) {
		
		// One pool task per rule compares it with every rule in the list, so n rules cost n²
		// isRuleSuccessor calls. Each task builds its own GraphNode. Results and error messages go
		// into concurrent sets.
		ConcurrentHashSet<GraphNode> nodes = new ConcurrentHashSet<GraphNode>();
		ConcurrentHashSet<String> errorMsg =new ConcurrentHashSet<>(16);
		Set<Long> enableSet = ruleDtos.stream().map(RuleDto::getId).collect(Collectors.toSet());
		// One count per task, released in finally, so await returns even when a task fails. With
		// no rules it returns at once.
		CountDownLatch latch = new CountDownLatch(ruleDtos.size());
		
		for (RuleDto preNode : ruleDtos ) {
			EpmThreadPools.RULE_POOL_MEMBER.execute(() -> {
				
				GraphNode preGraphNode = new GraphNode(preNode.getId(),preNode.getNumber(),preNode.getName());
				try {
					for( RuleDto nextNode : ruleDtos ) {
						// In partial mode, pairs the tester rejects are not evaluated.
						if(accountRelationTester.isInit()){
							if(!accountRelationTester.testRelation(preNode.getId(),nextNode.getId())){
								// 不需要测试，跳过
								continue;
							}
						}

						// Integer.MAX_VALUE means no relation, 0 a plain successor, and any other
						// value an offset successor.
						int isSuccessor = RuleRelationService.getInstance().isRuleSuccessor(preNode, nextNode,modelCache);
						if( isSuccessor == Integer.MAX_VALUE ) {
							continue;
						}
						if( isSuccessor == 0 ){
							// A plain relation to itself is not stored. It raises a cycle error
							// unless the rule is marked skipSelf. An offset relation to itself is
							// still stored; the promotion pass skips it.
							if( !preNode.getId().equals( nextNode.getId() ) ) {
								preGraphNode.addSuccessor(nextNode.getId());
							}else {
								if( !preNode.isSkipSelf() ) {
									throw new KDBizException(ResManager.loadResFormat("规则：%1 存在循环依赖" ,"RuleGraphService_4", "epm-eb-business", new Object[] {preNode.getNumber()}));
								}
							}
						}else {
							preGraphNode.addOffsetSuccessor(nextNode.getId());
						}
					}
					// In partial mode, a rule outside the current set keeps its stored successors
					// (after delPredecessor) that are still enabled. For example, "5,9" with 9 not
					// enabled adds only 5.
					if(accountRelationTester.isInit()){
						if (!accountRelationTester.testCurrent(preGraphNode.getNodeId()) && StringUtils.isNotBlank(preNode.getSuccessors())) {
							String[] split = StringUtils.split(preNode.getSuccessors(), ",");
							for (String s : split) {
								long successorId = Long.parseLong(s);
								if (enableSet.contains(successorId)) {
									preGraphNode.addSuccessor(successorId);
								}
							}
						}
					}
					nodes.add(preGraphNode);
				}catch (Exception e1) {
					log.error("业务规则处理后继出错",e1);
					errorMsg.add(e1.getMessage());
				}finally {
					latch.countDown();
				}
			},RequestContext.getOrCreate());
		}
		
		try {
			latch.await();
		} catch (InterruptedException e) {
			log.error(e);
			throw new KDBizException(ResManager.loadKDString("业务规则多线程处理后继出错。" ,"RuleGraphService_41", "epm-eb-business", new Object[] {}));
		}
		
		// All collected messages are joined with "!" and thrown together, in set iteration order.
		if( !errorMsg.isEmpty() ) {
			StringBuffer msgString = new StringBuffer();
			for( String msg : errorMsg ) {
				msgString.append(msg).append("!");
			}
			throw new KDBizException(ResManager.loadResFormat(msgString.toString() ,"RuleGraphService_42", "epm-eb-business", new Object[] {}));
		}
		
		// Offset links are promoted in place on the collected nodes before they are returned.
		this.resetOffsetSuccessor2Successor(nodes,ruleDtos,modelCache);
		return new ArrayList<GraphNode>(nodes);
	}
	
	/**
	 * 从各规则的后继中移除当前规则
	 * @param ruleList
	 * @param currRules
	 */
	private void delPredecessor(List<RuleDto> ruleList, Set<Long> currRules) {
		// Removes each current id from every rule's successor string and mutates the RuleDtos. For
		// example, "3,5,7" with current 5 becomes "3,7", in set order. A null string is left
		// alone, and "" stays "".
		for( Long currRule : currRules ) {
			ruleList.forEach( r -> {
				String[] split = StringUtils.split(r.getSuccessors(),",");
				if( split != null ) {
					Set<String> exclude = Arrays.stream(split).filter( e -> !e.equals(currRule+"") ).collect(Collectors.toSet());
					r.setSuccessors(String.join(",", exclude));
				}
			});
		}
	}
	
	
	private AccountRelationTester filterRelationRule(List<RuleDto> ruleList, Set<Long> currRules) {
        // The list must not be empty; the partial switch is read from the first rule's model.
        Map paramMap =  ControlParamsSettingUtil.getParamMap(ruleList.get(0).getModelId(), ParamTreeTypeEnum.BGMD_RULE.getCode());
		boolean partSwitch = false;
		if(Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("partswitch"))){
			partSwitch = (boolean)paramMap.get("partswitch");
		}
		// With the switch off, or with no current rules, the tester is uninitialised and every
		// pair is tested.
		if(!partSwitch){
			return new AccountRelationTester(false);
		}
		if(CollectionUtils.isNotEmpty(currRules)){
			AccountRelationTester accountRelationTester = new AccountRelationTester(true);
			this.delPredecessor(ruleList, currRules);
			accountRelationTester.setCurrentRule(new HashSet<>(currRules));
			List<RuleDto> currRuleList = ruleList.stream().filter(e -> currRules.contains(e.getId())).collect(Collectors.toList());
			for(RuleDto currRule : currRuleList) {
				// For each current rule, marks as precursors the rules whose left accounts meet
				// its right accounts. It marks as successors the rules whose right accounts meet
				// its left accounts. A right-member group without an account set counts as the
				// current rule's left account set.
				Set<String> needTestLeftAccountMemberSet = currRule.getLeftMembers().get(SysDimensionEnum.Account.getNumber());
				Map<String, Map<String, Set<String>>> currRightRefMembers = currRule.getRightMembers();
				Set<String> needTestRightAccountMemberSet = currRightRefMembers.values().stream().flatMap(
						e -> {
					Set<String> members = e.get(SysDimensionEnum.Account.getNumber());
					return Optional.ofNullable(members).orElse(needTestLeftAccountMemberSet).stream();
				}).collect(Collectors.toSet());
				for(RuleDto rule : ruleList) {
					Set<String> verifiedLeftAccountMemberSet = rule.getLeftMembers().get(SysDimensionEnum.Account.getNumber());
					// For example, a current rule reading account A on the right marks every rule
					// writing A on the left as a precursor.
					if(!Sets.intersection(needTestRightAccountMemberSet, verifiedLeftAccountMemberSet).isEmpty()){
						accountRelationTester.addPrecursor(rule.getId());
					}
					Set<String> rightMemberSet = rule.getRightMembers().values().stream().flatMap(
							e -> {
								Set<String> members = e.get(SysDimensionEnum.Account.getNumber());
								return Optional.ofNullable(members).orElse(needTestLeftAccountMemberSet).stream();
							}).collect(Collectors.toSet());
					if(!Sets.intersection(rightMemberSet, needTestLeftAccountMemberSet).isEmpty()){
						accountRelationTester.addSuccessor(rule.getId());
					}
				}
			}
			return accountRelationTester;
		}
		return new AccountRelationTester(false);
	}
	
	/**
	 * 处理偏移规则。
	 * 1. 偏移规则所在的当前节点向后继方向进行循环，看当前规则是否存在的环中。
	 *    如果在，保持偏移关系。不在修改为后继关系、因为执行顺序本次是对的，只需要左成员根据偏移规则来就行，第二次执行检测到此规则时可能被上游修改到同一机构，就产生了后继依赖
	 *    
	 * @param nodes
	 * @param ruleDtos
	 * @param modelCache
	 */
	private void resetOffsetSuccessor2Successor(Set<GraphNode> nodes, List<RuleDto> ruleDtos,IModelCacheHelper modelCache) {
		
		// Working graph of plain successors only; promoted links are added to it as the loop goes.
		Map<Long, RuleDto> ruleDtoMap = ruleDtos.stream().collect( Collectors.toMap(RuleDto::getId, ruleDto-> ruleDto) );
		MutableGraph<GraphNode> graph = buildDagGraph(nodes, ruleDtos, modelCache,true);
		MutableGraph<GraphNode> originExeGraph = Graphs.copyOf(graph);
		
		 QFilter qFilter=new QFilter("modelid", "=", modelCache.getModelobj().getId());
		DynamicObject obj = QueryServiceHelper.queryOne("eb_ruleparamconfig", "cyclicswitch", qFilter.toArray());
		boolean allowCycle =false;
		if(obj!=null) {
			allowCycle = obj.getBoolean("cyclicswitch");
		}
		// With cycles not allowed by the model parameter, any cycle among plain successors is
		// rejected before promotion.
		if(!allowCycle){
			this.validCycle(originExeGraph);
		}
		
		for( GraphNode currNode : nodes ) {
			
			Set<Long> offsetSuccessors = currNode.getOffsetSuccessors();
			if( CollectionUtils.isEmpty(offsetSuccessors) ) {
				continue;
			}
			Iterator<Long> ite = offsetSuccessors.iterator();
			while (ite.hasNext()) {
				Long offsetSuccessor = ite.next();
				// An offset link to the rule itself stays an offset link.
				if( offsetSuccessor.equals(currNode.getNodeId()) ) {
					continue;
				}
				
				// The reach test uses the graph built from plain successors before this loop.
				// Each link promoted below is added to it, so later tests see it.
				// If the current rule cannot be reached from the offset successor, the link cannot
				// close a cycle and becomes a plain successor.
				Set<GraphNode> reachNodes = Graphs.reachableNodes( graph , new GraphNode(offsetSuccessor)  );
				if( !reachNodes.contains(currNode) ) {
					currNode.getSuccessors().add(offsetSuccessor);
					graph.putEdge(currNode, new GraphNode(offsetSuccessor));
					ite.remove();
					continue;
				}
				/* 以下是判断偏移规则和未偏移的规则之间的时间和机构是否存在依赖，如果没有则认为后继依赖。
				 * 如果存在依赖则判断是否在同一环上，同一环上也是后继依赖。（考虑时间虽然所依赖，但简单处理不做这一块考虑) 
				 *
				 * 两个规则逻辑如下：
				 * 前规则：编制表达式机构：a1,自定义机构：（a2,a3） / 偏移机构：（a2,1） ,偏移层次：（a1上一层）（a2上一层）
				 * 后规则：左成员机构：（a2,a3）
				 * 同一规则则以逗号分隔按照与的关系去判断。（a1上一层）（a2上一层）和（a2,a3）存在包含关系，则将偏移限界去除。非同一规则则还需要去判断时间是否存在依赖。
				 *
				*/
				RuleDto ruleDto = ruleDtoMap.get(offsetSuccessor);
				Map<String, Integer> offsetMap = ruleDto.getOffsetMap();
				RuleDto currDto = ruleDtoMap.get( currNode.getNodeId() );
				Map<String, Map<String, Set<String>>> succRightMembers = ruleDto.getRightMembers();
				Map<String, Set<String>> leftMembers = currDto.getLeftMembers();

				// If the main dimension is unknown to the model cache, the link stays an offset
				// link.
				Dimension dimension = modelCache.getDimension(currDto.getMainDimensionId());
				if(dimension == null){
					continue;
				}
				String mainDimensionNumber = dimension.getNumber();
				// Main-dimension members on the current rule's left side; the check needs them to
				// meet the successor's right side.
				Set<String> mainNumberSet = currDto.getLeftMembers().get(mainDimensionNumber);
				Set<String> leftPeriodSet = leftMembers.get(SysDimensionEnum.BudgetPeriod.getNumber());
				Map<String, Map<String, Set<String>>> currRightMembers = currDto.getRightMembers();
				Map<String, Set<String>> succLeftMembers = ruleDto.getLeftMembers();

				boolean breakFlag = false;
				// Checks each right-member group of the successor. A group counts only if its main
				// members meet the current left side and the successor's offsetMap has an offset
				// under the same key.
				for( Map.Entry<String, Map<String, Set<String>>> entry : succRightMembers.entrySet() ) {
					String memberKey = entry.getKey();
					Map<String, Set<String>> value = entry.getValue();
					//时间机构作为固定维度校对
					Set<String> rightMainSet = value.get(mainDimensionNumber);
					if (rightMainSet == null) {
						continue;
					}
					Sets.SetView<String> intersection = Sets.intersection(mainNumberSet, rightMainSet);
					if (intersection.isEmpty()) {
						continue;
					}

					Integer offset = offsetMap.get(memberKey);
					if (offset == null) {
						continue;
					}
					//校对规则依赖
					for (Map.Entry<String, Map<String, Set<String>>> currRightEntry : currRightMembers.entrySet()) {
						Map<String, Set<String>> currRight = currRightEntry.getValue();
						Set<String> currRightMainSet = currRight.get(mainDimensionNumber);
						if (currRightMainSet == null) {
							continue;
						}
						Set<String> succLeftMainSet = succLeftMembers.get(mainDimensionNumber);
						Sets.SetView<String> intersection1 = Sets.intersection(currRightMainSet, succLeftMainSet);
						if (intersection1.isEmpty()) {
							continue;
						}

						Set<String> rightPeriod = currRight.get(SysDimensionEnum.BudgetPeriod.getNumber());
						// When the current rule writes no period, the overlap alone promotes the
						// link.
						if (CollectionUtils.isEmpty(leftPeriodSet)) {
							currNode.getSuccessors().add(offsetSuccessor);
							graph.putEdge(currNode, new GraphNode(offsetSuccessor));
							ite.remove();
							breakFlag = true;
							break;
						}
						// A right-side group without periods is treated as reading the current
						// left periods.
						if (CollectionUtils.isEmpty(rightPeriod)) {
							rightPeriod = leftPeriodSet;
						}
						Set<String> offsetPeriod = new HashSet<>(rightPeriod.size());
						// Each period is shifted by the offset through the model cache; a shift
						// with no member is dropped. For example, with offset 1 a right period
						// maps to the next period.
						rightPeriod.forEach(number -> {
							Member memberOffset = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), number, offset);
							if (memberOffset != null) {
								offsetPeriod.add(memberOffset.getNumber());
							}
						});
						// If a shifted period is one the current rule writes, the link is
						// promoted. The iterator removal drops it from the offset set, and
						// breakFlag ends both loops for this successor.
						Sets.SetView<String> finalSets = Sets.intersection(offsetPeriod, leftPeriodSet);
						if (!finalSets.isEmpty()) {
							currNode.getSuccessors().add(offsetSuccessor);
							graph.putEdge(currNode, new GraphNode(offsetSuccessor));
							ite.remove();
							breakFlag = true;
							break;
						}
					}
					if (breakFlag) {
						break;
					}
				}
			}
		}
	}

	
	/**
	 * Rebuilds nodes from the stored comma-joined successor strings; a non-numeric entry throws
	 * NumberFormatException.
	 */
	private List<GraphNode> getAdjNodeList(List<RuleDto> ruleDtos){
		List<GraphNode> nodes = new ArrayList<>(10);
		for( RuleDto currRule : ruleDtos ) {
			GraphNode node = new GraphNode(currRule.getId(),currRule.getNumber() , currRule.getName());
			String successors = currRule.getSuccessors();
			if( StringUtils.isNotBlank(successors) ) {
				for( String su : StringUtils.split(successors, ",") ) {
					node.addSuccessor(Long.parseLong(su));
				}
			}
			nodes.add(node);
		}
		return nodes;
	}
	
	/**
	 * 构造有环的DAG图
	 * @param nodes
	 * @param modelCache
	 * @return
	 */
	public MutableGraph<GraphNode> buildDagGraph(Collection<GraphNode> nodes,List<RuleDto>enableRules,IModelCacheHelper modelCache,Boolean allowCycle ){
		
		// The allowCycle argument is not read here; cycles are neither checked nor rejected.
		MutableGraph<GraphNode> graph = initEmptyGraph();
		
		if( CollectionUtils.isEmpty(nodes) ) {
			return graph;
		}
		// A second node with the same id throws a business exception through the merge function.
		Map<Long, GraphNode> ruleMap = nodes.stream().collect(Collectors.toMap(GraphNode::getNodeId, e->e, (v1,v2)->{
			throw new KDBizException(ResManager.loadKDString("nodes节点列表里面有重复节点" ,"RuleGraphService_1", "epm-eb-business", new Object[] {}));
		} ));
		
		// Every node is added even when it has no edges, so isolated rules appear in the graph.
		for( GraphNode node : nodes ) {
			if( !graph.nodes().contains(node) ) {
				graph.addNode(node);
			}
			for( Long successorRuleId : node.getSuccessors() ) {
				GraphNode successorNode = ruleMap.get(successorRuleId);
				// Successor ids missing from the node list, such as disabled rules, are skipped
				// with a warning.
				if( successorNode == null ) {
					log.warn("规则后继节点不存异常。节点id:{}", successorRuleId);
					continue;
				}
				// A node listing itself as successor throws before putEdge, which would otherwise
				// reject the self-loop.
				if( node.getNodeId().equals(successorNode.getNodeId())) {
					throw new KDBizException(ResManager.loadResFormat("规则：%s存在自循环" ,"RuleGraphService_2", "epm-eb-business", new Object[] {successorNode.getNodeNumber()}));
				}
				graph.putEdge(node, successorNode);
			}
		}
		
		// Returns an independent copy of the built graph.
		MutableGraph<GraphNode> originExeGraph = Graphs.copyOf(graph);
		log.info("graph创建成功:"+originExeGraph);
		return originExeGraph;
	}
	
	
	
	
	public boolean hasCycle(Collection<Long> ruleIds) {
		if( CollectionUtils.isEmpty(ruleIds) ) {
			return false;
		}
		
		// The business model comes from the first id; all ids must belong to the same one.
		long bizmodelId = RuleRelationService.getInstance().getBusinessmodelId(ruleIds.iterator().next());
		List<RuleDto> allRules = RuleService.getInstance().listRule(bizmodelId,null,null);
		List<RuleDto> enableRules = allRules.stream().filter(RuleDto::getStatus).collect(Collectors.toList());
		// Adds the rules listRule returns for the given ids with the false flag to the enabled
		// rules, so the graph is tested with them included.
		List<RuleDto> unEnableRules = RuleService.getInstance().listRule(bizmodelId,false,ruleIds);
		enableRules.addAll(unEnableRules);
		
		// Fails with IndexOutOfBoundsException if no rules are found.
		Long modelId = enableRules.get(0).getModelId();
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

		Set<Long> ruleSet = enableRules.stream().map(RuleDto::getId).collect(Collectors.toSet());
		List<RuleDto> copyRules = RuleRelationService.getInstance().rebuildRightMember(allRules,modelCache);
		// Null current rules: no partial filtering, every pair is tested.
		AccountRelationTester accountRelationTester = this.filterRelationRule(copyRules, null);
		List<RuleDto> ruleDtos = copyRules.stream().filter( ruleDto -> ruleSet.contains(ruleDto.getId())).collect(Collectors.toList());
		// 获取规则之间的关系
		List<GraphNode> nodes = buildAdjNodeList(ruleDtos, null , modelCache,accountRelationTester);

		QFilter qFilter=new QFilter("modelid", "=", modelId);
		DynamicObject obj = QueryServiceHelper.queryOne("eb_ruleparamconfig", "cyclicswitch", qFilter.toArray());
		boolean allowCycle = false;
		if(obj!=null) {
			allowCycle =obj.getBoolean("cyclicswitch");
		}
		try {
			buildDagGraph(nodes, enableRules, modelCache, allowCycle);
		}catch(Exception e) {
			log.warn(e);
			return true;
		}
		return false;
	}

	public void validCycle(MutableGraph<GraphNode> graph) {
		// For each node, any other node it reaches that reaches it back proves a cycle. The first
		// one found throws with the cycle's numbers, e.g. "A->B->C->A". Reachable sets include the
		// node itself, hence the skip.
		for( GraphNode node : graph.nodes() ) {
			Set<GraphNode> reachNodes = Graphs.reachableNodes( graph , node );
			for( GraphNode reachNode : reachNodes ) {

				if( reachNode.equals(node)) {
					continue;
				}

				Set<GraphNode> subReachNodes = Graphs.reachableNodes( graph , reachNode  );
				if( subReachNodes.contains(node)  ) {
					List<GraphNode> pathList = new ArrayList<>(10);
					this.getCyclePath(graph, node, node,pathList);
					String pathStr = pathList.stream().map(GraphNode::getNodeNumber)
							.collect(Collectors.joining("->"));
					throw new KDBizException(ResManager.loadResFormat("规则：%1 存在循环依赖" ,"RuleGraphService_4", "epm-eb-business", new Object[] {pathStr}));
				}
			}
		}
	}

	public void getCyclePath( MutableGraph<GraphNode> graph ,GraphNode originNode , GraphNode nextStartNode, List<GraphNode> pathList) {
		// Depth-first walk that follows only successors that can still reach the origin, stopping
		// at the first branch that gets back to it. The path starts and ends with the origin, e.g.
		// A -> B -> C -> A.
		pathList.add(nextStartNode);
		// Ends the walk as soon as the current node points straight back to the origin.
		Set<GraphNode> successors = graph.successors(nextStartNode);
		if( successors.contains(originNode) ) {
			pathList.add(originNode);
			return;
		}
		for( GraphNode successor : successors ) {
			Set<GraphNode> reachNodes = Graphs.reachableNodes( graph , successor );
			if( reachNodes.contains(originNode)) {

				// Nodes already on the path are not revisited, which keeps the recursion finite.
				if( pathList.contains(successor) ) {
					continue;
				}

				int pathSize = pathList.size();
				this.getCyclePath(graph, originNode, successor,pathList);
				// The last entry is the origin only when a recursive call closed the cycle.
				if( pathList.get(pathList.size() - 1).equals(originNode) ) {
					break;
				}
				// The branch only led back onto the path: its nodes are dropped and the next one tried.
				pathList.subList(pathSize, pathList.size()).clear();
			}
		}
	}

	
	

}
