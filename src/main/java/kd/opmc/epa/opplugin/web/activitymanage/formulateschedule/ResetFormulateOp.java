/*
 * Resets the indicator formulation of selected evaluation objects, with both the checks and the
 * reset itself carried out inside one validator. The validator first filters records by which list
 * raised the operation (OP_SOURCE). It rejects records that are not at the matching node or, for
 * the formulated list, are already completed. For the formulating list it also rejects records
 * whose indicator start task is still running. The remaining records are split by whether a
 * formulateflow exists and passed to ActEvalObjManageApplicationService.resetFormulate. Its
 * per-object messages become errors, and its process id map goes to dealWithAfterResetFormulate.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;

/**
 * @业务描述 重置制定.
 */
public final class ResetFormulateOp extends HRDataBaseOp {
    private static final Log LOG = LogFactory.getLog(ResetFormulateOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // Every field read in validate must be listed here: employee name and number for messages,
        // nodestatus, assessnode.id and nodeindex for the node check, assessstaus for the
        // completed check, and formulateflow for the split.
        evt.getFieldKeys().add("employee.empnumber");
        evt.getFieldKeys().add("employee.name");
        evt.getFieldKeys().add("nodestatus");
        evt.getFieldKeys().add("assessnode.id");
        evt.getFieldKeys().add("nodeindex");
        evt.getFieldKeys().add("formulateflowins");
        evt.getFieldKeys().add("assessstaus");
        evt.getFieldKeys().add("formulateflow");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Validation and reset happen in one pass. Rejected records are left out of the reset
        // lists, and failures reported by the service are attached to the same records.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                final long startMillis = System.currentTimeMillis();
                ExtendedDataEntity[] evalObjEntities = getDataEntities();
                ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
                // An empty selection returns before any timing log or service call.
                if (ObjectUtils.isEmpty(evalObjEntities)) {
                    return;
                }
                // objIds collects records that have a formulateflow and notPreCreateObjIds those
                // that do not; a record that fails any check below is in neither list.
                List<Long> objIds = new ArrayList<>(10);
                List<Long> notPreCreateObjIds = new ArrayList<>(10);
                //操作选项
                OperateOption option = getOption();
                // This is decided once from the OP_SOURCE option variable; the formulated-list
                // test is evaluated per record in the else-if below.
                boolean isFormulatingForm = isTargetFormulatingForm(option);
                List<Long> evalObjectIds = new ArrayList<>(10);
                for (ExtendedDataEntity dataEntity : evalObjEntities) {
                    evalObjectIds.add(dataEntity.getDataEntity().getLong("id"));
                }
                BatchStartEvalEntityService batchStartEvalEntityService = new BatchStartEvalEntityService();
                // One batch query over all selected ids, run before filtering, returns those that
                // still have an unfinished INDICATOR_START task; only the formulating-list branch
                // uses it.
                List<Long> cannotStartEvaObjList = batchStartEvalEntityService.getActevaobjUnCompletedTask(evalObjectIds, TaskTypeEnum.INDICATOR_START.getValue());
                for (ExtendedDataEntity dataEntity : evalObjEntities) {
                    DynamicObject objDy = dataEntity.getDataEntity();
                    // When OP_SOURCE names neither list, no status checks run and every record
                    // goes straight to the split.
                    if (isFormulatingForm) {
                        //制定中列表重置 判断状态
                        if (!HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                                || !HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId())
                                || objDy.getLong("nodeindex") != AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId()) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：“指标制定>制定中”列表找不到该制定对象，不支持重置流程。",
                                    "ResetFormulateOp_0", "opmc-epa-opplugin",
                                    objDy.getString("employee.name"), objDy.getString("employee.empnumber")));
                            continue;
                        }
                        //判断是否在启动指标制定流程中
                        if (cannotStartEvaObjList.contains(objDy.getLong("id"))) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：制定对象的指标制定流程正在启动，不支持重置流程。",
                                    "ResetFormulateOp_1", "opmc-epa-opplugin",
                                    objDy.getString("employee.name"), objDy.getString("employee.empnumber")));
                            continue;
                        }
                    } else if (isTargetFormulatedForm(option)) {
                        //已制定列表重置 判断状态
                        if (!HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())
                                || !HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATED.getLabId())
                                || objDy.getLong("nodeindex") != AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId()) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：制定对象已进入其它“考核步骤”或已被“重置”，不支持重置。",
                                    "ResetFormulateOp_2", "opmc-epa-opplugin",
                                    objDy.getString("employee.name"),
                                    objDy.getString("employee.empnumber")));
                            continue;
                        }

                        //已制定列表重置的对象，若已完成考核，则无法重置
                        if (HRStringUtils.equals(objDy.getString("assessstaus"), AssessStausEnum.COMPLETED.getStatus())) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：制定对象已经完成考核，不支持重置。",
                                    "ResetFormulateOp_3", "opmc-epa-opplugin",
                                    objDy.getString("employee.name"),
                                    objDy.getString("employee.empnumber")));
                            continue;
                        }
                    }
                    // The split decides which key of the map sent to resetFormulate a record falls
                    // under; a null reference counts as absent.
                    if (!ObjectUtils.isEmpty(objDy.getDynamicObject("formulateflow"))) {
                        objIds.add(dataEntity.getDataEntity().getLong("id"));
                    } else {
                        notPreCreateObjIds.add(dataEntity.getDataEntity().getLong("id"));
                    }
                }
                LOG.info("ResetFormulateOp formulate check use time:{}", System.currentTimeMillis() - startMillis);
                try {
                    long resetProcsStartMillis = System.currentTimeMillis();
                    // TRUE maps to records whose business process was generated and FALSE to those
                    // without one; both keys are always present, possibly with empty lists.
                    Map<Boolean, List<Long>> actEvalObjIdMap = new HashMap<>(16);
                    //业务流程已生成的对象
                    actEvalObjIdMap.put(Boolean.TRUE, objIds);
                    //业务流程未生成的对象
                    actEvalObjIdMap.put(Boolean.FALSE, notPreCreateObjIds);
                    final FlowValidateResultBo resultBo = actEvalObjManageApplicationService
                            .resetFormulate(actEvalObjIdMap);
                    // Maps an object id to a message; an id with a non-empty message failed inside
                    // the service.
                    Map<Long, String> validateMap = resultBo.getValidateMap();
                    if (!ObjectUtils.isEmpty(validateMap)) {
                        //校验不通过的对象添加错误信息
                        for (ExtendedDataEntity evalObjEntity : evalObjEntities) {
                            long objId = evalObjEntity.getDataEntity().getLong("id");
                            String objRet = validateMap.get(objId);
                            if (HRStringUtils.isNotEmpty(objRet)) {
                                // The returned message is used as the text itself, with the
                                // employee name and number supplied as its {0} and {1} arguments.
                                addErrorMessage(evalObjEntity, MessageFormat.format(objRet,
                                        evalObjEntity.getDataEntity().getString("employee.name"),
                                        evalObjEntity.getDataEntity().getString("employee.empnumber")));
                            }
                        }
                    }
                    LOG.info("ResetFormulateOp invoke workflow use time:{}", System.currentTimeMillis() - resetProcsStartMillis);
                    // Post-processing runs only when the service returned process ids, and it also
                    // receives isFormulatingForm.
                    Map<Long, Long> ruProcIdMap = resultBo.getRuProcIdMap();
                    if (!ObjectUtils.isEmpty(ruProcIdMap)) {
                        final long afterResetStartTime = System.currentTimeMillis();
                        actEvalObjManageApplicationService.dealWithAfterResetFormulate(ruProcIdMap, isFormulatingForm);
                        LOG.info("ResetFormulateOp dealWithAfterResetFormulate use time:{}", System.currentTimeMillis() - afterResetStartTime);
                    }
                } catch (Exception e) {
                    LOG.error(e);
                    throw new KDBizException(e, BosErrorCode.systemError);
                }
            }

            /**
             * 指标制定表单判断
             * @param option 操作选项
             * @return 是不是制定表单
             */
            private boolean isTargetFormulatingForm(OperateOption option) {
                // Calling equals on the form id means a missing OP_SOURCE variable gives false
                // rather than an exception.
                return ProcessManageApEnum.TARGET_FORMULATING.getFormId().equals(option.getVariableValue("OP_SOURCE"));
            }

            /**
             * 是否已制定表单判断
             * @param option 操作选项
             * @return 是不是已制定表单
             */
            private boolean isTargetFormulatedForm(OperateOption option) {
                return ProcessManageApEnum.TARGET_FORMULATED.getFormId().equals(option.getVariableValue("OP_SOURCE"));
            }
        });
    }
}
