/*
 * Checks that each assess object fits the activity it is being added to. Its assess group must be
 * among the activity's scope groups, and its performance file must not have joined already. Its
 * cycles must also fall within the activity period, and scope groups and joined ids are read once
 * before the loop. Which period rule applies depends on whether the activity has a scheme and, if
 * so, on whether the scheme's start time tag marks a month.
 */
package kd.opmc.epa.opplugin.web.scheme.assessobject.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.utils.ActivityManageUtils;
import kd.opmc.epa.common.utils.activity.EvalObjectUtils;

/**
 * @Description 考核对象新增到考核对象之前校验
 */
public class AssessObjectAddToActObjPeriodValidator extends AbstractValidator {

    @Override
    public boolean isAddBillNoForContent() {
        return false;
    }

    @Override
    public void validate() {
        String activityId = getOption().getVariableValue("activityId", "");
        DynamicObject curActivity = ActivityManageUtils.getActivityDy(activityId);
        String period = curActivity.getString("period");
        DynamicObject schemeDy = curActivity.getDynamicObject("scheme");
        // A missing scheme becomes 0, which selects the branch below that compares the start cycle
        // directly with the activity period.
        long schemeId = schemeDy != null ? schemeDy.getLong("id") : 0L;

        Set<Long> scopeGroupsIds = ActivityManageUtils.getScopeGroupsByAct(curActivity);
        Set<Long> joinedObjIds = ActivityManageUtils.getJoinedObjIdsByAct(curActivity);

        //活动下无方案时，生效周期需与活动期间一致
        if (schemeId == 0L) {
            ExtendedDataEntity[] dataEntities = getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject assessObj = dataEntity.getDataEntity();
                long perfFileId = assessObj.getLong("perfile.id");
                long groupId = assessObj.getDynamicObject("assgroup").getLong("id");
                String startCycle = assessObj.getString("startcycle");

                boolean notContainsScopeGroup = !scopeGroupsIds.contains(groupId);
                boolean joinedObj = joinedObjIds.contains(perfFileId);
                // Without a scheme, the start cycle must equal the activity period string exactly;
                // the end cycle is never looked at here.
                boolean periodNotMatch = StringUtils.isEmpty(startCycle) || !period.equals(startCycle);

                // An object passes only when all three conditions hold; any single failure gives
                // the same not-exist message.
                if (!periodNotMatch && !notContainsScopeGroup && !joinedObj) {
                    continue;
                }
                addErrorMessage(dataEntity, ActivityManageUtils.recordNotExistValidateMessage(assessObj));
            }
            return;
        }
        Set<String> leftTag = new HashSet<>(16);
        Set<String> rightTag = new HashSet<>(16);

        DynamicObject scheme = new AssessSchemeApplicationService().queryCycleInfoById(schemeId);
        String startTagYear = scheme.getDynamicObject("starttimetag").getString("name");
        // Only the first character of the start time tag name is used. "M" switches to the
        // month-set comparison, and any other value switches to string comparison against
        // topTimeTag.
        String tag = startTagYear.substring(0, 1);
        // For month schemes, leftTag and rightTag are filled in place with the cycles an object
        // may start and end on; for other schemes both stay empty.
        if ("M".equals(tag)) {
            // 获取月周期数据，月周期需要跟考核对象的左右周期比较
            EvalObjectUtils.getSchemeMonthPeriodStr(scheme, period, leftTag, rightTag);
        }
        // 获取顶层考核期间的日期
        String topTimeTag = ActivityManageUtils.getTimeTag(scheme, period);

        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject assessObj = dataEntity.getDataEntity();
            long perfFileId = assessObj.getLong("perfile.id");
            long groupId = assessObj.getDynamicObject("assgroup").getLong("id");
            String startCycle = assessObj.getString("startcycle");
            String endCycle = assessObj.getString("endcycle");

            // An empty start cycle fails at once for either scheme type, before any comparison is
            // made.
            if (StringUtils.isEmpty(startCycle)) {
                addErrorMessage(dataEntity, ActivityManageUtils.recordNotExistValidateMessage(assessObj));
                continue;
            }
            boolean notContainsMonthPeriod;
            boolean notContainsOtherPeriod;

            if (StringUtils.isEmpty(endCycle)) {
                notContainsMonthPeriod = tag.charAt(0) == 'M' && !leftTag.contains(startCycle);
                // The non-month comparison is lexicographic. With topTimeTag "T2", a start cycle
                // of "T3" compares greater and fails, while "T1" or "T2" passes.
                notContainsOtherPeriod = tag.charAt(0) != 'M' && topTimeTag.compareTo(startCycle) < 0;
            } else {
                // 需要开始周期是活动的左周期，结束周期是右周期
                // 无右周期时不校验结束周期
                if (rightTag.isEmpty()) {
                    // When the month scheme yields no right-hand cycles, only the start cycle is
                    // checked, even though an end cycle is set.
                    notContainsMonthPeriod = tag.charAt(0) == 'M' && !leftTag.contains(startCycle);
                } else {
                    notContainsMonthPeriod = tag.charAt(0) == 'M' && (!leftTag.contains(startCycle) || !rightTag.contains(endCycle));
                }
                // With both cycles set, topTimeTag must lie between them. With start "T1" and end
                // "T3", "T2" passes; with end "T1", it fails because "T2" compares greater.
                notContainsOtherPeriod = tag.charAt(0) != 'M' && (topTimeTag.compareTo(startCycle) < 0 || topTimeTag.compareTo(endCycle) > 0);
            }

            boolean notContainsScopeGroup = !scopeGroupsIds.contains(groupId);
            boolean joinedObj = joinedObjIds.contains(perfFileId);
            if (!notContainsMonthPeriod && !notContainsOtherPeriod && !notContainsScopeGroup && !joinedObj) {
                continue;
            }
            addErrorMessage(dataEntity, ActivityManageUtils.recordNotExistValidateMessage(assessObj));
        }

    }
}
