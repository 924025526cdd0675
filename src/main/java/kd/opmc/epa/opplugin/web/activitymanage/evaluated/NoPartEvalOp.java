/*
 * Finishes the evaluation step for objects that take no part in evaluation. One score and one
 * level from the operation's option variables are written into every score stage of each object.
 * After the transaction ends, each object is moved one node forward and an activity record is
 * created for it. Objects that reach the last node are marked completed. Afterwards the running
 * flow instances are deleted, score records are written, and the objects are saved. Input checks
 * come from NoPartEvalValidator.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluated;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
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
import kd.opmc.epa.opplugin.web.activitymanage.evaluated.validate.NoPartEvalValidator;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

public final class NoPartEvalOp extends HRDataBaseOp {
    private static final Log LOG = LogFactory.getLog(NoPartEvalOp.class);

    private static final String VAR_ACTIVITY_ID = "activityId";
    private static final String VAR_SCORE = "score";
    private static final String VAR_LEVEL = "level";
    private static final String VAR_REASON = "reason";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        super.onPreparePropertys(evt);
        // Every field of epa_actevalobj is loaded so that the score, node and flow-instance fields
        // written after the transaction exist on the entities that are saved.
        List<String> fieldKeys = evt.getFieldKeys();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("epa_actevalobj");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new NoPartEvalValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        OperateOption option = this.getOption();

        String activityIdStr = option.getVariableValue(VAR_ACTIVITY_ID, "0");
        // A missing activityId defaults to "0"; a non-numeric value throws NumberFormatException.
        Long activityId = Long.parseLong(activityIdStr);

        String scoreStr = option.getVariableValue(VAR_SCORE, "");
        // An empty score leaves null in every score field below; a non-numeric score throws
        // NumberFormatException.
        BigDecimal score = scoreStr.isEmpty() ? null : new BigDecimal(scoreStr);

        String level = option.getVariableValue(VAR_LEVEL, "");
        // The reason is kept as a raw Object and passed on unchanged to the score record service.
        Object reason = option.getVariableValue(VAR_REASON);

        AssessActivityEntityService activityService = new AssessActivityEntityService();
        DynamicObject activityDy = activityService
                .queryActivityPAssessNode(activityId);
        // The map's scoreSystem and sumPerfLevel entries fill fsopscoresystem and floplevel on
        // every object.
        Map<String, Long> scoreAndLevelMap = EvalObjUtils.reqFormScoreAndLevel(activityDy);

        int maxNodeIndex = activityService.queryMaxNodeIndexByActivityId(activityId);

        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        List<Long> ids = new ArrayList<>(dataEntities.length);
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        DynamicObjectCollection recodeDyColl = new DynamicObjectCollection();
        for (DynamicObject evalObj : dataEntities) {
            Long evalFlowInsId = evalObj.getLong("evalflowins.id");
            // Only non-zero flow instance ids are collected for deletion, but the reference is
            // cleared on every object.
            if (evalFlowInsId != null && evalFlowInsId != 0L) {
                ids.add(evalFlowInsId);
            }
            evalObj.set("evalflowins", null);

            // 设定分数值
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
            // 流转下一个节点
            boolean isLastNode = maxNodeIndex == (evalObj.getInt("nodeindex") + 1);
            evalObj.set("modifier", userId);
            evalObj.set("modifytime",date);
            evalObj.set("evalfinishtype", EvalfinishtypeEnum.NOPART_EVAL.getType());
            // On the last node the node status is left null; otherwise the new node is marked
            // EVALUATED.
            evalObj.set("nodestatus", isLastNode ? null : AssessNodeStatusEnum.EVALUATED.getStatus());
            evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            evalObj.set("assessnode",
                    NodeTabMapEnum.EVAL_PROCESS.getNodeId());
            evalObj.set("nodeindex", evalObj.getInt("nodeindex") + 1);
            // The record is built after the index increment, so it carries the new node index, and
            // before the last-node branch clears that index to null.
            DynamicObject recodeDy = EvalObjUtils
                    .addActivityRecord(evalObj.getInt("nodeindex"), evalObj, date, userId);
            recodeDyColl.add(recodeDy);

            // 最后一个节点时保存已完成时间，流程状态更改为已完成
            if (isLastNode) {
                // These assignments override the in-progress status, node and index set above, so
                // a completed object keeps no current node.
                evalObj.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
                evalObj.set("assessnode", null);
                evalObj.set("nodeindex", null);
                evalObj.set("completetime", date);
            }
            dyColl.add(evalObj);
        }
        // Activity records are saved before the flow instances are deleted and before the score
        // records are written.
        EvalObjUtils.saveRecordEntityColl(recodeDyColl);

        FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
        flowRuSecondDomainService.deleteRunProc(ids);
        ObjsetScoreRecordDomainService objsetScoreRecordDomainService = new ObjsetScoreRecordDomainService();
        // The score records are written for the EVALUATED node's id, with the same score, level
        // and reason shared by every object.
        objsetScoreRecordDomainService.saveEntityByEval(dyColl, score, level, reason, AssessNodeStatusEnum.EVALUATED.getNodeId());

        ActivityEvaluationObjectEntityService evaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
        // The array itself is saved; dyColl holds the same object instances and is used only for
        // the score records.
        evaluationObjectEntityService.save(dataEntities);
    }
}
