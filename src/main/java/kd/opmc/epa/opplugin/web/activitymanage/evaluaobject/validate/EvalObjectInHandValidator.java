/*
 * Decides whether each in-progress evaluation object may exit assessment. It blocks objects whose
 * results are confirmed, whose assessment is completed, that have only joined, or that are under
 * active calibration. Calibration state for all records is fetched in one query before the loop.
 * Each failed rule adds a fatal error naming the employee and their employee number.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 进行中考核对象:退出考核操作校验器
 */
public class EvalObjectInHandValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 获取所有数据包
        final ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An empty or null batch returns at once, without querying calibration data.
        if (null == dataEntities || dataEntities.length <= 0) {
            return;
        }
        // The cast assumes every bill primary key is a Long; these ids are also the keys looked up
        // in calibratingDataMap.
        List<Long> evalObjIdList = Arrays.stream(dataEntities).map(data -> (Long) data.getBillPkId()).collect(Collectors.toList());
        Map<Long, Boolean> calibratingDataMap = new PerfCalibrationDomainService().queryCalibratingData(evalObjIdList);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long nodeId = dataEntity.getDataEntity().getLong("assessnode.id");
            String nodeStatus = dataEntity.getDataEntity().getString("nodestatus");
            String assessStatus = dataEntity.getDataEntity().getString("assessstaus");
            // Rules are checked in order: confirmed node and status first, then completed status.
            // Only when neither applies are the joined and calibrating checks run, and both of
            // those can add an error to the same record.
            if (AssessNodeStatusEnum.CONFIRMED.getNodeId().equals(nodeId) && AssessNodeStatusEnum.CONFIRMED.getStatus().equals(nodeStatus)) {
                this.checkConfirmValidateMessage(dataEntity);
            }else if (AssessStausEnum.COMPLETED.getStatus().equals(assessStatus)){
                this.checkCompleteValidateMessage(dataEntity);
            }else{
                if(AssessStausEnum.JOINED.getStatus().equals(assessStatus)){
                    this.checkJoinedValidateMessage(dataEntity);
                }
                // Both the node id and the node status must match CALIBRATING; the record is then
                // rejected only if the map also marks it as calibrating.
                if (AssessNodeStatusEnum.CALIBRATING.getNodeId().equals(nodeId) && AssessNodeStatusEnum.CALIBRATING.getStatus().equals(nodeStatus)) {
                    this.checkCalibratingValMessage(dataEntity,calibratingDataMap);
                }
            }
        }
    }

    /**
     * 校准中校验
     *
     * @param dataEntity
     */
    private void checkCalibratingValMessage(ExtendedDataEntity dataEntity,Map<Long, Boolean> calibratingDataMap) {
        // A record missing from the map counts as not calibrating, so a null map value never
        // reaches the boolean unboxing.
        boolean calibrating = null == calibratingDataMap.get(dataEntity.getBillPkId())? false:calibratingDataMap.get(dataEntity.getBillPkId());
        if(calibrating){
            // In the message, {0} is the employee's name and {1} is the employee number.
            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：评估对象在绩效校准中，不支持退出考核。",
                    "EvalObjectInHandValidator_3", "opmc-epa-opplugin", dataEntity.getDataEntity().getString("employee.name"),
                    dataEntity.getDataEntity().getString("employee.empnumber")));
        }
    }

    /**
     * 校验确认
     *
     * @param dataEntity
     */
    private void checkConfirmValidateMessage(ExtendedDataEntity dataEntity) {
        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：绩效结果已确认，不支持退出考核。",
                "EvalObjectInHandValidator_0", "opmc-epa-opplugin", dataEntity.getDataEntity().getString("employee.name"),
                dataEntity.getDataEntity().getString("employee.empnumber")));
    }

    /**
     * 校验已完成
     *
     * @param dataEntity
     */
    private void checkCompleteValidateMessage(ExtendedDataEntity dataEntity) {
        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：考核已完成，不支持退出考核。",
                "EvalObjectInHandValidator_1", "opmc-epa-opplugin", dataEntity.getDataEntity().getString("employee.name"),
                dataEntity.getDataEntity().getString("employee.empnumber")));
    }

    /**
     * 校验已加入
     *
     * @param dataEntity
     */
    private void checkJoinedValidateMessage(ExtendedDataEntity dataEntity) {
        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：未开始考核，不支持退出考核，可使用“删除”功能。",
                "EvalObjectInHandValidator_2", "opmc-epa-opplugin", dataEntity.getDataEntity().getString("employee.name"),
                dataEntity.getDataEntity().getString("employee.empnumber")));
    }



}
