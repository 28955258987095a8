/*
 * Stand-in for the platform as the caller of the service: loads a data script (args[0], by default
 * stubs/example-rules.sql), rebuilds the graphs of model args[1] (by default 1) as the platform does
 * after rules change, and prints each business model's execution graph.
 */
package kd.bos.example;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;

public class RuleGraphExample {

    public static void main(String[] args) {
        DB.executeBatch(BgBaseConstant.epm, "runscript from ?",
                Collections.singletonList(new Object[] {args.length > 0 ? args[0] : "stubs/example-rules.sql"}));
        long modelId = args.length > 1 ? Long.parseLong(args[1]) : 1L;
        RequestContext.set(new RequestContext(1L));
        RuleGraphService.getInstance().updateGraphByModel(modelId);
        for (Long bizmodelId : BusinessModelServiceHelper.getInstance().getBusModelIdsByModelId(modelId)) {
            System.out.println("business model " + bizmodelId + ": " + RuleGraphService.getInstance().getDagGraphByBizmodel(bizmodelId));
        }
    }
}
