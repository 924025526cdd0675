/*
 * Tells, for one assessment activity, whether a node status sits on the last shown node of the
 * activity's workflow and whether the activity is completed.
 */
package kd.opmc.epa.business.application.service.activitymanage.process;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 流程执行应用服务
 */
public class ProcessExecuteApplicationService {

    /**
     * item1：该状态所在节点是否为考核活动流程中最后一个显示的节点；item2：考核活动是否已结束
     */
    public Tuple<Boolean, Boolean> queryIsLastNodeNActEnd(Long activityId, AssessNodeStatusEnum status) {
        DynamicObject activity = new HRBaseServiceHelper("epa_activity").queryOne(activityId);
        if (activity == null) {
            // An unknown activity answers false for both.
            return new Tuple<>(false, false);
        }
        // Shown nodes keep the order of the workflow's entry rows: rows A (shown), B (hidden), C
        // (shown) give [A, C], so only a status of node C counts as last. With no shown node the
        // answer is false.
        List<Long> shownNodes = activity.getDynamicObjectCollection("perfworkflow.entryentity").stream()
                .filter(row -> row.getBoolean("isshow")).map(row -> row.getLong("node.id")).collect(Collectors.toList());
        boolean isLast = !shownNodes.isEmpty() && status.getNodeId().equals(shownNodes.get(shownNodes.size() - 1));
        return new Tuple<>(isLast, ActivityStatusEnum.COMPLETED.getValue().equals(activity.getString("activitystatus")));
    }
}
