/*
 * Validates saving an indicator in an add-sub-area table, one data entity at a time. Each entity
 * passes through five checks in a fixed order: node status, a required name, a duplicate name
 * within the sub-area instance, numeric quality fields, and a required score interval in option
 * mode. The first four checks return true once they have added an error, and the loop then moves
 * to the next entity, so each entity gets messages from at most one check. The context comes from
 * OperateOption variables prefixed addSubAreaInd_, not from the entity itself.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.utils.NumberValidateUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.assessrule.EvalModeEnum;

/**
 * 【AssignAddSubAreaIndicatorSaveValidator：添加子区域表格设置指标（添加/编辑）保存校验器】
 *
 * <p>按DataEntity逐个执行</p>
 */
public class AssignAddSubAreaIndicatorSaveValidator extends AbstractValidator {
    /** 需要做数字校验的字段集合(不可变) */
    private static final Set<String> VALIDATE_NUMBER_FIELDS;
    static {
        // The set is built once in the static block and wrapped as unmodifiable, so every
        // validator instance shares the same four quality field keys.
        Set<String> tempSet = ConcurrentHashMap.newKeySet(16);
        tempSet.addAll(Sets.newHashSet("qualitytarget", "qualitydare", "qualitybase", "qualityres"));
        // 不可变后返回，防止被外部修改
        VALIDATE_NUMBER_FIELDS = Collections.unmodifiableSet(tempSet);
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        OperateOption option = this.getOption();
        for (ExtendedDataEntity extendedDataEntity: dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 1、制定对象节点状态校验
            if (validateObjStatus(extendedDataEntity, option)) {
                continue;
            }
            // 2、名称必填
            if (validateName(extendedDataEntity, dataEntity)) {
                continue;
            }
            // 3、名称重复：同一子区域方案实例内指标不能重名
            if (validateDuplicateName(extendedDataEntity, dataEntity, option)) {
                continue;
            }
            // 4、质量标准字段数字校验
            if (validateNumberFields(extendedDataEntity, dataEntity)) {
                continue;
            }
            // 5、分区间评分必填：若区域关联配置的评核方式为选项，必选。
            validateIntervalScore(extendedDataEntity, dataEntity, option);
        }


    }

