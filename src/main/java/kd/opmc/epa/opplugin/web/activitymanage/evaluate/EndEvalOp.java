/*
 * Ends evaluation for a batch of evaluation objects by applying one score and level from the
 * operation options to all of them. After the operation transaction, it stops the workflow process
 * instance linked to each object. Objects whose process failed to stop are reported as errors and
 * left unchanged. The rest get the score and level written into every score stage. Each is then
 * moved to the evaluated state, or marked completed when it sits on the activity's last node, and
 * saved with score records and activity records.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.opplugin.web.activitymanage.evaluate.validate.EndEvalValidator;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;

/**
 * @类名：EndEvalOp
 * @说明：结束评价
 */
public final class EndEvalOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(EndEvalOp.class);

    /**
     * Keys of the operation option variables read in endOperationTransaction.
     */
    private static final String VAR_ACTIVITY_ID = "activityId";
    private static final String VAR_SCORE = "score";
    private static final String VAR_LEVEL = "level";
    private static final String VAR_REASON = "reason";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        super.onPreparePropertys(evt);
        List<String> fieldKeys = evt.getFieldKeys();
        // 业务对象
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("epa_actevalobj");

        // Every field of the epa_actevalobj entity is requested, so the properties read and
        // written in endOperationTransaction are loaded on the data entities.
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();

        fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new EndEvalValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // With no objects there are no processes to stop and nothing to save.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        OperateOption option = this.getOption();
        // A missing activityId defaults to "0" so parseLong never sees null; a non-numeric value
        // throws NumberFormatException.
        String activityIdStr = option.getVariableValue(VAR_ACTIVITY_ID, "0");
        Long activityId = Long.parseLong(activityIdStr);
        String scoreStr = option.getVariableValue(VAR_SCORE, "");
        // An absent or empty score becomes null, and that null is written into every score field
        // below; a non-numeric score throws.
        BigDecimal score = scoreStr.isEmpty() ? null : new BigDecimal(scoreStr);
        String level = option.getVariableValue(VAR_LEVEL, "");
        // Reason is kept as a raw Object; it is cast to String for stopProcess, with null sent as
        // "", and passed unchanged to the score records.
        Object reason = option.getVariableValue(VAR_REASON);

        AssessActivityEntityService activityService = new AssessActivityEntityService();
        //评价活动PAssessNode
        DynamicObject activityDy = activityService.queryActivityPAssessNode(activityId);
        //评价表列表最终结果表分数体系
        Map<String, Long> scoreAndLevelMap = EvalObjUtils.reqFormScoreAndLevel(activityDy);

        // Compared with each object's nodeindex to decide whether the object is on the activity's
        // last node.
        int maxNodeIndex = activityService.queryMaxNodeIndexByActivity(activityDy);
        // One timestamp and one user id are shared by every object and record, so modifytime,
        // completetime and the saved records match.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        // 终止工作流任务
        List<Long> ruProcIdList = new ArrayList<>(dataEntities.length);
        // Objects with a null or 0 evalflowins id have no process to stop and are always updated.
        for (DynamicObject evalObj : dataEntities) {
            Long evalFlowInsId = evalObj.getLong("evalflowins.id");
            if (evalFlowInsId != null && evalFlowInsId != 0L) {
                ruProcIdList.add(evalFlowInsId);
            }
        }
        List<FlowCommonResultBo> resultList = new ArrayList<>();
        // stopProcess is called only when at least one process id exists; otherwise resultList
        // stays empty and no object is treated as failed.
        if (!ruProcIdList.isEmpty()) {
            FlowRuProcDomainService flowRuProcDomainService = new FlowRuProcDomainService();
            resultList = flowRuProcDomainService.stopProcess(ruProcIdList, null == reason ? "" : (String) reason);
        }
        // 按流程实例收集终止失败的信息
        Map<Long, String> ruProcFailMsgMap = new HashMap<>(resultList.size() * 2);
        for (FlowCommonResultBo commonResultBo : resultList) {
            // Any result code other than "1" counts as a failure, keyed by the result's dataId,
            // which is matched against evalflowins.id below.
            if (!commonResultBo.getCode().equals("1")) {
                ruProcFailMsgMap.put(commonResultBo.getDataId(), commonResultBo.getMessage());
            }
        }

        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        OperationResult opResult = this.getOperationResult();
        for (DynamicObject evalObj : dataEntities) {
            Long evalFlowInsId = evalObj.getLong("evalflowins.id");
            String failMsg;
            // An object is skipped only when its process id appears in the failure map, so the
            // failure of one process does not block the others.
            if (evalFlowInsId != null && evalFlowInsId != 0L
                    && (failMsg = ruProcFailMsgMap.get(evalFlowInsId)) != null) {
                LOG.warn("EndEvalOp: stopProcess 失败，跳过 evalFlowInsId=" + evalFlowInsId);
                String employeeName = evalObj.getString("employee.name");
                String employeeNumber = evalObj.getString("employee.empnumber");
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                // The message reads "name（number）：failure message", and the pk value ties the
                // error to the skipped object.
                errorInfo.setMessage(ResManager.loadKDString("{0}（{1}）：{2}", "EndEvalOp_1", "opmc-epa-opplugin",
                        new Object[]{employeeName, employeeNumber, failMsg}));
                errorInfo.setLevel(ErrorLevel.Error);
                errorInfo.setPkValue(evalObj.getLong("id"));
                opResult.addErrorInfo(errorInfo);
                continue;
            }
            // The same score and level fill each stage, and each source field points at the
            // previous stage: soat from SATCS, sop from SOAC, fsop from SOP.
            evalObj.set(AssessScoreAbbrEnum.SATCS.getCode(), score);
            evalObj.set(AssessScoreAbbrEnum.SATCL.getCode(), level);
            evalObj.set(AssessScoreAbbrEnum.SOAT.getCode(), score);
            evalObj.set(AssessScoreAbbrEnum.LEVELOAT.getCode(), level);
            evalObj.set("soatsource", AssessScoreAbbrEnum.SATCS.getCode());
            evalObj.set(AssessScoreAbbrEnum.SOAC.getCode(), score);
            evalObj.set(AssessScoreAbbrEnum.LOAC.getCode(), level);
            evalObj.set(AssessScoreAbbrEnum.SOP.getCode(), score);
            evalObj.set(AssessScoreAbbrEnum.LOP.getCode(), level);
            evalObj.set("sopsource", AssessScoreAbbrEnum.SOAC.getCode());
            evalObj.set(AssessScoreAbbrEnum.FSOP.getCode(), score);
            evalObj.set(AssessScoreAbbrEnum.FLOP.getCode(), level);
            evalObj.set("fsopsource", AssessScoreAbbrEnum.SOP.getCode());
            evalObj.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
            evalObj.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));

            // Example: with maxNodeIndex 3, an object at nodeindex 3 gets a null nodestatus,
            // COMPLETED status, cleared node and index, and a completetime. At nodeindex 2 it only
            // gets nodestatus EVALUATED and keeps its node.
            boolean isLastNode = maxNodeIndex == evalObj.getInt("nodeindex");
            evalObj.set("modifier", userId);
            evalObj.set("modifytime", date);
            evalObj.set("perffilev", evalObj.get("perffile.sourcevid"));
            evalObj.set("evalfinishtype", EvalfinishtypeEnum.FINISH_EVAL.getType());
            evalObj.set("nodestatus", isLastNode ? null : AssessNodeStatusEnum.EVALUATED.getStatus());
            if (isLastNode) {
                evalObj.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
                evalObj.set("assessnode", null);
                evalObj.set("nodeindex", null);
                evalObj.set("completetime", date);
            }

            dyColl.add(evalObj);
        }
        // Any error marks the whole operation unsuccessful, but the objects that were updated are
        // still saved below.
        if (opResult.getAllErrorInfo() != null && !opResult.getAllErrorInfo().isEmpty()) {
            opResult.setSuccess(false);
        }
        // When every object failed to stop its process, no score records or activity records are
        // written.
        if (dyColl.isEmpty()) {
            return;
        }
        ObjsetScoreRecordDomainService objsetScoreRecordDomainService = new ObjsetScoreRecordDomainService();
        // Score records are written only for the updated objects, under the EVALUATED node id.
        objsetScoreRecordDomainService.saveEntityByEval(dyColl, score, level, reason, AssessNodeStatusEnum.EVALUATED.getNodeId());
        // 保存评价对象
        ActivityEvaluationObjectEntityService evaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
        evaluationObjectEntityService.save(dataEntities);
        // Activity records are written only for the updated objects, using the shared activity id,
        // time and user.
        EvalObjUtils.saveRecord(dyColl, activityId, date, userId);
    }
}
