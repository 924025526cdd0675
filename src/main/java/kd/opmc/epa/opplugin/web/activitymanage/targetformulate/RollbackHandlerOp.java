/*
 * Rolls back a running flow task for the selected evaluation objects and reports how many
 * succeeded. The framework loads the listed fields and runs RollbackHandlerValidator. After the
 * transaction, endOperationTransaction reads the task id and reason from the operation's option
 * variables and passes them to FlowRuSecondDomainService as one rollback request. Ids that come
 * back in the validate map count as failures. The other ids go on to
 * ActEvalObjManageApplicationService for follow-up handling, and the result message lists each
 * failed object with its reason.
 */
package kd.opmc.epa.opplugin.web.activitymanage.targetformulate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.opplugin.web.activitymanage.targetformulate.validate.RollbackHandlerValidator;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

public final class RollbackHandlerOp extends HRDataBaseOp {

    private  static  final Log LOG=LogFactory.getLog(RollbackHandlerOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // These fields are loaded onto the data entities so the validator can read them during the
        // operation.
        args.getFieldKeys().add("employee");
        args.getFieldKeys().add("employee.name");
        args.getFieldKeys().add("employee.empnumber");
        args.getFieldKeys().add("nodestatus");
        args.getFieldKeys().add("assessnode");
        args.getFieldKeys().add("nodeindex");
        args.getFieldKeys().add("formulateflow");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new RollbackHandlerValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e){
        OperateOption option = this.getOption();
        // A missing ruTaskId becomes null and a missing backReason becomes empty; both cases are
        // rejected below before any rollback is attempted.
        String ruTaskIdStr =option.containsVariable("ruTaskId") ? option.getVariableValue("ruTaskId"):null;
        String backReason = option.containsVariable("backReason")
                ? option.getVariableValue("backReason") : "";
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> objIds = Arrays.stream(dataEntities).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // Returns with a failed result and a message, and touches no data.
        if(HRStringUtils.isEmpty(ruTaskIdStr)){
            OperationResult operationResult = getOperationResult();
            operationResult.setMessage(ResManager.loadKDString("退回任务ID不能为空。","RollbackHandlerOp_1",
                    "opmc-epa-opplugin", new Object[0]));
            operationResult.setSuccess(false);
            return;
        }
        if(HRStringUtils.isEmpty(backReason)){
            OperationResult operationResult = getOperationResult();
            operationResult.setMessage(ResManager.loadKDString("退回原因不能为空。","RollbackHandlerOp_2",
                    "opmc-epa-opplugin", new Object[0]));
            operationResult.setSuccess(false);
            return;
        }
        // A non-numeric task id makes parseLong throw NumberFormatException, so the operation ends
        // before the flow service is called.
        Long ruTaskId = Long.parseLong(ruTaskIdStr);
        RollbackParamBo bo = new RollbackParamBo();
        bo.setRuTaskId(ruTaskId);
        bo.setReason(backReason);
        bo.setRollbackType("1");
        // One request holds the single task id and reason and covers every selected object at
        // once.
        List<RollbackParamBo> rollbackParamBos = new ArrayList<>(10);
        rollbackParamBos.add(bo);
        FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
        FlowValidateResultBo flowValidateResultBo = flowRuSecondDomainService.rollbackToSpecifiedTask(rollbackParamBos);
        LOG.warn("=======flowValidateResultBo:{0}======",flowValidateResultBo);
        Map<Long, String> validateMap = flowValidateResultBo.getValidateMap();
        // Every id that has a message in the validate map counts as a failure. For example, with 3
        // selected ids and one map entry, successIds has 2 and the summary reports 1 failure.
        Set<Long> failIds = validateMap.keySet();
        List<Long> successIds =objIds.stream().filter(id ->!failIds.contains(id)).collect(Collectors.toList());
        // The follow-up service is only called when at least one id succeeded.
        if(!successIds.isEmpty()) {
            ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
            actEvalObjManageApplicationService.dealWithAfterBaskFormulate(successIds);
        }
        String titleStr = ResManager.loadKDString("共{0}条数据，退回成功{1}条，失败{2}条",
                "RollbackHandlerOp_4", "opmc-epa-opplugin",
                new Object[]{objIds.size(),successIds.size(),failIds.size()});
        OperationResult operationResult = getOperationResult();
        operationResult.setMessage(titleStr);
        // The operation is successful only when the validate map is empty.
        operationResult.setSuccess(failIds.isEmpty());
        if(!failIds.isEmpty()){
            List<String> errorMsg = new ArrayList<>(16);
            ActivityEvaluationObjectDomainService objectDomainService = new ActivityEvaluationObjectDomainService();
            // Failed objects are reloaded to get the perffile name and bill number for each detail
            // line, and each line pairs them with that id's message from the validate map.
            DynamicObject[] dynamicObjects = objectDomainService.queryActevalObjs(failIds.toArray());
            for (DynamicObject dynamicObject : dynamicObjects) {
                errorMsg.add(ResManager.loadKDString("{0}（{1}）：{2}。","RollbackHandlerOp_5",
                        "opmc-epa-opplugin",
                        new Object[]{dynamicObject.getString("perffile.name"),dynamicObject.getString("perffile.billno"),
                                validateMap.get(dynamicObject.getLong("id"))}));
            }
            String detailStr = String.join("\n", errorMsg);
            operationResult.setMessage(titleStr+"\n"+detailStr);
        }

    }

}
