/*
 * Validates taking people out of assessment in one activity. validate maps bill keys to entities,
 * turns those keys into perffile boid values, loads this activity's evaluation objects for those
 * values, and asks the calibration service which objects are calibrating. Each object then runs a
 * status cascade. Confirmed results and completed assessments are rejected and stop further
 * checks. A joined, not-started object is rejected but still goes through the calibration check. A
 * calibrating node is rejected only if the service also reports it as calibrating.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

public class RecentOutPutValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // Null or empty input yields no checks and no errors.
        if (null == dataEntities || dataEntities.length <= 0) {
            return;
        }

        // Keyed by bill primary key. A duplicate key keeps the later entity, so errors for a
        // repeated key land on the last one.
        Map<Long, ExtendedDataEntity> bills = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(k -> (Long)k.getBillPkId(), v -> v, (v1, v2) -> v2));
        // Keyed by perffile boid, the value the evaluation objects carry in perffile.
        Map<Long, ExtendedDataEntity> relations = new HashMap<>(bills.size());

        List<Long> perfFiles = Arrays.stream(dataEntities).map(data -> (Long)data.getBillPkId()).collect(Collectors.toList());
        PerffileApplicationService perffileApplicationService = new PerffileApplicationService();
        // 查询任员档案
        DynamicObject[] perfFileDynObjArr = perffileApplicationService.getPerffileListByIds("id,boid", perfFiles);

        // 任员Id
        List<Long> perfFileIds = new ArrayList<>(10);
        for (DynamicObject perf : perfFileDynObjArr ) {
            // The evaluation-object query below filters by these boid values rather than by the
            // bill keys themselves.
            perfFileIds.add(perf.getLong("boid"));
            relations.put(perf.getLong("boid"), bills.get(perf.getLong("id")));
        }

        // 获取当前考核活动
        long activityId = Long.parseLong(String.valueOf(this.getOption().getVariableValue("activity")));

        // 根据任员Id和考核活动Id 查询考核对象
        DynamicObject[] actevalobjs =
                BusinessDataServiceHelper.load("epa_actevalobj", "employee,employee.empnumber,employee.name,assessstaus,assessnode,nodestatus,nodeindex,evalflow,quittime,evalflowru,perffile.id,activity.id,evalflowentry,formulateflowins,evalflowins.id,incalib",
                        new QFilter[]{new QFilter("activity", "=", activityId), new QFilter("perffile", "in", perfFileIds)});

        // 考核对象Id
        List<Long> evalObjIdList = Arrays.stream(actevalobjs).map(data -> data.getLong("ID")).collect(Collectors.toList());

        PerfCalibrationDomainService perfCalibrationDomainService = PerfCalibrationDomainService.getInstance();
        // 校验是否在校准流程中
        Map<Long, Boolean> calibratingDataMap = perfCalibrationDomainService.queryCalibratingData(evalObjIdList);

        for (DynamicObject dataEntity : actevalobjs) {
            Long nodeId = dataEntity.getLong("assessnode.id");
            String nodeStatus = dataEntity.getString("nodestatus");
            String assessStatus = dataEntity.getString("assessstaus");

            // Both the node id and the node status must match CONFIRMED; either one alone does not
            // trigger the error.
            if (AssessNodeStatusEnum.CONFIRMED.getNodeId().equals(nodeId)
                    && AssessNodeStatusEnum.CONFIRMED.getStatus().equals(nodeStatus)){
                checkConfirmValidateMessage(dataEntity, relations);
                continue;
            }
            if (AssessStausEnum.COMPLETED.getStatus().equals(assessStatus)) {
                checkCompleteValidateMessage(dataEntity, relations);
                continue;
            }
            // No continue follows this error, so a joined object that also sits at the calibrating
            // node can receive a second message.
            if (AssessStausEnum.JOINED.getStatus().equals(assessStatus)) {
                checkJoinedValidateMessage(dataEntity, relations);
            }

            // 再校验是否在校准流程中
            if (AssessNodeStatusEnum.CALIBRATING.getNodeId().equals(nodeId)
                    && AssessNodeStatusEnum.CALIBRATING.getStatus().equals(nodeStatus)){
                checkCalibratingValMessage(dataEntity, calibratingDataMap, relations);
            }
        }
    }

    /**
     * 评估对象正在绩效校准
     * @param dataEntity
     * @param calibratingDataMap
     * @param relations
     */
    private void checkCalibratingValMessage(DynamicObject dataEntity, Map<Long, Boolean> calibratingDataMap,
            Map<Long, ExtendedDataEntity> relations) {

        // Yields the map value when an entry exists and false otherwise. No entry gives false, an
        // entry of false gives false, and only an entry of true gives the error.
        boolean calibrating = (null == calibratingDataMap.get(dataEntity.getLong("id"))) == Boolean.FALSE.booleanValue()
                ? calibratingDataMap.get(dataEntity.getLong("id")).booleanValue()
                : Boolean.FALSE.booleanValue();
        if (calibrating) {
            // The error goes to the entity found in relations under the object's perffile value.
            ExtendedDataEntity extendedDataEntity = relations.get(dataEntity.getLong("perffile_id"));
            addFatalErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("{0}（{1}）：评估对象正在绩效校准，不支持退出考核。",
                            "RecentOutPutValidator_1", "opmc-epa-opplugin",
                            dataEntity.getDynamicObject("employee").getString("name"),
                            dataEntity.getDynamicObject("employee").getString("number")));
        }

    }

    /**
     * 校验结果是否确认
     *
     * @param dataEntity
     */
    private void checkConfirmValidateMessage(DynamicObject dataEntity, Map<Long, ExtendedDataEntity> relations) {

        // Looks up the target entity in relations by the object's perffile value, the same lookup
        // used by every check here.
        ExtendedDataEntity extendedDataEntity = relations.get(dataEntity.getLong("perffile_id"));

        addFatalErrorMessage(extendedDataEntity,
                ResManager.loadKDString("{0}（{1}）：绩效结果已确认，不支持退出考核。",
                        "RecentOutPutValidator_2", "opmc-epa-opplugin", dataEntity.getDynamicObject("employee").getString("name"),
                        dataEntity.getDynamicObject("employee").getString("number")));
    }

    /**
     * 校验是否已完成考核
     *
     * @param dataEntity
     */
    private void checkCompleteValidateMessage(DynamicObject dataEntity, Map<Long, ExtendedDataEntity> relations) {

        ExtendedDataEntity extendedDataEntity = relations.get(dataEntity.getLong("perffile_id"));

        addFatalErrorMessage(extendedDataEntity,
                ResManager.loadKDString("{0}（{1}）：考核已完成，不支持退出考核。",
                        "RecentOutPutValidator_3", "opmc-epa-opplugin", dataEntity.getDynamicObject("employee").getString("name"),
                        dataEntity.getDynamicObject("employee").getString("number")));
    }

    /**
     * 校验是否已确定为考核对象
     *
     * @param dataEntity
     */
    private void checkJoinedValidateMessage(DynamicObject dataEntity, Map<Long, ExtendedDataEntity> relations) {

        ExtendedDataEntity extendedDataEntity = relations.get(dataEntity.getLong("perffile_id"));

        // This message says assessment has not started, so there is nothing to exit.
        addFatalErrorMessage(extendedDataEntity,
                ResManager.loadKDString("{0}（{1}）：未开始考核，无需退出考核。",
                        "RecentOutPutValidator_4", "opmc-epa-opplugin", dataEntity.getDynamicObject("employee").getString("name"),
                        dataEntity.getDynamicObject("employee").getString("number")));
    }

}
