/*
 * Checks interview tasks and sends batch reminders for them. Each task's evaluation object is
 * loaded in bulk, and tasks whose object is no longer in the to-be-executed status get an error.
 * The primary keys of the remaining tasks go to pushTask in one call. The returned reminder
 * results, keyed by task id, are matched back to each task, and a missing or failed result becomes
 * an error naming the handler. A separate message is used when the service reports error type 2
 * for a disabled handler. All messages pass through the custom terminology service before being
 * attached.
 */
package kd.opmc.epa.opplugin.web.activitymanage.interview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * 面谈任务批提醒
 */
public final class InterviewTaskPushOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // flowruproc supplies the link to the evaluation object, while taskstatus and handler are
        // needed only to build the failure messages.
        e.getFieldKeys().add("flowruproc");
        e.getFieldKeys().add("taskstatus");
        e.getFieldKeys().add("handler");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                final ExtendedDataEntity[] dataEntities = this.getDataEntities();
                //业务对象服务类
                final ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
                final CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
                //业务运营
                final InterviewObjApplication interviewObjApplication = new InterviewObjApplication();

                List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc" + ".actevalobj")).collect(Collectors.toList());
                final Map<Long, DynamicObject> objMap = interviewObjApplication.queryEvalObjById(objIds);

                //未查到业务对象
                if (ObjectUtils.isEmpty(objMap)) {
                    // When none of the objects are found, validation ends here without adding
                    // errors, and no reminder is sent.
                    return;
                }


                List<Long> taskIds = new ArrayList<>(10);
                for (final ExtendedDataEntity dataEntity : dataEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc" + ".actevalobj");
                    final DynamicObject objDy = objMap.get(objId);
                    //业务对象状态
                    String activityStatus = objDy.getString("interstatus");
                    // The object's interstatus is compared with the TO_BE_EXECUTE value of the
                    // activity status enum; any other value blocks the reminder for this task.
                    if (!HRStringUtils.equals(ActivityStatusEnum.TO_BE_EXECUTE.getValue(), activityStatus)) {
                        this.addErrorMessage(dataEntity,
                                customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：已不在“面谈中”，不支持催办。",
                                        "InterviewTaskPushOp_0", "opmc-epa-opplugin",
                                        objDy.getString("employee" + ".name"),
                                        objDy.getString("employee.empnumber"))));
                    } else {
                        //符合条件则获取任务Id
                        long taskId = (Long) dataEntity.getDataEntity().getPkValue();
                        // Only tasks that pass the status check are reminded. The id is the
                        // record's primary key, which is the same key used later to look up its
                        // result.
                        taskIds.add(taskId);
                    }
                }

                //批量获取提醒vo
                Map<Long, ReminderVO> resultMap = actEvalObjManageApplicationService.pushTask(taskIds);

                for (final ExtendedDataEntity dataEntity : dataEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc" + ".actevalobj");
                    final DynamicObject objDy = objMap.get(objId);

                    ReminderVO reminderVO = resultMap.get(dataEntity.getBillPkId());

                    // A record that was never sent also has no result and so enters this branch;
                    // the taskIds check further down keeps it from getting a second message on top
                    // of its status error.
                    if (reminderVO == null || !reminderVO.isSuccess()) {
                        String taskStatus = dataEntity.getDataEntity().getString("taskstatus");

                        // Converts the stored taskstatus code into its display name, taken from
                        // the taskstatus combo field of epa_interflowrutask.
                        String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_interflowrutask",
                                "taskstatus", taskStatus);

                        // Error type 2 from the reminder service gets the disabled-handler
                        // message; any other failure, including a missing result, reports the
                        // task's current status instead.
                        if (reminderVO != null && reminderVO.getErrorType() == 2) {
                            this.addErrorMessage(dataEntity,
                                    customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：处理人“{2}”已经被禁用，任务状态为“已挂起”，不支持催办。",
                                            "InterviewTaskPushOp_1", "opmc-epa-opplugin",
                                            objDy.getString("employee" + ".name"),
                                            objDy.getString("employee.empnumber"),
                                            dataEntity.getDataEntity().getString("handler" + ".name")

                                    )));
                        } else {
                            long taskId = (Long) dataEntity.getDataEntity().getPkValue();
                            // The status message is only added for tasks that were actually sent,
                            // so a task already rejected for its object status is not reported
                            // twice.
                            if (taskIds.contains(taskId)) {
                                this.addErrorMessage(dataEntity,
                                        customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：处理人“{2}”在当前节点的面谈任务状态为“{3}”，不支持催办。",
                                                "InterviewTaskPushOp_2", "opmc-epa-opplugin",
                                                objDy.getString("employee" + ".name"),
                                                objDy.getString("employee.empnumber"),
                                                dataEntity.getDataEntity().getString("handler" + ".name"),
                                                taskStatusStr)));

                            }
                        }
                    }
                }
            }
        });
    }
}
