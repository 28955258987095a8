package kd.epm.eb.common.cache;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

/** The dimensions and members of one model. */
public interface IModelCacheHelper {

    Model getModelobj();

    Dimension getDimension(Long id);

    /** The member offset places away from the given one in the dimension's order, null past either end. */
    Member getMemberOffset(String dimNumber, String memberNumber, int offset);

    interface Model {
        Long getId();
    }
}
