/*
 * Validates changing evaluator relationships for evaluation objects. validate maps each entity's
 * key to its evaluation object id, then reads the activity from the first entity's object. It asks
 * whether that activity has a target-setting node. If it does, every entity whose object is not at
 * the target-formulation node in its pending-start state gets a fatal error; if not, nothing is
 * rejected.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 修改考核关系校验
 */
public class SetEvaluatorRoleValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        ActEvalObjManageApplicationService actEvalObjManageApplicationService =
                new ActEvalObjManageApplicationService();

        List<Long> ruRoleIds = Arrays.stream(dataEntities).map(obj -> obj
                .getDataEntity().getLong("id")).collect(Collectors.toList());
        // 评估对象考核关系
        Map<Object, Long> evalObjMap = actEvalObjManageApplicationService.getEvalObjMap(ruRoleIds);

        if (null != dataEntities && dataEntities.length > 0) {
            // 获取第一个评估对象
            Long evaObjId = evalObjMap.get(dataEntities[0].getDataEntity().getPkValue());
            // 根据评估对象Id查出评估对象
            DynamicObject actEvaObjDyn =
                    actEvalObjManageApplicationService.queryByPkValues(new Object[]{evaObjId})[0];
            // Indexing [0] expects the first object to exist; an empty result throws.
            Long activityId = actEvaObjDyn.getLong("activity.id");

            AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
            // 查看是否存在目标制定节点
            boolean hasIndicatorNode =
                    activityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.SET_INDICATOR);

            for (ExtendedDataEntity dataEntity : dataEntities ) {
                // 评估对象Id
                Long actEvalObjId = evalObjMap.get(dataEntity.getDataEntity().getPkValue());

                // One query per entity, and [0] expects the evaluation object to exist.
                DynamicObject object = actEvalObjManageApplicationService.queryByPkValues(new Object[]{actEvalObjId})[0];

                // 是否是目标制定 待启动状态
                boolean isPendingStart = AssessNodeStatusEnum.TARGET_FORMULATED.getStatus().equals(object.getString("nodestatus"))
                        && ProcessManageApEnum.TARGET_FORMULATED.getLabId().equals(String.valueOf(object.getDynamicObject("assessnode").getPkValue()))
                        && Integer.parseInt(AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId().toString()) == object.getInt("nodeindex");

                // When the activity has no target-setting node, no entity is checked and none is
                // rejected.
                if (hasIndicatorNode && (!isPendingStart)) {
                    // 校验
                    checkStatusValidateMessage(dataEntity, object);
                }
            }
        }
    }

    /**
     * 校验是否是目标制定 待启动状态
     *
     * @param dataEntity
     */
    private void checkStatusValidateMessage(ExtendedDataEntity dataEntity, DynamicObject object) {

        // The employee name and employee number from the evaluation object fill the placeholders.
        addFatalErrorMessage(dataEntity,
                ResManager.loadKDString("{0}（{1}）：评估活动状态不为“待启动”，修改失败。",
                        "SetEvaluatorRoleValidator_0", "opmc-epa-opplugin", object.getString("employee.name"),
                        object.getString("employee.empnumber")));

    }
}
