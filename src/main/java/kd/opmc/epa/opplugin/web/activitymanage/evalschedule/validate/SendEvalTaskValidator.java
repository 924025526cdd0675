/*
 * Sends tasks in one of two modes, chosen by the OP_SOURCE option, which defaults to "eval". In
 * "formulate" mode a row qualifies only when its object is in the target-formulating status, on
 * the formulating node label id and at the formulating node index. Rows that fail get an error
 * straight away. In eval mode only rows whose task status is BE_WAITTING qualify, and there is no
 * check on the object. The primary keys of qualifying tasks go to sendTask. Any row whose result
 * is missing or false then gets a message that depends on the mode.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public class SendEvalTaskValidator extends AbstractValidator {

    @Override
    public void validate() {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Objects are loaded once and shared by the formulate check and by the messages in the
        // result loop.
        List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        Map<Long,DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);
        OperateOption option = getOption();
        List<Long> taskIds = new ArrayList<>(10);

        // The same option is read again in the result loop, so both places always agree on the
        // mode.
        if("formulate".equals(option.getVariableValue("OP_SOURCE","eval"))){
            for (ExtendedDataEntity dataEntity : dataEntities){
                long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                DynamicObject objDy = objMap.get(objId);
                // A mismatch in any one of the three fields rejects the row. Note that
                // assessnode.id is compared as a string with the label id, and nodeindex is
                // compared with the node id of TARGET_FORMULATING.
                if(!HRStringUtils.equals(objDy.getString("nodestatus"),AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                    || !HRStringUtils.equals(objDy.getString("assessnode.id"),ProcessManageApEnum.TARGET_FORMULATING.getLabId())
                    || objDy.getLong("nodeindex") != AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId().longValue()){
                    addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：制定对象的考核进度已不在“指标制定-制定中”，不支持发送制定任务。",
                            "SendEvalTaskOp_0", "opmc-epa-opplugin",
                            objDy.getString("employee.name"),
                            objDy.getString("employee.empnumber")));
                }else{
                    // The cast requires the task primary key to be a Long.
                    long taskId = (Long)dataEntity.getDataEntity().getPkValue();
                    taskIds.add(taskId);
                }
            }
        }else{
            // Rows that are not BE_WAITTING are simply left out here. They are reported only after
            // sendTask returns.
            taskIds = Arrays.stream(dataEntities)
                    .filter(dataEntity -> StringUtils.equals(dataEntity.getDataEntity().getString("taskstatus"), FlowRuTaskStatusEnum.BE_WAITTING.getCode()))
                    .map(dataEntity -> (Long)dataEntity.getDataEntity().getPkValue()).collect(Collectors.toList());
        }


        // Results are keyed by task primary key, and a task that was never sent has no entry.
        Map<Long,Boolean> resultMap = actEvalObjManageApplicationService.sendTask(taskIds);
        for (ExtendedDataEntity dataEntity : dataEntities){
            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            Boolean  success = resultMap.get(dataEntity.getBillPkId());
            // A missing result and a false result are both treated as a failure.
            if(success == null || !success){
                if("formulate".equals(option.getVariableValue("OP_SOURCE","eval"))){
                    long taskId = (Long)dataEntity.getDataEntity().getPkValue();
                    // Only rows that passed the formulate check and were then refused get this
                    // message. Rows rejected earlier already carry an error and are not reported a
                    // second time.
                    if(taskIds.contains(taskId)){
                        addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：“等待中”的数据才能发送制定任务。",
                                "SendEvalTaskOp_1", "opmc-epa-opplugin",
                                objDy.getString("employee.name"),
                                objDy.getString("employee.empnumber")));
                    }
                }else{
                    // In eval mode every failed row gets this message naming the handler, whether
                    // it was filtered out for its status or refused by sendTask.
                    addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：评估人“{2}”在当前节点的评估任务已不在“等待中”。",
                            "SendEvalTaskOp_2", "opmc-epa-opplugin",
                            objDy.getString("employee.name"),
                            objDy.getString("employee.empnumber"),
                            dataEntity.getDataEntity().getString("handler.name")
                            ));
                }
            }
        }
    }

}
