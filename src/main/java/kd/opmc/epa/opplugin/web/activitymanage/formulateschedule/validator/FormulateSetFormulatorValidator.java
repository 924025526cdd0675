/*
 * Validates tasks before a formulator or evaluator is assigned to them, then performs the
 * assignment and reports per-task failures. An entity is rejected when its object's activity
 * record shows the formulation flow already started or uniformly distributed, or when its flow
 * process id no longer equals the object's formulateflowins.id. Bill primary keys of the remaining
 * entities collect in existIds. Role ids and handler ids come from a Base64 map in the
 * "return_str" option, OP_SOURCE picks the formulator or evaluator service call, and each failed
 * AssignHandlerVO becomes an error on the matching entity.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.ToBeFormulateActRecordBO;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

public class FormulateSetFormulatorValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        Set<Long> existIds = new HashSet<>();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);
        // An object without an activity record skips the first two checks and is judged only by
        // the flow comparison.
        Map<Long, ToBeFormulateActRecordBO> actRecordMap = actEvalObjManageApplicationService.queryActRecordByObjIds(objIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            long procId = dataEntity.getDataEntity().getLong("flowruproc.id");
            // isProcess is tested before isDist, so an object that is both gets only the
            // started-flow message.
            if (actRecordMap.containsKey(objId) && actRecordMap.get(objId).isProcess()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：制定对象已启动指标制定流程，不支持设置处理人。"
                    , "FormulateSetFormulatorOp_0", "opmc-epa-opplugin", objDy.getString("employee.name"), objDy.getString("employee.empnumber")));

            } else if (actRecordMap.containsKey(objId) && actRecordMap.get(objId).isDist()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：制定对象已统一派发，不支持设置。"
                    , "FormulateSetFormulatorOp_1", "opmc-epa-opplugin", objDy.getString("employee.name"), objDy.getString("employee.empnumber")));
            } else if (procId != objDy.getLong("formulateflowins.id")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：制定对象的制定流程发生了变化，不支持设置，请刷新。"
                    , "FormulateSetFormulatorOp_2", "opmc-epa-opplugin", objDy.getString("employee.name"),
                    objDy.getString("employee.empnumber")));

            } else {
                // existIds holds bill primary keys, the same ids later compared with
                // AssignHandlerVO task ids in resMap.
                existIds.add((Long) dataEntity.getBillPkId());
            }
        }

        OperateOption option = getOption();
        String handlerInfo = option.getVariableValue("return_str");
        // selected role ids and the handlers chosen for them
        Map<String, List<Long>> parse = (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(handlerInfo);
        List<Long> roleIds = parse.get("selectIds");
        List<Long> handlers = parse.get("handlers");
        List<AssignHandlerVO> assignHandlerVOS = new ArrayList<>(10);
        // A missing OP_SOURCE defaults to the detail-view value, so the formulator path is the
        // default. That path sends only selected role ids that passed validation; the evaluator
        // path sends every passing id regardless of selectIds.
        if ("epa_formulatedetailview".equals(option.getVariableValue("OP_SOURCE", "epa_formulatedetailview"))) {
            assignHandlerVOS = actEvalObjManageApplicationService.setFormulatorByRoleRuId(roleIds.stream().filter(existIds::contains).collect(Collectors.toList()), handlers);
        } else {
            assignHandlerVOS = actEvalObjManageApplicationService.setEvaluatorByRoleRuId(new ArrayList<>(existIds), handlers);
        }
        // Keyed by task id; if the service returns the same task twice, the later result wins.
        Map<Long, Tuple<Boolean, String>> resMap =
            assignHandlerVOS.stream().collect(Collectors.toMap(AssignHandlerVO::getTaskId, task -> new Tuple<>(task.isSuccess(), task.getErrorMessage()), (task, task1) -> task1));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
            // Entities rejected earlier get no second message, and a passing entity with no
            // returned result adds nothing.
            if (existIds.contains(dataEntity.getBillPkId())) {
                Tuple<Boolean, String> taskRet = resMap.get(dataEntity.getBillPkId());
                if (taskRet != null && !taskRet.item1) {
                    DynamicObject objDy = objMap.get(objId);
                    addErrorMessage(dataEntity, MessageFormat.format("{0}（{1}）：{2}", objDy.getString("employee.name"), objDy.getString("employee.empnumber"), taskRet.item2));
                }
            }
        }
    }
}
