/*
 * Stand-in of the host platform's HR base-data configuration, not this project's code: the settings
 * of a base-data entity are the hbp_basedataconfig row whose entitynumber names it; with no such
 * row the entity needs no audit.
 */
package kd.hr.hbp.business.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class HRBaseDataConfigUtil {
    private HRBaseDataConfigUtil() {
    }

    public static Map<String, Object> getStatus(String entityNumber) {
        DynamicObject[] configs = DataStore.get().query("hbp_basedataconfig",
                new QFilter[] { new QFilter("entitynumber", "=", entityNumber) });
        Map<String, Object> status = new HashMap<>(2);
        status.put("auditcheck", configs.length > 0 && configs[0].getBoolean("auditcheck"));
        return status;
    }
}
