/*
 * Updates the scores and levels of existing evaluation objects for an activity once the
 * operation's transaction ends. Option variables supply the activity id and a JSON list of result
 * items, each keyed by an evaluation object id. Matching data entities get the item's score and
 * level in the manual, result and final-result fields, along with their source chain and the
 * form's scoring settings. Score flow records, including reasons, are saved before the objects
 * themselves.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.opplugin.web.activitymanage.evaluate.dto.EvalResultItem;
import kd.opmc.epa.opplugin.web.activitymanage.evaluate.validate.UpdateEvalResultValidator;

/**
 * Function:  考核活动-修改考核结果
 */
public final class UpdateEvalResultOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(UpdateEvalResultOp.class);

    /**
     * Option key that the caller sets to the activity id.
     */
    public static final String VAR_ACTIVITY_ID = "activityId";

    /**
     * Option key that the caller sets to the JSON array of result items.
     */
    public static final String VAR_EVAL_RESULT_DATA_JSON = "evalResultDataJson";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // Loads every field of epa_actevalobj, so all fields written below are present on the data
        // entities.
        super.onPreparePropertys(evt);
        List<String> fieldKeys = evt.getFieldKeys();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("epa_actevalobj");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new UpdateEvalResultValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        final OperateOption option = this.getOption();
        final String activityIdStr = option.getVariableValue(VAR_ACTIVITY_ID, "0");
        // Defaults to "0" when absent. A value that is not numeric throws NumberFormatException.
        Long activityId = Long.parseLong(activityIdStr);
        final String evalResultDataJson = option.getVariableValue(VAR_EVAL_RESULT_DATA_JSON, "");
        // A null or empty list ends the operation before anything is queried.
        List<EvalResultItem> itemList = JSON.parseArray(evalResultDataJson, EvalResultItem.class);
        if (itemList == null || itemList.isEmpty()) {
            return;
        }
        Map<Long, EvalResultItem> itemMap = new HashMap<>(itemList.size() * 2);
        // When two items share an evalObjId, the later one overwrites the earlier.
        for (EvalResultItem item : itemList) {
            itemMap.put(item.getEvalObjId(), item);
        }

        ActivityEvaluationObjectDomainService evaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
        DynamicObject activityDy = activityEntityService.queryActivityPAssessNode(activityId);
        // "scoreSystem":评分办法,"sumPerfLevel":计算等级方式
        Map<String, Long> scoreAndLevelMap = EvalObjUtils.reqFormScoreAndLevel(activityDy);
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        Map<Long, Object> reasonMap = new HashMap<>(itemList.size() * 2);
        // Only items with a non-null reason enter this map, so objects without a reason are left
        // out of it.
        for (EvalResultItem item : itemList) {
            if (item.getReason() != null) {
                reasonMap.put(item.getEvalObjId(), item.getReason());
            }
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the operation's own data entities are updated. Items that name other ids are
        // ignored.
        for (DynamicObject evalObj : dataEntities) {
            EvalResultItem item = itemMap.get(evalObj.getLong("id"));
            if (item != null) {
                // 分数--MSOAC
                evalObj.set(AssessScoreAbbrEnum.MSOAC.getCode(), item.getScore());
                // 等级--MLOAC
                evalObj.set(AssessScoreAbbrEnum.MLOAC.getCode(), item.getLevel());

                evalObj.set(AssessScoreAbbrEnum.SOP.getCode(), item.getScore());
                evalObj.set(AssessScoreAbbrEnum.LOP.getCode(), item.getLevel());
                // The source chain runs from the manual value to the result to the final result:
                // sopsource is MSOAC and fsopsource is SOP. An item score of 85 therefore lands in
                // MSOAC, SOP and FSOP.
                evalObj.set("sopsource", AssessScoreAbbrEnum.MSOAC.getCode());

                evalObj.set(AssessScoreAbbrEnum.FSOP.getCode(), item.getScore());
                evalObj.set(AssessScoreAbbrEnum.FLOP.getCode(), item.getLevel());
                evalObj.set("fsopsource", AssessScoreAbbrEnum.SOP.getCode());
                evalObj.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
                evalObj.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));
                evalObj.set("modifier", userId);
                evalObj.set("modifytime", date);
                dyColl.add(evalObj);
            }
        }

        if(dyColl.isEmpty()){
            return;
        }
        // 保存评分流转记录
        ObjsetScoreRecordDomainService objsetScoreRecordDomainService = new ObjsetScoreRecordDomainService();
        //节点状态
        objsetScoreRecordDomainService.saveEntityByEval(dyColl, reasonMap, AssessNodeStatusEnum.EVALUATED.getNodeId());
        // Saves only the objects that matched an item.
        evaluationObjectDomainService.saveEvaluationObjectColl(dyColl);
    }
}
