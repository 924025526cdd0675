/*
 * Records manually entered assessment results for an activity once the operation's transaction
 * ends. The activity id and a JSON array of entries come from the operation options, and the
 * performance files named in those entries are loaded. For each file it builds an evaluation
 * object that carries the same score and level in every result field, saves it, and writes a flow
 * record for each saved object. It then builds join-in entries that link the files to the
 * activity's scheme and an assessment group, and hands them to AssessObjectApplicationService.
 * Evaluation objects are always saved before the scheme association.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.opplugin.web.activitymanage.evaluate.validate.InputEvalResultValidator;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

/**
 * description: 录入考核结果
 */
public final class InputEvalResultOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(InputEvalResultOp.class);

    /**
     * Adds every field key of epa_actevalobj to the loaded properties, so the validator and later
     * steps can read any field of the data entities, not only those the form shows.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        super.onPreparePropertys(evt);
        List<String> fieldKeys = evt.getFieldKeys();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("epa_actevalobj");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Runs the InputEvalResultValidator checks on the operation's data entities before the
        // transaction.
        e.addValidator(new InputEvalResultValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        final OperateOption option = this.getOption();
        final String activityIdStr = option.getVariableValue("activityId", "0");
        // The option defaults to "0" when absent, and a value that is not numeric throws
        // NumberFormatException here.
        Long activityId = Long.parseLong(activityIdStr);
        final String evalObjectsJson = option.getVariableValue("evalObjectsJson", "");
        // With no entry JSON there is nothing to record, so it returns before any query is made.
        if (evalObjectsJson == null || evalObjectsJson.isEmpty()) {
            return;
        }
        JSONArray jsonArray = JSON.parseArray(evalObjectsJson);
        if (jsonArray == null || jsonArray.isEmpty()) {
            return;
        }
        AssessActivityApplicationService activityService = new AssessActivityApplicationService();
        // The activity supplies the scheme, the assessment form, the period dates and the groups
        // used below, so a missing activity ends the operation.
        DynamicObject curActivityDynObj = activityService.queryOne(activityId);
        if(curActivityDynObj == null){
            return;
        }
        //绩效档案id集合
        List<Long> perffileIds = new ArrayList<>();
        //perffileId:JSONObject
        Map<Long,JSONObject> entryDataMap = new HashMap<>(jsonArray.size() * 2);
        // Entries without a perffileId, or with 0, are skipped. On a duplicate id the list holds
        // it twice but the map keeps the last entry:
        // [{perffileId:5,score:80},{perffileId:5,score:90}] gives ids [5,5] and 5→score 90.
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            Long perffileId = item.getLong("perffileId");
            if (perffileId != null && perffileId != 0L) {
                perffileIds.add(perffileId);
                entryDataMap.put(perffileId,item);
            }
        }
        if(perffileIds.isEmpty()){
            return;
        }

        // Loads only the file fields read later: employee and org for the evaluation object,
        // sourcevid for the file version, and bsed/bsled for clamping the dates.
        String selectors = "employee,affiliateadminorg,pmdorg,sourcevid,boid,bsed,bsled";
        PerffileApplicationService perffileApplicationService = new PerffileApplicationService();
        DynamicObject[] perfFileDynObjArr = perffileApplicationService.getPerffileListByIds(selectors, perffileIds);
        if(perfFileDynObjArr == null || perfFileDynObjArr.length == 0) {
            return;
        }
        //保存参评对象
        saveActivityEvalObjects(perfFileDynObjArr,entryDataMap,curActivityDynObj);
        //保存考核方案实例绩效关联
        long schemeId = curActivityDynObj.getLong("scheme.id");
        // Copies the array into a collection, the form genAssessObjectEntryEntity iterates over.
        DynamicObjectCollection assessObjectJoinInList = new DynamicObjectCollection();
        Arrays.stream(perfFileDynObjArr).forEach(assessObjectJoinInList::add);
        DynamicObjectCollection assessObjectEntryEntity = genAssessObjectEntryEntity(assessObjectJoinInList,
                schemeId, curActivityDynObj);
        AssessObjectApplicationService scApp = new AssessObjectApplicationService();
        // Runs after saveActivityEvalObjects, so the evaluation objects already exist when the
        // scheme association is saved.
        scApp.saveAssessObjectWithInput(schemeId, assessObjectEntryEntity,curActivityDynObj);
    }

    /**
     * 保存参评对象
     * @param perfFileDynObjArr
     * @param entryDataMap
     * @param activity
     */
    private void saveActivityEvalObjects(DynamicObject[] perfFileDynObjArr, Map<Long, JSONObject> entryDataMap, DynamicObject activity) {
        // Builds one evaluation object per loaded file that has an entry, saves them all in one
        // call, and then saves one flow record per object returned by that save.
        ActivityEvaluationObjectEntityService entityService = new ActivityEvaluationObjectEntityService();
        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
        // 考核表单主键与考核等级的映射:{主键:顺序号}
        long assessFormId = activity.getLong("assessform.id");
        // Maps a level primary key from the entry JSON to the value stored as the level. It may be
        // null, which is checked when the level is resolved.
        Map<String, String> pkAndSeq = new AssessFormDomainService().requireLevelMap(assessFormId);

        // "scoreSystem":评分办法,"sumPerfLevel":计算等级方式
        Map<String, Long> scoreAndLevelMap = EvalObjUtils.reqFormScoreAndLevel(activity);
        //活动最大环节序号为2时,当前环节即为最后一个环节
        int maxNodeIndex = activityEntityService.queryMaxNodeIndexByActivity(activity);
        // Results are always written at node index 2, so a maximum index of 2 means this node ends
        // the activity and the objects are completed at once.
        boolean isLastNode = maxNodeIndex == 2;
        // One timestamp and one user id are shared by creation, modification, completion and the
        // flow records, so all of them carry the same time.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();

        List<DynamicObject> dynamicObjects = new ArrayList<>();

        for (DynamicObject perfFile : perfFileDynObjArr) {
            Long perffileId = perfFile.getLong("id");
            JSONObject entryData = entryDataMap.get(perffileId);
            // Files that the service returns but that have no entry in the map are skipped.
            if (entryData == null) {
                continue;
            }

            DynamicObject evalObj = entityService.generateEmptyDynamicObject();
            evalObj.set("employee", perfFile.getDynamicObject("employee"));
            evalObj.set("perffile", perfFile);
            evalObj.set("affiliateadminorg", perfFile.get("affiliateadminorg"));

            //开始日期和截止日期的规则校验
            //开始日期 = MAX(绩效档案开始日期,活动大时段开始日期)
            //截止日期 = MIN(绩效档案截止日期,活动大时段结束日期)
            Date perfStart = perfFile.getDate("bsed");
            Date perfEnd = perfFile.getDate("bsled");
            Date periodStartDate = activity.getDate("periodstartdate");
            Date periodEndDate = activity.getDate("periodenddate");
            // Dates are set only when the file has both bounds, and they are clamped only when the
            // activity period has both. For example, a file running from day 10 to day 40 in a
            // period from day 1 to day 30 gets startdate day 10 and enddate day 30.
            if (perfStart != null && perfEnd!=null) {
                evalObj.set("startdate", perfStart);
                evalObj.set("enddate", perfEnd);
                if(periodStartDate != null && periodEndDate != null) {
                    evalObj.set("startdate", perfStart.compareTo(periodStartDate) < 0 ? periodStartDate : perfStart);
                    evalObj.set("enddate", perfEnd.compareTo(periodEndDate) > 0 ? periodEndDate : perfEnd);
                }
            }

            evalObj.set("activity",activity.getLong("id"));
            evalObj.set("assessperiod", activity.get("period"));
            if(activity.get("year") != null) {
                // Stores only the year part of the activity's year date.
                evalObj.set("assessyear", HRDateTimeUtils.getYear((Date) activity.get("year")));
            }
            // Comes straight from the entry and is null when the entry has no groupId.
            evalObj.set("assgroup", entryData.getLong("groupId"));
            evalObj.set("ressyncstatus", "10");
            evalObj.set("evalfinishtype",EvalfinishtypeEnum.HANDWORK_INPUT.getType());
            evalObj.set("createtime",date);
            evalObj.set("modifytime",date);
            evalObj.set("modifier",userId);
            evalObj.set("creator",userId);
            evalObj.set("perforg", perfFile.get("pmdorg"));
            //处理参评对象的分数和等级
            BigDecimal score = entryData.getBigDecimal("score");
            String levelPk = entryData.getString("level");
            // Yields an empty string when the map is null or no level was given. A level key that
            // is not in the map yields null.
            String level = (null != pkAndSeq && !StringUtils.isEmpty(levelPk)) ? pkAndSeq.get(levelPk) : "";
            //上报分数
            evalObj.set(AssessScoreAbbrEnum.SATCS.getCode(), score);
            //上报等级
            evalObj.set(AssessScoreAbbrEnum.SATCL.getCode(), level);
            //终评分数
            evalObj.set(AssessScoreAbbrEnum.SOAT.getCode(), score);
            //终评等级
            evalObj.set(AssessScoreAbbrEnum.LEVELOAT.getCode(), level);
            //终评分数来源:上报分数
            evalObj.set("soatsource", AssessScoreAbbrEnum.SATCS.getCode());
            //考核期间得分
            evalObj.set(AssessScoreAbbrEnum.SOAC.getCode(), score);
            //考核期间等级
            evalObj.set(AssessScoreAbbrEnum.LOAC.getCode(), level);
            //考核结果:终评分数
            evalObj.set(AssessScoreAbbrEnum.SOP.getCode(), score);
            //考核结果:终评等级
            evalObj.set(AssessScoreAbbrEnum.LOP.getCode(), level);
            //考核结果来源:考核期间得分
            evalObj.set("sopsource", AssessScoreAbbrEnum.SOAC.getCode());
            //最终考核结果分数
            evalObj.set(AssessScoreAbbrEnum.FSOP.getCode(), score);
            //最终考核结果等级
            evalObj.set(AssessScoreAbbrEnum.FLOP.getCode(), level);
            //最终考核分数来源
            evalObj.set("fsopsource", AssessScoreAbbrEnum.SOP.getCode());
            //最终考核分数评分办法
            evalObj.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
            //最终考核结果等级的计算方式
            evalObj.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));
            // Points the object at the file version loaded as sourcevid.
            evalObj.set("perffilev", perfFile.get("sourcevid"));

            //环节状态--非最后环节时设置为【已评估】
            evalObj.set("nodestatus",isLastNode ? null : AssessNodeStatusEnum.EVALUATED.getStatus());
            evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());

            //当前活动所处环节
            evalObj.set("assessnode", NodeTabMapEnum.EVAL_PROCESS.getNodeId());
            // Hard-coded to 2, the index that the isLastNode test relies on.
            evalObj.set("nodeindex", 2);
            //当前活动为当前大时段
            evalObj.set("iscurperiod",Boolean.TRUE);
            // Overrides the in-progress status, node and index set above with a completed status,
            // clears the node fields and stamps completetime.
            if(isLastNode){
                evalObj.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
                evalObj.set("assessnode", null);
                evalObj.set("nodeindex", null);
                evalObj.set("completetime",date);
            }
            dynamicObjects.add(evalObj);
        }

        // When no file matched an entry, nothing is saved and no records are written.
        if(dynamicObjects.isEmpty()){
            return;
        }
        //保存参评对象
        ActivityEvaluationObjectDomainService evaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        // Flow records are built from the objects returned here, not from the ones built above, so
        // only saved objects get a record.
        Object[] dyArray = evaluationObjectDomainService.saveEvaluationObject(dynamicObjects.toArray(new DynamicObject[0]));
        if(dyArray == null ||dyArray.length == 0){
            return;
        }

        //保存台账
        // 用于暂存所有创建的流转记录
        DynamicObjectCollection recodeDyColl = new DynamicObjectCollection();
        for (Object obj : dyArray) {
            // Skips any returned element that is not a DynamicObject.
            if (!(obj instanceof DynamicObject)){
                continue;
            }
            DynamicObject dy = (DynamicObject)obj;
            // Uses the node index of the saved object, so the record reflects the node state as
            // stored.
            DynamicObject recodeDy = EvalObjUtils.addActivityRecord(dy.getInt("nodeindex"), dy, date, userId);
            recodeDyColl.add(recodeDy);
        }
        // Saves all flow records in one call after the loop.
        EvalObjUtils.saveRecordEntityColl(recodeDyColl);
    }

    /**
     * 生成关联表的实体
     * @param assessObjectJoinInList
     * @param schemeId
     * @param curActivityDynObj
     * @return
     */
    private DynamicObjectCollection genAssessObjectEntryEntity(DynamicObjectCollection assessObjectJoinInList,
                                                               final long schemeId, DynamicObject curActivityDynObj){
        // The empty join-in object is used only to get an entry collection of the right type. The
        // returned collection is what gets saved.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("epa_assessobject_joinin");
        DynamicObject emptyJonInDynObj = new DynamicObject(dataEntityType);

        //考核组
        DynamicObjectCollection assgroupentry = curActivityDynObj.getDynamicObjectCollection("assgroupentry");
        // Ids of the groups attached to the activity. A scheme group is picked only if its id is
        // in this list.
        List<Long> activityAssgroups = assgroupentry.stream().map(data -> data.getLong("assgroup.id")).collect(Collectors.toList());

        DynamicObject assessGroup = null;
        //有方案
        if(schemeId != 0L){
            //考核范围
            long executeSchemeAssessScopeId = curActivityDynObj.getLong("executescheme.assessscope.id");
            //根据考核方案、考核范围获取【事前参考】里所有的考核组
            AssessActivityApplicationService activityApplicationService = new AssessActivityApplicationService();
            // Group choice: first a default group that is also on the activity, else the first
            // group in this array that is on the activity, else none. With [A (not default, on
            // activity), B (default, not on activity)] the first pass finds nothing and the second
            // picks A.
            DynamicObject[] assessGroupArr = activityApplicationService.queryAssessGroupArr(schemeId, executeSchemeAssessScopeId);
            // 处理逻辑:默认项(不为空时)-->取第一条-->null
            for (DynamicObject tempAssessGroup : assessGroupArr) {
                if(tempAssessGroup.getBoolean("isdefault") && activityAssgroups.contains(tempAssessGroup.getLong("id"))){
                    assessGroup = tempAssessGroup;
                    break;
                }
            }
            if(assessGroup == null && assessGroupArr!=null&&assessGroupArr.length>0){
                for (DynamicObject ag : assessGroupArr) {
                    if(activityAssgroups.contains(ag.getLong("id"))){
                        assessGroup = ag;
                        break;
                    }
                }
            }
        }else if(!activityAssgroups.isEmpty()){
            //没方案，无考核范围
            assessGroup  = BusinessDataServiceHelper.loadSingle(activityAssgroups.get(0), "epa_assessgroup");
        }

        DynamicObjectCollection assessObjectEntryEntity = emptyJonInDynObj.getDynamicObjectCollection("assessobjectentryentity");
        for (DynamicObject perfFileDynObj : assessObjectJoinInList) {
            DynamicObject assessObjectDynObj = assessObjectEntryEntity.addNew();
            assessObjectDynObj.set("perffile",perfFileDynObj);
            // When no group was found, both the group and the scope are stored as 0.
            assessObjectDynObj.set("group",assessGroup == null ? 0L : assessGroup.getLong("id"));
            assessObjectDynObj.set("assessscope",assessGroup == null ? 0L : assessGroup.getLong("objectscope.id"));
            assessObjectDynObj.set("employee",perfFileDynObj.getDynamicObject("employee"));
        }
        return assessObjectEntryEntity;
    }
}
