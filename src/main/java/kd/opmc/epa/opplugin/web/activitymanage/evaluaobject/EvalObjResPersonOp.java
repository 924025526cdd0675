/*
 * Keeps the process info of evaluation objects in step with their assessment responsible person,
 * chosen by operation key at the end of the transaction. "save" re-queries the records by id and
 * refreshes their process info. "removeresperson" clears resperson on the stored records, saves
 * them and then refreshes process info. Any other key does nothing.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.pbs.business.domain.workflow.service.ProcessInfoDomainService;

/**
 * @description: 移除考核负责人以及设置考核负责人operation
 */
public final class EvalObjResPersonOp extends HRDataBaseOp{
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // idList is built for every operation key but is only used by the removeresperson branch.
        List<Long> idList = Arrays.stream(e.getDataEntities())
                .map( dataDy -> dataDy.getLong("id"))
                .collect(Collectors.toList());
        switch (e.getOperationKey()){
            case "save":
                this.saveResPerson(e.getDataEntities());
                break;
            case "removeresperson":
                this.removeResPerson(idList);
                break;
            default:
                break;
        }
    }

    /**
     * 保存设置的考核负责人操作，更新流程信息
     * @param evaluationObjects 操作对象
     */
    void saveResPerson(DynamicObject[] evaluationObjects){
        ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
        List<Long> idList = Arrays.stream(evaluationObjects).map(dataDy -> dataDy.getLong("id")).collect(Collectors.toList());
        // The parameter is replaced by the records re-queried by id, so updateEvalObjProcInfo
        // works on the stored rows rather than on the operation's entities.
        evaluationObjects = activityEvaluationObjectEntityService.queryActEvalObjByIds(idList);
        new ProcessInfoDomainService().updateEvalObjProcInfo(evaluationObjects);
    }

    /**
     * 移除考核负责人操作，更新流程信息
     * @param idList 操作对象
     */
    void removeResPerson(List<Long> idList){

        ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
        // Loads only the fields listed here, including resperson and both flow instance fields,
        // before resperson is cleared.
        String selectProperties = "id,employee.id,activity.id, resperson , formulateflowins, evalflowins";
        DynamicObject[] evaluationObjects = activityEvaluationObjectEntityService.queryActivityEvaluationObjectById(selectProperties, idList);
        for(DynamicObject evaluationObject : evaluationObjects){
            evaluationObject.set("resperson" , null);
        }
        // Saving comes before updateEvalObjProcInfo, so the process info is refreshed from objects
        // whose resperson is already null.
        activityEvaluationObjectEntityService.save(evaluationObjects);
        new ProcessInfoDomainService().updateEvalObjProcInfo(evaluationObjects);
    }
}
