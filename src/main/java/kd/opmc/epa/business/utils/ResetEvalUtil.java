package kd.opmc.epa.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * Checks before the evaluation of evaluated or completed objects is reset.
 */
public final class ResetEvalUtil {
    /** ressyncstatus of an object whose result was archived to the performance file. */
    private static final String ARCHIVED = "20";

    private ResetEvalUtil() {
    }

    /**
     * The objects whose evaluation may not be reset, with the reason: their result was archived;
     * with checkState also the objects that are neither evaluated nor completed.
     */
    public static Map<Long, String> checkEvalCompletedReset(List<Long> objIds, boolean checkState) {
        Map<Long, String> refused = new HashMap<>(16);
        for (DynamicObject obj : new HRBaseServiceHelper("epa_actevalobj").query("id,ressyncstatus,assessnode,nodestatus,assessstaus",
                new QFilter[] {new QFilter("id", "in", objIds)})) {
            boolean finished = AssessNodeStatusEnum.getEnumByIdAndStatus(obj.getLong("assessnode.id"), obj.getString("nodestatus"))
                    == AssessNodeStatusEnum.EVALUATED
                    || AssessStausEnum.COMPLETED.getStatus().equals(obj.getString("assessstaus"));
            if (ARCHIVED.equals(obj.getString("ressyncstatus"))) {
                refused.put((Long) obj.getPkValue(), ResManager.loadKDString("考核结果已归档，不支持重置。", "ResetEvalUtil_0", "opmc-epa-business"));
            } else if (checkState && !finished) {
                refused.put((Long) obj.getPkValue(), ResManager.loadKDString("评估未完成，无需重置。", "ResetEvalUtil_1", "opmc-epa-business"));
            }
        }
        return refused;
    }
}
