/*
 * Saves assessment activities in two phases. Before commit, it stores an optional measurement rule
 * passed as the JSON variable mpRuleSetVO. It also defaults the activity status, sets status C,
 * and fills an empty assessment-group entry, either from the execute scheme's scope or from a
 * newly created default scope and group. After the transaction, it sets permissions and flow by
 * mode: no scheme, a new activity from a scheme, or a copy of the activity named by the activity
 * variable. It then reloads the saved rows, fills workflow, form and permission where still empty,
 * copies the scheme's org and admin org, and saves again.
 */
package kd.opmc.epa.opplugin.web.activity;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ObjectScopeEntityService;
import kd.opmc.epa.business.utils.ActivityPermissionUtils;
import kd.opmc.epa.opplugin.web.activity.validator.EvaluationActivitySaveValidator;

/**
 * 考核活动保存操作
 * <p>
 * onPreparePropertys() 加载对象的附加属性
 * onAddValidators() 校验
 * beginOperationTransaction() 保存考核规则并补全活动状态、考核组分录
 * endOperationTransaction() 设置权限与流程，回写方案组织
 */
public final class EvaluationActivitySaveOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("periodstartdate");
        args.getFieldKeys().add("periodenddate");
        args.getFieldKeys().add("year");
        //考核方案
        args.getFieldKeys().add("executescheme");
        //考核组
        args.getFieldKeys().add("assgroupentry");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new EvaluationActivitySaveValidator());
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject[] dataEntities = e.getDataEntities();
        //保存考核规则
        saveMpRule(dataEntities);
        for (DynamicObject dataEntity : dataEntities) {
            //如果活动状态为空，则设置活动状态为“待执行”
            if (dataEntity.get("activitystatus") == null) {
                dataEntity.set("activitystatus", ActivityStatusEnum.TO_BE_EXECUTE.getValue());
            }
            dataEntity.set("status", "C");
            
            // 考核组分录分配
            DynamicObjectCollection assessGroupEntry = dataEntity.getDynamicObjectCollection("assgroupentry");
            // The entry is filled only when empty, so groups chosen by the user are never
            // replaced. A null collection passes this check, but nothing is added because each add
            // is guarded by a null test.
            if (assessGroupEntry == null || assessGroupEntry.size() == 0) {
                // 方案关联模式：从方案中获取考核组
                DynamicObject executeSchemeDy = dataEntity.getDynamicObject("executescheme");
                if (executeSchemeDy != null && executeSchemeDy.getLong("id") != 0L) {
                    // The scheme's assessscope id selects the groups. seq is the list index, so
                    // three groups get seq 0, 1 and 2.
                    long assessScopeId = executeSchemeDy.getLong("assessscope.id");
                    // 从方案中获取考核组
                    List<Long> assessGroupIdList = assessActivityApplicationService.queryAssessGroupId(assessScopeId);
                    for (int i = 0; i < assessGroupIdList.size(); i++) {
                        Long assessGroupId = assessGroupIdList.get(i);
                        if (assessGroupEntry != null) {
                            DynamicObject assessGroup = assessGroupEntry.addNew();
                            assessGroup.set("assgroup", assessGroupId);
                            assessGroup.set("seq", i);
                        }
                    }
                } else {
                    // 独立模式：直接生成默认考核组
                    Long defaultGroupId = generateDefaultAssessGroupForActivity();
                    if (defaultGroupId != null && defaultGroupId != 0L && assessGroupEntry != null) {
                        DynamicObject assessGroup = assessGroupEntry.addNew();
                        assessGroup.set("assgroup", defaultGroupId);
                        assessGroup.set("seq", 0);
                    }
                }
            }
        }
    }

    /** 保存考核规则 */
    private void saveMpRule(DynamicObject[] dataEntities) {
        // The variable defaults to an empty string, and an absent or empty value skips the whole
        // rule save.
        String mpRuleSetVoStr = getOption().getVariableValue("mpRuleSetVO", "");
        if (HRStringUtils.isNotEmpty(mpRuleSetVoStr)) {
            long mpRuleId = dataEntities[0].getLong("mprule.id");

            DynamicObject schemeDy = dataEntities[0].getDynamicObject("scheme");
            long schemeMpRuleId = 0L;
            if (schemeDy != null) {
                DynamicObject schemeMpRule = schemeDy.getDynamicObject("mprule");
                schemeMpRuleId = schemeMpRule != null ? schemeMpRule.getLong("id") : 0L;
            }

            MpRuleSetVO mpRuleSetVo = JSON.parseObject(mpRuleSetVoStr, MpRuleSetVO.class);
            MpRuleEntityService mpRuleEntityService = new MpRuleEntityService();
            // When the activity's rule id equals the scheme's rule id, 0 is passed instead, so
            // saveByVo is never handed the scheme's rule. For example, activity 5 and scheme 5
            // pass 0, while activity 7 and scheme 5 pass 7.
            DynamicObject mpRuleDy = mpRuleEntityService.saveByVo(mpRuleSetVo, mpRuleId == schemeMpRuleId ? 0L :  mpRuleId);
            // The returned rule replaces the mprule reference on the first entity before the main
            // save writes it.
            dataEntities[0].set("mprule", mpRuleDy);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        DynamicObject[] dataEntities = e.getDataEntities();

        // Holds the source activity id as a string. It is parsed with Long.parseLong below, which
        // throws NumberFormatException for a non-numeric value.
        String sourceActivity =null;
        if(getOption().containsVariable("activity")){
            sourceActivity = getOption().getVariableValue("activity");
        }

        // 独立模式：检查 scheme 是否为空
        boolean isIndependentMode = dataEntities.length > 0 && 
            (dataEntities[0].getDynamicObject("scheme") == null || 
             dataEntities[0].getDynamicObject("scheme").getLong("id") == 0L);
        
        // The mode is decided from the first entity only: no scheme, or a scheme with id 0, means
        // independent mode. An empty batch is never treated as independent.
        if (isIndependentMode) {
            // 独立模式：设置权限和生成流程方案
            ActivityPermissionUtils.setActivityAndCopyFlowForIndependent(dataEntities);
        }else if (HRStringUtils.isEmpty(sourceActivity)) {
            ActivityPermissionUtils.setActivityAndCopyFlow(dataEntities);
        }else{
            // The source activity's dynamicpermission id is handed on so the copy can be based on
            // it. A source activity without a permission object would fail here with a null
            // dereference.
            DynamicObject sourceActivityDyn = new AssessActivityEntityService().queryOne(Long.parseLong(sourceActivity));
            ActivityPermissionUtils.copyActivityAndCopyFlowForUpdate(dataEntities,sourceActivityDyn.getDynamicObject("dynamicpermission").getLong("id"));
        }

        // Indexes the in-memory entities by id for the copy-back below. If an id appears twice,
        // the later entity wins.
        Map<Long, DynamicObject> activityMap = Arrays.stream(dataEntities).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v2));
        List<Long> ids = Arrays.stream(dataEntities).map(dataEntity -> {
            return dataEntity.getLong("id");
        }).collect(Collectors.toList());
        String selectFields = "adminorg,org,perfworkflow,assessform,dynamicpermission,scheme.org,scheme.adminorg";
        // Reloads the saved rows with only the listed fields, so the final save writes just these
        // values.
        DynamicObject[] dynamicObjects = assessActivityEntityService.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});

        for (DynamicObject data : dynamicObjects) {
            // Only rows whose permission is still empty take workflow, form and permission from
            // the matching in-memory entity in activityMap.
            if(data.getDynamicObject("dynamicpermission") == null || 
                data.getDynamicObject("dynamicpermission").getLong("id") == 0L){
                Long activityId = data.getLong("id");
                data.set("perfworkflow", activityMap.get(activityId).getLong("perfworkflow"));
                data.set("assessform",activityMap.get(activityId).getLong("assessform"));
                data.set("dynamicpermission", activityMap.get(activityId).getLong("dynamicpermission"));
            }
            //如果方案不为空，则把方案的 考核组织和行政组织赋值到活动字段上
            DynamicObject schemeDy = data.getDynamicObject("scheme");
            if (schemeDy != null && schemeDy.getLong("id") != 0L) {
                // The scheme's org and admin org always overwrite what the activity held.
                data.set("org", schemeDy.getLong("org.id"));
                data.set("adminorg", schemeDy.getLong("adminorg.id"));
            }
        }
        // One save persists all reloaded rows together.
        assessActivityEntityService.save(dynamicObjects);
    }
    
    /**
     * 生成默认考核组（独立模式使用）
     */
    private Long generateDefaultAssessGroupForActivity() {
        String scopeName = ResManager.loadKDString("默认评估对象范围",
                "ObjectScopeDomainService_0", "opmc-epa-business", new Object[0]);
        String groupName = ResManager.loadKDString("默认考核组",
                "ObjectScopeDomainService_1", "opmc-epa-business", new Object[0]);
        String scopeDesc = ResManager.loadKDString("默认生成的评估对象范围",
                "ObjectScopeDomainService_2", "opmc-epa-business", new Object[0]);
        String groupDesc = ResManager.loadKDString("默认生成的考核组",
                "ObjectScopeDomainService_3", "opmc-epa-business", new Object[0]);
        // The current user is recorded as creator on both the scope and the group.
        Long userId = RequestContext.get().getCurrUserId();
        
        // 创建默认评估对象范围
        ObjectScopeEntityService scopeService = new ObjectScopeEntityService();
        DynamicObject scope = scopeService.generateEmpty();
        // The scope number is a fixed constant, so every default scope gets the same number. The
        // group number comes from the code rule below.
        scope.set("number", "1010_S");
        scope.set("name", scopeName);
        scope.set("description", scopeDesc);
        scope.set("status", "C");
        scope.set("enable", "1");
        scope.set("creator", userId);
        DynamicObject defaultScope = scopeService.saveOne(scope);
        
        // 创建默认考核组
        AssessGroupEntityService groupService = new AssessGroupEntityService();
        DynamicObject group = groupService.generateEmpty();
        group.set("objectscope", defaultScope.getLong("id"));
        group.set("isdefault", "1");
        // objectscope is set before the code rule is fetched, so the number is generated from the
        // populated group.
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("epa_assessgroup", group, "");
        group.set("number", CodeRuleServiceHelper.getNumber(codeRuleInfo, group));
        group.set("name", groupName);
        group.set("description", groupDesc);
        group.set("status", "C");
        group.set("enable", "1");
        group.set("creator", userId);
        DynamicObject defaultGroup = groupService.saveOne(group);
        // Returns the saved group's id. The caller treats null or 0 as no group and adds no entry.
        return defaultGroup.getLong("id");
    }
}
