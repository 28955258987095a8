/* Stand-in for the platform's save service: each object is inserted as a row of t_E. */
package kd.bos.servicehelper.operation;

import java.util.Collections;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class SaveServiceHelper {

    /**
     * This stub only inserts; the platform's save also updates existing objects.
     */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            String columns = object.getValues().keySet().stream().map(QFilter::column).collect(Collectors.joining(", "));
            String marks = String.join(", ", Collections.nCopies(object.getValues().size(), "?"));
            DB.executeBatch(null, "insert into t_" + object.getEntityName() + " (" + columns + ") values (" + marks + ")",
                    Collections.singletonList(object.getValues().values().toArray()));
        }
    }
}
