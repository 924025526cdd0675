/*
 * Checks, before people on the not-joined list are moved into an assessment activity, that each
 * one can join it. validate loads the activity once and derives several sets from it: the
 * activity's group ids, the scope group ids, and the perffile ids already in the activity. For
 * monthly periods it also derives the allowed start and end cycle tags. Each entity is then tested
 * in a fixed order. A group outside the activity gives one error. A period, scope or
 * already-joined mismatch gives a not-found error. Only entities that pass both are checked
 * against existing evaluation objects of the same period.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.common.utils.activity.EvalObjectUtils;

/**
 * 转加入前校验类
 */
public class JoinObjFromNotJoinValidator extends AbstractValidator {

    /** 考核活动ID */
    private final long activityId;


    /**
     * The activity id is fixed at construction, so one validator instance checks entities against
     * that activity only.
     */
    public JoinObjFromNotJoinValidator(Long actId) {
        this.activityId = actId;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();

        // The bill primary keys are assessment object ids. They are used only to load those
        // objects and read their perfile ids for the same-period query.
        Object[] objIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getBillPkId).toArray();

        AssessSchemeApplicationService assessSchemeApplicationService = new AssessSchemeApplicationService();
        AssessObjectApplicationService assessObjectApplicationService = new AssessObjectApplicationService();

        DynamicObject[] assessObj = assessObjectApplicationService.loadDynamicObjectArrayByIds(objIds);

        // A loaded object without a perfile throws here. The list feeds only the existedEvaMap
        // query.
        List<Long> perffileIds = Arrays.stream(assessObj).map(obj -> obj.getDynamicObject("perfile").getLong("id"))
            .collect(Collectors.toList());


        DynamicObject curActivity = getCurActivity();
        // 考核方案组
        DynamicObjectCollection assGroupsEntry = curActivity.getDynamicObjectCollection("assgroupentry");
        // Group ids configured on the activity. An entity whose group is missing here fails first
        // and skips every other check.
        Set<Long> actGroupIdSet = assGroupsEntry.stream()
            .map(group -> group.getDynamicObject("assgroup").getLong("id"))
            .collect(Collectors.toSet());
        // 考核范围组
        Set<Long> scopeGroupsIds = getScopeGroupsByAct(curActivity);
        Set<Long> joinedObjIds = getJoinedObjIdsByAct(curActivity);

        ActivityEvaluationObjectApplicationService activityEvaluationObjectApplicationService = new ActivityEvaluationObjectApplicationService();
        // Existing evaluation objects for this period, keyed by perffile id. It is consulted only
        // after an entity passes every other check.
        Map<Long, DynamicObject> existedEvaMap = activityEvaluationObjectApplicationService.queryExistEvalObjectByPerfIds(curActivity.getString("period"), perffileIds);

        String period = curActivity.getString("period");
        DynamicObject schemeDy = curActivity.getDynamicObject("scheme");
        // A missing scheme gives 0, which switches the cycle test below to an exact match on the
        // start cycle.
        long schemeId = schemeDy != null ? schemeDy.getLong("id") : 0L;
        Set<String> leftTag = new HashSet<>(16);
        Set<String> rightTag = new HashSet<>(16);

