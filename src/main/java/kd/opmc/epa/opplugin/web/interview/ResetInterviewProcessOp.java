/*
 * Resets the interview workflow for the selected evaluation objects from inside validation. Each
 * row is checked according to the list page the operation came from. Rows that pass are split by
 * whether they already have an interflow, and both groups go to resetInterviewPro in one call.
 * Per-object messages in the result become row errors, and the run-process ids it returns drive
 * dealWithAfterResetInterview. Because the reset is triggered inside validate, its failures show
 * up as row errors rather than being thrown.
 */
package kd.opmc.epa.opplugin.web.interview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.interview.enums.InterActStatusEnum;
import kd.opmc.epa.common.enums.interview.InterStatusEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;

public final class ResetInterviewProcessOp extends HRDataBaseOp {
    private static final Log LOG = LogFactory.getLog(ResetInterviewProcessOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // interflowins supplies the run-process ids that are loaded in bulk, and interflow decides
        // which group a row joins. Employee name and number fill every message.
        evt.getFieldKeys().add("interflow");
        evt.getFieldKeys().add("interflowins");
        evt.getFieldKeys().add("employee.name");
        evt.getFieldKeys().add("employee.empnumber");
        evt.getFieldKeys().add("interstatus");
        // interact is loaded so the validator can read interact.activitystatus on the interviewed
        // list.
        evt.getFieldKeys().add("interact");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // This anonymous validator holds both the checks and the reset call, so the reset only
        // runs after every row has been checked.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] evalObjEntities = this.getDataEntities();
                // With nothing selected it returns before any query or workflow call.
                if (ObjectUtils.isEmpty(evalObjEntities)) {
                    return;
                }

                ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
                List<Long> objIds = new ArrayList<>(10);
                // 查询流程重置校验时未成功创建流程数据
                List<Long> notPreCreateObjIds = new ArrayList<>(10);

                OperateOption option = this.getOption();
                // OP_SOURCE names the list page the operation came from. Only epa_interviewingobj
                // and epa_interviewedobj get list-specific checks; rows from any other source go
                // straight to grouping.
                boolean isInterviewingForm = isInterviewingForm(option);
                // 校验该数据是否为当前正在进行面谈的流程，如果不是则无法执行重置流程
                List<Long> interFlowInsIdList = new ArrayList<>(10);
                for (ExtendedDataEntity dataEntity : evalObjEntities) {
                    DynamicObject objDy = dataEntity.getDataEntity();
                    interFlowInsIdList.add(objDy.getLong("interflowins.id"));
                }

                // One bulk load for all rows replaces a query per row.
                DynamicObject[] ruProDyns = new FlowRuProcEntityService().loadRuProcByIds(interFlowInsIdList);
                // The map is keyed by actevalobj so each row can look it up by its own id. If two
                // run processes point at one object, the later one in the array wins.
                Map<Long, String> actEvaObjProcStatusMap = Arrays.stream(ruProDyns).collect(
                        Collectors.toMap(k -> k.getLong("actevalobj"), v -> v.getString("procstatus"), (v1, v2) -> v2));

                for (ExtendedDataEntity dataEntity : evalObjEntities) {
                    DynamicObject objDy = dataEntity.getDataEntity();
                    if (isInterviewingForm) { // “面谈中”列表
                        // On this list a row must have interstatus "20"; any other value is
                        // reported as not found on the interviewing list.
                        if (!HRStringUtils.equals(objDy.getString("interstatus"), "20")) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("{0}（{1}）：“面谈中”列表找不到该数据，请检查后再执行。",
                                            "ResetInterviewProcessOp_0", "opmc-epa-opplugin",
                                            objDy.getString("employee.name"), objDy.getString("employee.empnumber")));
                            continue;
                        }

                        // A row whose process is NOTACTIVE is rejected. A row with no run process
                        // gives a null lookup, which does not equal the code, so it passes this
                        // check.
                        if (FlowRuProcStatusEnum.NOTACTIVE.getCode().equals(actEvaObjProcStatusMap.get(objDy.getLong("id")))) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("{0}（{1}）：绩效面谈流程正在启动，不支持重置流程。",
                                            "ResetInterviewProcessOp_1", "opmc-epa-opplugin",
                                            objDy.getString("employee.name"), objDy.getString("employee.empnumber")));
                            continue;
                        }

                    } else if (isInterviewedForm(option)) { // “已面谈”列表校验
                        // On the interviewed list, a row whose interview activity is COMPLETED is
                        // rejected before its status is examined.
                        if (HRStringUtils.equals(objDy.getString("interact.activitystatus"), InterActStatusEnum.COMPLETED.getCode())) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("{0}（{1}）：当前活动状态为“{2}”，不支持重置。",
                                            "ResetInterviewProcessOp_2", "opmc-epa-opplugin",
                                            objDy.getString("employee.name"), objDy.getString("employee.empnumber"),
                                            InterActStatusEnum.COMPLETED.getText()));
                            continue;
                        }

                        // Only interstatus "30" or "50" may be reset here. For example, "20"
                        // fails, and the message shows the text from InterStatusEnum.
                        if (!HRStringUtils.equals(objDy.getString("interstatus"), "30")
                                && !HRStringUtils.equals(objDy.getString("interstatus"), "50")) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("{0}（{1}）：面谈状态为“{2}”，不支持重置。",
                                            "ResetInterviewProcessOp_5", "opmc-epa-opplugin",
                                            objDy.getString("employee.name"), objDy.getString("employee.empnumber"),
                                            InterStatusEnum.getText(objDy.getString("interstatus"))));
                            continue;
                        }

                        // Here a missing run process does fail: a null lookup never equals the
                        // FINISHED code, so the row is rejected.
                        if (!FlowRuProcStatusEnum.FINISHED.getCode().equals(actEvaObjProcStatusMap.get(objDy.getLong("id")))) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("{0}（{1}）：流程状态为“已结束”的数据才能重置。",
                                            "ResetInterviewProcessOp_3", "opmc-epa-opplugin",
                                            objDy.getString("employee.name"), objDy.getString("employee.empnumber")));
                            continue;
                        }
                    }

                    // Rows with an interflow go to objIds (the TRUE group), and rows without one
                    // go to notPreCreateObjIds (the FALSE group). Rows that hit a continue above
                    // are in neither list, so they are never sent to the reset.
                    if (!ObjectUtils.isEmpty(objDy.getDynamicObject("interflow"))) {
                        objIds.add(dataEntity.getDataEntity().getLong("id"));
                    } else {
                        notPreCreateObjIds.add(dataEntity.getDataEntity().getLong("id"));
                    }

                }

                // The service is called even when both groups are empty.
                try {
                    Map<Boolean, List<Long>> actEvalObjIdMap = new HashMap<>(16);
                    actEvalObjIdMap.put(Boolean.TRUE, objIds);
                    actEvalObjIdMap.put(Boolean.FALSE, notPreCreateObjIds);

                    FlowValidateResultBo resultBo = actEvalObjManageApplicationService.resetInterviewPro(actEvalObjIdMap);

                    Map<Long, String> validateMap = resultBo.getValidateMap();
                    // Messages are matched to rows by entity id. Rows with no entry or an empty
                    // entry get no error from this step.
                    if (!ObjectUtils.isEmpty(validateMap)) {
                        for (ExtendedDataEntity dataEntity : evalObjEntities) {
                            long objId = dataEntity.getDataEntity().getLong("id");
                            String objRet = validateMap.get(objId);
                            if (HRStringUtils.isNotEmpty(objRet)) {
                                this.addErrorMessage(dataEntity, objRet);
                            }
                        }
                    }

                    // Follow-up handling runs only when the reset returned run-process ids, and
                    // the map is passed on unchanged.
                    Map<Long, Long> ruProcIdMap = resultBo.getRuProcIdMap();
                    if (!ObjectUtils.isEmpty(ruProcIdMap)) {
                        actEvalObjManageApplicationService.dealWithAfterResetInterview(ruProcIdMap);
                    }
                } catch (Exception e) {
                    try {
                        for (ExtendedDataEntity dataEntity : evalObjEntities) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("{0}（{1}）：调用绩效工作流失败，请联系管理员或稍后再试。",
                                            "ResetInterviewProcessOp_4", "opmc-epa-opplugin",
                                            dataEntity.getDataEntity().getString("employee.name"),
                                            dataEntity.getDataEntity().getString("employee.empnumber")));
                        }
                    } catch (Exception exception) {
                        // If building the per-row messages throws, one message without employee
                        // details goes on the first row. evalObjEntities is non-empty here because
                        // of the early return.
                        this.addErrorMessage(evalObjEntities[0], ResManager.loadKDString("调用绩效工作流失败，请联系管理员或稍后再试。",
                                "ResetInterviewProcessOp_6", "opmc-epa-opplugin"));
                    }

                    // The exception is logged after the messages are added.
                    LOG.error(e);
                }
            }

            private boolean isInterviewingForm(OperateOption option) {
                // Because the constant is compared first, a null OP_SOURCE yields false instead of
                // an exception.
                return "epa_interviewingobj".equals(option.getVariableValue("OP_SOURCE"));
            }

            private boolean isInterviewedForm(OperateOption option) {
                return "epa_interviewedobj".equals(option.getVariableValue("OP_SOURCE"));
            }

        });
    }
}