    /**
     * 1、非任务页面时，制定对象节点状态为 制定目标 则不能添加、编辑
     */
    private boolean validateObjStatus(ExtendedDataEntity ede, OperateOption option) {
        // A non-empty task id means the save comes from a task page, where node status does not
        // restrict adding or editing.
        String taskIdStr = option.getVariableValue("addSubAreaInd_taskId", "");
        if (!HRStringUtils.isEmpty(taskIdStr)) {

            return false;
        }
        String objIdStr = option.getVariableValue("addSubAreaInd_objId", "");
        if (HRStringUtils.isEmpty(objIdStr)) {
            return false;
        }
        // The option must carry a numeric id here; Long.parseLong throws for any other text,
        // because this method does not catch the exception.
        long objId = Long.parseLong(objIdStr);
        ActEvalObjManageDomainService domainService = new ActEvalObjManageDomainService();
        // Only the first returned object is examined, since the query is made for a single id.
        DynamicObject[] dynamicObjects = domainService.queryActEvalObjByIds(Collections.singletonList(objId));
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return false;
        }
        String nodeStatus = dynamicObjects[0].getString("nodestatus");
        if (HRStringUtils.equals(nodeStatus, AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())) {
            // The add/edit flag only picks the message wording; both cases block the save the same
            // way.
            boolean isAddNew = Boolean.parseBoolean(option.getVariableValue("addSubAreaInd_isAddNew", "false"));
            // 如果为新增，消息提示为“该制定对象已启动或完成了指标制定，不支持添加指标”
            // 如果为编辑，消息提示为“该制定对象已启动或完成了指标制定，不支持编辑指标”
            String msg = isAddNew ?
                ResManager.loadKDString("该制定对象已启动或完成了指标制定，不支持添加指标。",
                    "AssignAddSubAreaIndicatorSaveValidator_0", "opmc-epa-opplugin")
                :
                ResManager.loadKDString("该制定对象已启动或完成了指标制定，不支持编辑指标。",
                    "AssignAddSubAreaIndicatorSaveValidator_1", "opmc-epa-opplugin");
            this.addFatalErrorMessage(ede, msg);
            return true;
        }
        return false;
    }

    /**
     * 2、名称必填
     */
    private boolean validateName(ExtendedDataEntity ede, DynamicObject dataEntity) {
        String name = dataEntity.getString("indctrname");
        if (HRStringUtils.isEmpty(name)) {
            this.addFatalErrorMessage(ede, ResManager.loadKDString("请填写“名称”。",
                "AssignAddSubAreaIndicatorSaveValidator_2", "opmc-epa-opplugin"));
            return true;
        }
        return false;
    }

    /**
     * 3、名称重复
     * <p>同一个子区域方案实例内，当前节点及之前节点添加的指标不能与本指标重名</p>
     */
    private boolean validateDuplicateName(ExtendedDataEntity ede, DynamicObject dataEntity, OperateOption option) {
        // Without a parent instance id there is nothing to compare against, so the duplicate check
        // passes.
        String pIdStr = option.getVariableValue("addSubAreaInd_pId", "");
        if (HRStringUtils.isEmpty(pIdStr)) {
            return false;
        }
        long pId = Long.parseLong(pIdStr);
        // 获取pId子区域方案实例对象
        ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
        DynamicObject instanceObj = appService.getObjAddSubareaIns(pId);
        if (instanceObj == null) {
            // 不存在pId子区域方案实例对象，则无需校验名称重复
            return false;
        }
        DynamicObjectCollection entryEntity = instanceObj.getDynamicObjectCollection("entryentity");

        // Only indicators added at the current node or earlier are compared; when the current node
        // is unknown the index is 0, so only rows with addnodeindex of 0 or less take part.
        int index = this.resolveNodeIndex(option);

        String name = dataEntity.getString("indctrname");
        Long cId = dataEntity.getLong("id");
        for (DynamicObject entry : entryEntity) {
            // Rows added at later nodes are ignored, so a name used only at a later node does not
            // block this one.
            if (entry.getInt("addnodeindex") > index) {
                continue;
            }
            if (name.equals(entry.getString("indctrname"))) {
                // A cId of 0 marks a new, unsaved indicator, where any same-named row conflicts;
                // when editing, a row whose primary key equals cId is the indicator itself.
                // Example: editing id 100 with an entry pk 100 of the same name passes, but an
                // entry pk 200 with that name fails.
                if(cId.equals(0L) || !cId.equals(entry.getPkValue())){
                    this.addFatalErrorMessage(ede, ResManager.loadKDString(
                        "与区域中已有指标“{0}”重名，不支持“添加”或“编辑”。",
                        "AssignAddSubAreaIndicatorSaveValidator_3", "opmc-epa-opplugin", name));
                    return true;
                }

            }
        }
        return false;
    }
    
    /**
     * Maps the current node id from the option to its index through the domain service, and falls
     * back to 0 when the id is absent or no index is found; a non-numeric id makes parseLong
     * throw.
     */
    private int resolveNodeIndex(OperateOption option) {
        String currentNodeStr = option.getVariableValue("addSubAreaInd_currentNodeId", "");
        if (HRStringUtils.isEmpty(currentNodeStr)) {
            return 0;
        }
        long nodeId = Long.parseLong(currentNodeStr);
        ActEvalObjManageDomainService domainService = new ActEvalObjManageDomainService();
        Integer index = domainService.getIndexByNodeId(nodeId);
        return index == null ? 0 : index;
    }

    /**
     * 4、质量标准字段数字校验
     */
    private boolean validateNumberFields(ExtendedDataEntity ede, DynamicObject dataEntity) {
        // The utility returns the display names of the listed fields that fail the numeric check,
        // and each name gets its own message, so two bad fields produce two errors on the same
        // entity.
        Set<String> invalidDisplayNames = NumberValidateUtils.opValidate(dataEntity, VALIDATE_NUMBER_FIELDS);
        if (invalidDisplayNames.isEmpty()) {
            return false;
        }
        for (String displayName : invalidDisplayNames) {
            this.addFatalErrorMessage(ede, ResManager.loadKDString(
                "字段“{0}”：须输入数字。", "AssignAddSubAreaIndicatorSaveValidator_4", "opmc-epa-opplugin", displayName));
        }
        return true;
    }

    /**
     * 5、分区间评分必填：若区域关联配置的评核方式为选项，必选。
     */
    private void validateIntervalScore(ExtendedDataEntity ede, DynamicObject dataEntity, OperateOption option) {

        // The config id comes from the option rather than from the entity; when it is absent or
        // the config is not found, the interval is not required.
        String confIdStr = option.getVariableValue("addSubAreaInd_confId", "");
        if (HRStringUtils.isEmpty(confIdStr)) {
            return;
        }
        long confId = Long.parseLong(confIdStr);
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryPlusMinusConfigByPk(confId);
        if (conf == null) {
            return;
        }
        if (!EvalModeEnum.OPTION.getValue()
            .equals(conf.getString("evalmode"))) {
            // 只校验评核方式为选项的配置
            return;
        }

        // The field holds a reference to the interval; ObjectUtils.isEmpty treats both null and an
        // empty value as not filled in.
        Object interValScore = dataEntity.get("intervalscore");
        if (ObjectUtils.isEmpty(interValScore)) {
            this.addFatalErrorMessage(ede, ResManager.loadKDString("请填写必填项。",
                "AssignAddSubAreaIndicatorSaveValidator_5", "opmc-epa-opplugin"));
        }


    }

}
