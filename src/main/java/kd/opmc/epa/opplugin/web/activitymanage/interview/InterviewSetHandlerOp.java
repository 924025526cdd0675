/*
 * Validates and carries out handler assignment for interview process records in one pass. Each
 * record's evaluation object is loaded in bulk. A record passes only while that object is still in
 * the joined interview status and still bound to the same flow process, and the primary keys of
 * passing records are collected. Handler and role ids are then read from a Base64-serialized
 * option and passed to the evaluator or formulator assignment service. Any per-task failure the
 * service returns is attached as an error to the matching record.
 */
package kd.opmc.epa.opplugin.web.activitymanage.interview;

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
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

public final class InterviewSetHandlerOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // The flow process reference must be loaded so that its actevalobj and id subfields can be
        // read during validation.
        evt.getFieldKeys().add("flowruproc");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {

        evt.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                final ExtendedDataEntity[] dataEntities = this.getDataEntities();
                //业务对象服务类
                final ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
                //业务运营
                final InterviewObjApplication interviewObjApplication = new InterviewObjApplication();
                //合法记录Id
                Set<Long> existIds = new HashSet<>();

                // Gathers every record's evaluation object id so that all objects come back from
                // one query, in a map keyed by that id.
                List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc" + ".actevalobj")).collect(Collectors.toList());
                final Map<Long, DynamicObject> objMap = interviewObjApplication.queryEvalObjById(objIds);

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc" + ".actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    long procId = dataEntity.getDataEntity().getLong("flowruproc" + ".id");

                    // A record fails here if its object has left the JOINED status, or if its flow
                    // process id differs from the object's current interflowins id; the message
                    // asks the user to refresh. Failed records stay out of existIds, so no handler
                    // is assigned to them.
                    if (!InterStatusEnum.JOINED.getStatus().equals(objDy.getString("interstatus"))) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：该对象已不在待面谈列表，无法设置，请刷新。",
                                "InterviewSetHandlerOp_0", "opmc-epa-opplugin", objDy.getString("employee" + ".name"),
                                objDy.getString("employee.empnumber")));
                    } else if (procId != objDy.getLong("interflowins.id")) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：该对象面谈流程发生变化，无法设置，请刷新。",
                                "InterviewSetHandlerOp_1", "opmc-epa-opplugin", objDy.getString("employee" + ".name"),
                                objDy.getString("employee.empnumber")));
                    } else {
                        // existIds holds bill primary keys rather than object ids, because the
                        // assignment call and its results are keyed by these keys.
                        existIds.add((Long) dataEntity.getBillPkId());
                    }
                }

                final OperateOption option = this.getOption();
                String handlerInfo = option.getVariableValue("return_str");
                // return_str carries a Base64-serialized map from list name to id list; selectIds
                // is read only on the formulator path, while handlers is passed on both paths.
                Map<String, List<Long>> parse = (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(handlerInfo);

                List<Long> roleIds = parse.get("selectIds");

                List<Long> handlers = parse.get("handlers");

                List<AssignHandlerVO> assignHandlerVOS = new ArrayList<>(10);

                // OP_SOURCE defaults to epa_setinterviewer when unset, so the evaluator path runs
                // unless the caller names another source. The formulator path keeps only selectIds
                // that are also valid records; for example, selectIds [5, 7] with existIds {7}
                // sends [7].
                if("epa_setinterviewer".equals(option.getVariableValue("OP_SOURCE","epa_setinterviewer"))){
                    //设置评价人
                    assignHandlerVOS = actEvalObjManageApplicationService.setEvaluatorByRoleRuId(new ArrayList<>(existIds), handlers);
                }else {
                    assignHandlerVOS = actEvalObjManageApplicationService.setFormulatorByRoleRuId(roleIds.stream().filter(existIds::contains).collect(Collectors.toList()), handlers);
                }

                // Results are keyed by task id; when two results share an id, the later one wins.
                Map<Long, Tuple<Boolean, String>> resMap = assignHandlerVOS.stream()
                        .collect(Collectors.toMap(AssignHandlerVO::getTaskId, task -> new Tuple<>(task.isSuccess(), task.getErrorMessage()), (task, task2) -> task2));

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc" + ".actevalobj");

                    //查看当前记录是否为合法记录
                    if(!existIds.contains(dataEntity.getBillPkId())){
                        continue;
                    }

                    Tuple<Boolean, String> taskRet = resMap.get(dataEntity.getBillPkId());

                    // A valid record with no result entry counts as success; only an explicit
                    // failure adds the service's message, prefixed with the employee name and
                    // number.
                    if (taskRet != null && !taskRet.item1) {
                        DynamicObject objDy = objMap.get(objId);

                        this.addErrorMessage(dataEntity, MessageFormat.format("{0}（{1}）：{2}",
                                objDy.getString("employee" + ".name"), objDy.getString("employee.empnumber"), taskRet.item2));
                    }
                }
            }
        });
    }

}
