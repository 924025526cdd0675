/*
 * Takes evaluation objects out of an activity across the operation's phases.
 * EvalObjectInHandValidator checks the records first. Before the transaction, workflows still
 * running for records at the confirming node are abandoned. At the start of the transaction the
 * calibration objects tied to the records are deleted. At its end each record is marked exited,
 * its node fields are cleared, and any evaluation or target-formulating process instance is ended.
 * ActEvalObjManageApplicationService.exitObject then runs, and setCycle clears the cycles of the
 * matching assessment objects when the scheme and execute scheme share a top cycle type.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.calibration.CalibActObjApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate.EvalObjectInHandValidator;

/**
 * 评价对象退出操作
 *
 */
public final class EvalObjecInHandOp extends HRDataBaseOp {

    /**
     * Used only to record a failed workflow check or abandon before it is rethrown as a
     * KDBizException.
     */
    private static final Log log = LogFactory.getLog(EvalObjecInHandOp.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs args) {
        args.getFieldKeys().add("employee");
        args.getFieldKeys().add("assessstaus");
        args.getFieldKeys().add("assessnode");
        args.getFieldKeys().add("nodestatus");
        args.getFieldKeys().add("nodeindex");
        args.getFieldKeys().add("evalflow");
        args.getFieldKeys().add("quittime");
        args.getFieldKeys().add("evalflowru");
        args.getFieldKeys().add("perffile.id");
        args.getFieldKeys().add("activity.id");
        args.getFieldKeys().add("evalflowentry");
        args.getFieldKeys().add("formulateflowins");
        args.getFieldKeys().add("evalflowins.id");
        args.getFieldKeys().add("incalib");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new EvalObjectInHandValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // A null array or null entries are skipped, and the calibration service is called only
        // when at least one id was collected.
        if (dataEntities != null) {
            List<Long> actEvalObjIdList = new ArrayList<>(10);
            for (DynamicObject dataEntity : dataEntities) {
                if (dataEntity != null) {
                    actEvalObjIdList.add(dataEntity.getLong("id"));
                }
            }

            if (!actEvalObjIdList.isEmpty()) {
                new CalibActObjApplicationService().delActObjAndGroupObjByEvalObjId(actEvalObjIdList);
            }
        }
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        // Performance file ids are collected in record order and handed to setCycle after the
        // loop.
        List<Long> perfiles = new ArrayList<>(dataEntities.length);
        for (final DynamicObject dataEntity : dataEntities) {
            perfiles.add(dataEntity.getLong("perffile.id"));
            final Long nodeId = dataEntity.getLong("assessnode.id");
            // The record is marked Exited and stamped with the current time. Node index, status
            // and node are cleared so it no longer sits at any node, and incalib is set false to
            // match the calibration objects removed earlier.
            dataEntity.set("assessstaus", AssessStausEnum.Exited.getStatus());
            dataEntity.set("quittime", new Date());
            dataEntity.set("nodeindex", null);
            dataEntity.set("nodestatus", null);
            dataEntity.set("assessnode", null);
            dataEntity.set("incalib", false);
            //评价或目标制定中做退出处理的需要关闭流程实例
            if (AssessNodeStatusEnum.EVALUATING.getNodeId().equals(nodeId)) {
                // A zero id means no evaluation flow instance exists, so endProcess is skipped.
                final long flowRuId = dataEntity.getLong("evalflowins_id");
                if (flowRuId != 0) {
                    actEvalObjManageApplicationService.endProcess(flowRuId);
                }
            } else if (AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId().equals(nodeId)) {
                // A record at the target-formulating node ends its formulate flow instance
                // instead; records at other nodes end no process here.
                final long flowId = dataEntity.getLong("formulateflowins.id");
                if (flowId != 0) {
                    actEvalObjManageApplicationService.endProcess(flowId);
                }
            }
        }
        // exitObject is called once for all records, after each of them has been changed in the
        // loop above.
        actEvalObjManageApplicationService.exitObject(dataEntities);
        // The activity of the first record is used for every record; an empty array skips
        // setCycle.
        if (dataEntities.length > 0) {
            // 设置周期为空
            setCycle(dataEntities[0].getLong("activity.id"), perfiles);
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            Long nodeId = dataEntity.getLong("assessnode.id");
            // Only records at the confirming node are checked. The business key is the record id
            // as a string, and the workflow is abandoned only if it is still in process.
            if (AssessNodeStatusEnum.CONFIRMING.getNodeId().equals(nodeId)) {
                String businessKey = String.valueOf(dataEntity.getLong("id"));
                try {
                    if (WorkflowServiceHelper.inProcess(businessKey)) {
                        WorkflowServiceHelper.abandonByBusienssKey(businessKey);
                    }
                } catch (Exception ex) {
                    log.error(ex);
                    throw new KDBizException(ex.getMessage());
                }
            }
        }
    }

    /**
     * Returns without change when the activity id, scheme id or execute scheme id is 0, or when
     * their top cycle types differ. Otherwise the scheme's assessment objects for the given
     * performance files get empty start and end cycles and are saved.
     */
    void setCycle(long activityId, List<Long> perfiles) {
        if (activityId == 0) {
            return;
        }
        // 查活动
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject curActivity = assessActivityApplicationService.queryOne(activityId);
        long schemeId = curActivity.getLong("scheme.id");
        long executeSchemeId = curActivity.getLong("executescheme.id");
        if(schemeId == 0 || executeSchemeId== 0){
            return;
        }
        ExecuteSchemeApplicationService executeSchemeApplicationService = new ExecuteSchemeApplicationService();
        boolean sameTopCycleType = executeSchemeApplicationService.isSameTopCycleType(schemeId, executeSchemeId);
        if(!sameTopCycleType){
            return;
        }

        // 查考核对象
        AssessObjectEntityService assessObjectEntityService = new AssessObjectEntityService();
        DynamicObject[] assessObjects = assessObjectEntityService.queryListBySchemeIdAndPerfiles(schemeId, perfiles);
        if (assessObjects != null && assessObjects.length > 0) {
            for (DynamicObject assessObject : assessObjects) {
                assessObject.set("startcycle", "");
                assessObject.set("endcycle", "");
            }

            AssessObjectApplicationService assessObjectApplicationService = new AssessObjectApplicationService();
            assessObjectApplicationService.save(assessObjects);
        }
    }
}
