/*
 * Resets evaluation objects to the default summary rule. The reset is done inside an inline
 * validator, and that validator also reports per-record problems. First it picks the records that
 * would appear in the pending-summary list: either they sit at the previous node given by the
 * option variable prenode, in the expected status, or they are at the performance-summary node in
 * a to-be-summarised or summarising status. Their ids go to the application service's
 * resetDefaultRule. When the result reports operation type "0", each record gets an error if it
 * was not eligible or if the service returned an error message for it. Any other result type
 * produces one background-processing message on the first record.
 */
package kd.opmc.epa.opplugin.web.perfsum;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalErrorInfo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

public final  class ResetSumRulelOp  extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("employee");
        e.getFieldKeys().add("assessnode");
        e.getFieldKeys().add("nodestatus");
        e.getFieldKeys().add("nodeindex");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            public void validate() {
                // prenode is parsed as a long for every record, and 0 selects the first-node
                // branch of the eligibility test.
                String prenode = getOption().getVariableValue("prenode", "");
                ExtendedDataEntity[] dataEntities = getDataEntities();
                ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
                List<Long> objIds = Arrays.stream(dataEntities).filter(dataEntity -> {
                    DynamicObject objDy = dataEntity.getDataEntity();
                    long preNodeId = Long.parseLong(prenode);
                    boolean atPreNode;
                    // Eligibility for prenode 0: a record with nodeindex 0, assessnode id 0, and a
                    // blank nodestatus qualifies.
                    if (preNodeId == 0) {
                        atPreNode = objDy.getInt("nodeindex") == 0 && preNodeId == objDy.getLong("assessnode.id") && StringUtils.isBlank(objDy.getString("nodestatus"));
                    } else {
                        // For a non-zero previous node, the record must be at that node with
                        // nodeindex of at least 1, and its status must equal the last status that
                        // AssessNodeStatusEnum defines for that node.
                        String lastNodeStatus = AssessNodeStatusEnum.getLastNodeStatus(preNodeId).getStatus();
                        atPreNode = objDy.getInt("nodeindex") >= 1 && preNodeId == objDy.getLong("assessnode.id") && lastNodeStatus.equals(objDy.getString("nodestatus"));
                    }
                    List<String> statusList = Arrays.asList(AssessNodeStatusEnum.TO_BE_MP.getStatus(), AssessNodeStatusEnum.MPING.getStatus());
                    // A second route makes a record eligible: being at the performance-summary
                    // node in the TO_BE_MP or MPING status.
                    boolean atPerfSum = NodeTabMapEnum.PERF_SUM.getNodeId().longValue() == objDy.getLong("assessnode.id") && statusList.contains(objDy.getString("nodestatus"));
                    return atPreNode || atPerfSum;
                }).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
                // Only eligible ids are sent to the service, so ineligible records are never reset
                // and are reported by the loop below.
                PerfSumCalResultBo perfSumCalResultBo = actEvalObjManageApplicationService.resetDefaultRule(objIds);
                if ("0".equals(perfSumCalResultBo.getOperationType())) {
                    List<PerfSumCalErrorInfo> errorInfoList = perfSumCalResultBo.getErrorInfoList();
                    // When several errors share an evaluation-object id, the merge function keeps
                    // the later message.
                    Map<Long, String> resultMap = errorInfoList.stream().collect(Collectors.toMap(PerfSumCalErrorInfo::getEvalObjId, PerfSumCalErrorInfo::getErrorMsg, (v1,v2)->v2));
                    // The eligibility test is repeated here per record to decide which records get
                    // the not-found message, and it must stay identical to the filter above.
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject objDy = dataEntity.getDataEntity();
                        long preNodeId = Long.parseLong(prenode);
                        boolean atPreNode;
                        if (preNodeId == 0) {
                            atPreNode = objDy.getInt("nodeindex") == 0 && preNodeId == objDy.getLong("assessnode.id") && StringUtils.isBlank(objDy.getString("nodestatus"));
                        } else {
                            String lastNodeStatus = AssessNodeStatusEnum.getLastNodeStatus(preNodeId).getStatus();
                            atPreNode = objDy.getInt("nodeindex") >= 1 && preNodeId == objDy.getLong("assessnode.id") && lastNodeStatus.equals(objDy.getString("nodestatus"));
                        }
                        List<String> statusList = Arrays.asList(AssessNodeStatusEnum.TO_BE_MP.getStatus(), AssessNodeStatusEnum.MPING.getStatus());
                        boolean atPerfSum = NodeTabMapEnum.PERF_SUM.getNodeId().longValue() == objDy.getLong("assessnode.id") && statusList.contains(objDy.getString("nodestatus"));
                        // Ineligible records get an error naming the employee's name and employee
                        // number, saying the evaluation object is not in the pending-summary list.
                        if (!(atPreNode || atPerfSum)) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）： “结果汇总>待汇总”列表中找不到该评估对象，请检查后再执行。", "ResetSumRulelOp_0", "opmc-epa-opplugin", new Object[]{dataEntity.getDataEntity().getString("employee.name"), dataEntity.getDataEntity().getString("employee.empnumber")}));
                        }else {
                            if (!resultMap.isEmpty()) {
                                // The message is looked up by the bill primary key, which is
                                // assumed to match the evaluation-object id that the service uses
                                // as the error key.
                                String message = resultMap.get(dataEntity.getBillPkId());
                                if (StringUtils.isNotBlank(message)) {
                                    addErrorMessage(dataEntity, MessageFormat.format("{0}（{1}）：{2}", dataEntity.getDataEntity().getString("employee.name"), dataEntity.getDataEntity().getString("employee.empnumber"), message));
                                }
                            }
                        }
                    }
                } else {
                    // For any result type other than "0", a single Error-level message is attached
                    // to the first record only. It tells the user that more than 100 records will
                    // be handled in the background.
                    addMessage(dataEntities[0], ResManager.loadKDString("超过100条数据，将转后台处理，请稍后查看结果。", "ResetSumRulelOp_1", "opmc-epa-opplugin", new Object[0]), ErrorLevel.Error);
                }
            }
        });
    }


}
