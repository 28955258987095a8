/*
 * Lists the ids of the business models that belong to a model, one query per call, in the order
 * the query returns them; the helper keeps no state, so its singleton can be shared.
 */
package kd.epm.eb.common.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BusinessModelServiceHelper {

    private static final BusinessModelServiceHelper INSTANCE = new BusinessModelServiceHelper();

    public static BusinessModelServiceHelper getInstance() {
        return INSTANCE;
    }

    private BusinessModelServiceHelper() {
    }

    public List<Long> getBusModelIdsByModelId(Long modelId) {
        return QueryServiceHelper.query("eb_businessmodel", "id", new QFilter("model", "=", modelId).toArray()).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toList());
    }
}
