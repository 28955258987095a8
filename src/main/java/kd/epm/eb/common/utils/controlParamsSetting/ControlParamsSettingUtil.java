/*
 * Reads the one parameter row matching both model and type and parses its params JSON into a map.
 */
package kd.epm.eb.common.utils.controlParamsSetting;

import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.JsonUtils;
import kd.epm.eb.common.utils.QFBuilder;

public class ControlParamsSettingUtil {

    /** The model's parameters of that type, such as partswitch, or null where none are set. */
    public static Map<String, Object> getParamMap(Long modelId, String type) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_ctrlparam", "params",
                new QFBuilder().add("model", "=", modelId).add("type", "=", type).toArrays());
        // A row whose params column is blank still gives an empty map, not null, because JsonUtils
        // reads blank as {}.
        return row == null ? null : JsonUtils.parse(row.getString("params"), new TypeReference<Map<String, Object>>() {});
    }
}