        // A period whose fifth character is 'M' is treated as monthly, so the period must have at
        // least five characters. Only with a scheme and a monthly period are leftTag and rightTag
        // filled from the scheme's cycle info; otherwise both stay empty.
        if (schemeId != 0 && period.charAt(4) == 'M') {
            DynamicObject scheme = assessSchemeApplicationService.queryCycleInfoById(schemeId);
            EvalObjectUtils.getSchemeMonthPeriodStr(scheme, period, leftTag, rightTag);
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Both reads expect assgroup and perfile on every entity; a null assgroup throws here.
            long groupId = dataEntity.getDataEntity().getDynamicObject("assgroup").getLong("id");
            long perffileId = dataEntity.getDataEntity().getLong("perfile.id");
            if (!actGroupIdSet.contains(groupId)) {
                recordGroupValidateMessage(dataEntity);
                continue;
            }
            // 人员有效周期起始
            String startCycle = dataEntity.getDataEntity().getString("startcycle");
            // 人员有效周期结束
            String endCycle = dataEntity.getDataEntity().getString("endcycle");

            boolean notContainsMonthPeriod = false;
            boolean notContainsOtherPeriod = false;

            // 模板无周期
            if (schemeId == 0) {
                // Without a scheme, only an entity whose start cycle equals the period passes. An
                // empty start cycle always fails, and the monthly flag stays false.
                if (StringUtils.isEmpty(startCycle) ||
                    !period.equals(startCycle)) {
                    notContainsOtherPeriod = true;
                }
            } else {
                // 结束周期为空的情况下,排除状态为非月报且考核周期早于该人员开始周期的数据
                if (StringUtils.isEmpty(endCycle)) {
                    // With no end cycle, a monthly period needs the start cycle to be in leftTag.
                    // Any other period fails only when it sorts before the start cycle. The
                    // comparison is lexicographic on strings, so period and cycles must share one
                    // format for order to hold.
                    notContainsMonthPeriod = (period.charAt(4) == 'M' && !leftTag.contains(startCycle));
                    notContainsOtherPeriod = (period.charAt(4) != 'M' && period.compareTo(startCycle) < 0);
                } else {
                    // An empty rightTag means no end-side tags were produced, so only the start
                    // cycle is checked even though an end cycle exists.
                    if (rightTag.isEmpty()) {
                        // 考核周期为月报且不在开始周期区间内
                        notContainsMonthPeriod = (period.charAt(4) == 'M' && !leftTag.contains(startCycle));
                    } else {
                        // 考核周期为月报且不在考核周期范围内
                        notContainsMonthPeriod = (period.charAt(4) == 'M' && (!leftTag.contains(startCycle) || !rightTag.contains(endCycle)));
                    }
                    // 非月报且不在考核周期范围内
                    notContainsOtherPeriod = (period.charAt(4) != 'M' && (period.compareTo(startCycle) < 0 || period.compareTo(endCycle) > 0));

                }
            }

            // 是否包含考核范围组
            boolean notContainsScopeGroup = !scopeGroupsIds.contains(groupId);
            // 已是考核对象
            boolean joinedObj = joinedObjIds.contains(perffileId);

            // All four conditions share one message, so the user cannot tell which one failed. The
            // entity then skips the same-period check.
            if (notContainsMonthPeriod || notContainsOtherPeriod || notContainsScopeGroup || joinedObj) {
                // 当前列表未找到该数据
                recordNotExistValidateMessage(dataEntity );
                continue;
            }

            // 其他考核活动已参与考核
            if (existedEvaMap.containsKey(perffileId)) {
                // The map value supplies the name shown in the message. This error comes only
                // after the entity passed every earlier check.
                recordPartInValidateMessage(dataEntity, existedEvaMap.get(perffileId));
            }

        }
    }

    /**
     * 记录考核组不在考核活动提示
     */
    private void recordGroupValidateMessage(ExtendedDataEntity dataEntity) {
        // Needs employee and assgroup on the entity. Employee name, employee number and group name
        // fill the placeholders in that order.
        addFatalErrorMessage(dataEntity,
                ResManager.loadKDString("{0}（{1}）：考核活动中无考核组“{2}”。", "JoinObjFromNotJoinValidator_0", "opmc-epa-opplugin",
                        dataEntity.getDataEntity().getDynamicObject("employee").getString("name"),
                        dataEntity.getDataEntity().getDynamicObject("employee").getString("number"),
                        dataEntity.getDataEntity().getDynamicObject("assgroup").getString("name")));

    }

    /**
     * 记录当前列表未找到该数据 提示
     */
    private void recordNotExistValidateMessage(ExtendedDataEntity dataEntity) {
        // One message covers both cases: the row was not found in the list, or the person has
        // already joined.
        addFatalErrorMessage(dataEntity,
            ResManager.loadKDString("{0}（{1}）：当前列表未找到该数据，或已加入考核活动。",
                "JoinObjFromNotJoinValidator_1", "opmc-epa-opplugin",
                dataEntity.getDataEntity().getDynamicObject("employee").getString("name"),
                dataEntity.getDataEntity().getDynamicObject("employee").getString("number")));

    }

    /**
     * 记录其他考核活动已参与考核提示
     */
    private void recordPartInValidateMessage(ExtendedDataEntity dataEntity, DynamicObject existedActivity) {

        // existedActivity is the map value from existedEvaMap, not the activity being joined. Its
        // name fills {2}.
        addFatalErrorMessage(dataEntity,
                ResManager.loadKDString("{0}（{1}）：已在考核活动“{2}”参与考核。",
                        "JoinObjFromNotJoinValidator_2", "opmc-epa-opplugin",
                dataEntity.getDataEntity().getDynamicObject("employee").getString("name"),
                dataEntity.getDataEntity().getDynamicObject("employee").getString("number"),
                existedActivity.getString("name")));

    }

    /**
     * 根据考核活动获取考核范围内的考核组
     *
     * @param activity 考核活动
     * @return 考核范围组Id
     */
    private Set<Long> getScopeGroupsByAct(DynamicObject activity) {
        // 这里的考核方案其实是执行方案
        DynamicObject executeScheme = activity.getDynamicObject("executescheme");

        // Without an execution scheme (null or id 0), the scope falls back to the activity's own
        // group entries. The scope check then passes for every group that passed the group check.
        if (executeScheme == null || executeScheme.getLong("id") == 0) {
            return activity.getDynamicObjectCollection("assgroupentry").stream()
                .map(data -> data.getDynamicObject("assgroup").getLong("id"))
                .collect(Collectors.toSet());
        }

        // Otherwise the scope groups come from the execution scheme's assessment scope. A missing
        // assessscope throws here.
        Long assessScopeId = executeScheme.getDynamicObject("assessscope").getLong("id");
        AssessGroupApplicationService assessGroupApplicationService = new AssessGroupApplicationService();
        DynamicObject[] assessGroups = assessGroupApplicationService.queryListByScopeId(true, assessScopeId);

        return Arrays.stream(assessGroups).map(group -> group.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 根据考核活动获取已加入考核对象任员Id
     *
     * @param activity 考核活动
     * @return 任员Id
     */
    private Set<Long> getJoinedObjIdsByAct(DynamicObject activity) {
        ActivityEvaluationObjectApplicationService activityEvaluationObjectApplicationService = new ActivityEvaluationObjectApplicationService();
        DynamicObject[] evaluationObject = activityEvaluationObjectApplicationService.queryEvaluationObjectByActId((Long) activity.getPkValue());
        // Collects perffile ids, which are compared with each entity's perfile.id to detect people
        // already in the activity.
        return Arrays.stream(evaluationObject).map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());
    }

    /**
     * Called once per validate run. The result is used without a null check, so the activity must
     * exist.
     */
    private DynamicObject getCurActivity() {
        AssessActivityApplicationService activityApplicationService = new AssessActivityApplicationService();
        return activityApplicationService.queryOne(activityId);
    }

}
