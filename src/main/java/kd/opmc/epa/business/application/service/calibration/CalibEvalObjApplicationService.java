package kd.opmc.epa.business.application.service.calibration;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/** The evaluation objects of calibrations. */
public class CalibEvalObjApplicationService {

    /**
     * Marks the object calibrated (in memory): on the activity's last node the assessment is
     * completed and the object leaves the nodes, else it stays calibrated on the calibration node.
     */
    public void assembleCompletedEvaObj(boolean isLastNode, DynamicObject evalObj, Date date, Integer nodeIndex) {
        if (isLastNode) {
            evalObj.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
            evalObj.set("assessnode", null);
            evalObj.set("nodeindex", null);
            evalObj.set("nodestatus", null);
            evalObj.set("completetime", date);
        } else {
            evalObj.set("assessnode", AssessNodeStatusEnum.CALIBRATED.getNodeId());
            evalObj.set("nodestatus", AssessNodeStatusEnum.CALIBRATED.getStatus());
            evalObj.set("nodeindex", nodeIndex);
        }
    }
}
