/*
 * Builds, once per model id, an in-memory index of each dimension's member numbers in seq order
 * and answers lookups from it. getOrCreate runs the private constructor inside
 * ConcurrentHashMap.computeIfAbsent, so the two queries run when a model is first requested and
 * later calls reuse that instance; nothing in the class reloads an entry. getMemberOffset counts
 * positions in the ordered list, which is what rule period offsets rely on.
 */
package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

/** One cache a model, loaded from its dimension and member tables when first asked for. */
public class ModelCacheContext implements IModelCacheHelper {

    private static final Map<Long, ModelCacheContext> CACHES = new ConcurrentHashMap<>();

    private final Long modelId;
    private final Map<Long, Dimension> dimensions = new HashMap<>();
    private final Map<String, List<String>> memberNumbers = new HashMap<>();

    private ModelCacheContext(Long modelId) {
        this.modelId = modelId;
        QFilter[] byModel = new QFilter("model", "=", modelId).toArray();
        for (DynamicObject row : QueryServiceHelper.query("eb_dimension", "id,number", byModel)) {
            dimensions.put(row.getLong("id"), new Dimension(row.getString("number")));
        }
        List<DynamicObject> members = QueryServiceHelper.query("eb_member", "dimension,number,seq", byModel);
        // Sorting by seq gives list position its meaning: offsets count steps in this order, not
        // in query order.
        members.sort(Comparator.comparingLong(row -> row.getLong("seq")));
        for (DynamicObject row : members) {
            Dimension dimension = dimensions.get(row.getLong("dimension"));
            // A member whose dimension id is not among the model's dimensions is skipped.
            if (dimension != null) {
                memberNumbers.computeIfAbsent(dimension.getNumber(), number -> new ArrayList<>()).add(row.getString("number"));
            }
        }
    }

    public static IModelCacheHelper getOrCreate(Long modelId) {
        return CACHES.computeIfAbsent(modelId, ModelCacheContext::new);
    }

    @Override
    public Model getModelobj() {
        return () -> modelId;
    }

    @Override
    public Dimension getDimension(Long id) {
        return dimensions.get(id);
    }

    @Override
    public Member getMemberOffset(String dimNumber, String memberNumber, int offset) {
        List<String> numbers = memberNumbers.getOrDefault(dimNumber, Collections.emptyList());
        int at = numbers.indexOf(memberNumber);
        // With numbers [M1, M2], M2 with offset -1 gives index 0, M1; M2 with +1 gives index 2,
        // equal to the size, so null; an unknown member or dimension gives at -1, null.
        return at < 0 || at + offset < 0 || at + offset >= numbers.size() ? null : new Member(numbers.get(at + offset));
    }
}
