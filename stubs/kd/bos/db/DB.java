/*
 * Stand-in of the host platform's raw SQL access, not this project's code. The in-memory store
 * has no tables, so only the statements the code holds are understood: the delete of performance
 * workflow flow entries by flow id (table t_epa_perfworklowentry is epa_perfworkflow.flowentry).
 */
package kd.bos.db;

import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public final class DB {
    private static final String DELETE_FLOW_ENTRY = "delete from t_epa_perfworklowentry where fflowid = ?";

    private DB() {
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        String statement = sql.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        if (!DELETE_FLOW_ENTRY.equals(statement)) {
            throw new UnsupportedOperationException("statement not understood by the stand-in: " + sql);
        }
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < paramsList.size(); i++) {
            Object param = paramsList.get(i)[0];
            String flowId = String.valueOf(param instanceof SqlParameter ? ((SqlParameter) param).getValue() : param);
            for (DynamicObject flow : DataStore.get().query("epa_perfworkflow", null)) {
                if (flow.getDynamicObjectCollection("flowentry").removeIf(row -> flowId.equals(row.getString("flowid")))) {
                    counts[i]++;
                    DataStore.get().save(flow);
                }
            }
        }
        return counts;
    }
}
