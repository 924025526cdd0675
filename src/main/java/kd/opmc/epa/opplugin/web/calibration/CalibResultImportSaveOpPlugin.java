/*
 * Imports calibration results for a batch of evaluation-object records inside the operation
 * transaction. The activity, node index, level standard and score system come from the JSON in the
 * "extparam" option. For each record the loop adds an activity record, rewrites the record's own
 * score fields, builds a calibration record and fills in completion info. The three sets of
 * changes are then saved together in one required transaction; any exception marks it for rollback
 * and is rethrown as a KDException. assembleCalibResultInfo must run before generateCalibRecord,
 * because the calibration record copies the csopscoresystem and csoplevel values that
 * assembleCalibResultInfo has just written.
 */
package kd.opmc.epa.opplugin.web.calibration;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.calibration.CalibEvalObjApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibRecordEntityService;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * 校准结果导入保存插件
 */
public final class CalibResultImportSaveOpPlugin extends HRDataBaseOp {
    /**
     * Logger used for the elapsed-time message and for the failure trace.
     */
    private static final Log LOG = LogFactory.getLog(CalibResultImportSaveOpPlugin.class);

    /**
     * Adds no extra fields to load here.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // 暂无业务逻辑
    }

    /**
     * Adds no validators here.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 暂无业务逻辑
    }

    /**
     * 导入
     *
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Start time for the elapsed-time message, which is only logged after all three saves
        // succeed.
        long startTimes = System.currentTimeMillis();
        LOG.error("~~~~~~CalibResultImportSaveOP calibResultImport#beginOperationTransaction~~~~~~");
        DynamicObject[] dataEntities = e.getDataEntities();
        // With an empty batch nothing is parsed or saved, so "extparam" is never read.
        if (dataEntities.length > 0) {
            String extParams = this.getOption().getVariableValue("extparam");
            Map<String, Object> extParamMap = JSONObject.parseObject(extParams, Map.class);
            Long activityId = (Long) extParamMap.get("activity");
            Integer nodeIndex = (Integer) extParamMap.get("nodeindex");
            // perfLevelId and scoreSystemId may be missing from the JSON and then stay null; a
            // null perfLevelId is resolved per record in assembleCalibResultInfo.
            Long perfLevelId = (Long) extParamMap.get("perfLevelId");
            Long scoreSystemId = (Long) extParamMap.get("scoreSystemId");
            DynamicObjectCollection activityRecordDyColl = new DynamicObjectCollection();
            DynamicObjectCollection calibRecordColl = new DynamicObjectCollection();
            // One user id and one timestamp are shared by every record in the batch, so all rows
            // get the same modifier and modify time.
            long userId = UserServiceHelper.getCurrentUserId();
            Date date = new Date();
            CalibEvalObjApplicationService calibEvalObjApplicationService = new CalibEvalObjApplicationService();
            // 查询当前活动项的最后一个环节
            Long lastNodeId = new AssessActivityEntityService().queryLastNodeIdByActivityId(activityId);
            // equals is called on lastNodeId, so the activity must have a last node. The flag is
            // true only when that node is the performance calibration node, and it decides how
            // assembleCompletedEvaObj fills in completion.
            boolean isLastNode = lastNodeId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId());
            PerfCalibrationDomainService perfCalibrationDomainService = new PerfCalibrationDomainService();
            for (DynamicObject evaObjDy : dataEntities) {
                // 新增活动项实体记录
                activityRecordDyColl.add(perfCalibrationDomainService.addActivityRecord(nodeIndex, evaObjDy, date, userId));
                // 填充校准结果
                assembleCalibResultInfo(userId, date, evaObjDy, perfLevelId, scoreSystemId);
                // 生成校准记录
                calibRecordColl.add(this.generateCalibRecord(evaObjDy));
                // 回填考核对象完成信息
                calibEvalObjApplicationService.assembleCompletedEvaObj(isLastNode, evaObjDy, date, nodeIndex);
            }
            // TX.required joins the operation's transaction if there is one. Every save below is
            // committed or rolled back as a unit.
            TXHandle txhandle = TX.required();
            try {
                ActivityObjRecordEntityService activityRecordEntity = new ActivityObjRecordEntityService();
                activityRecordEntity.save(activityRecordDyColl);
                ActivityEvaluationObjectEntityService activityEvaluationObjectEntity = new ActivityEvaluationObjectEntityService();
                // The evaluation objects are saved as rewritten in the loop, so their calibrated
                // scores are written together with the activity and calibration records.
                activityEvaluationObjectEntity.save(dataEntities);
                CalibRecordEntityService calibRecordEntityService = new CalibRecordEntityService();
                calibRecordEntityService.save(calibRecordColl);
                long endTimes = System.currentTimeMillis();
                LOG.error("~~~~~~CalibResultImportSaveOP calibResultImport#beginOperationTransaction~~~~~~Time Cost:{}", endTimes - startTimes);
            } catch (Exception exc) {
                LOG.error("calibResultImport#beginOperationTransaction", exc);
                // Rollback is marked before the rethrow, so none of the three saves persists. The
                // KDException uses this class name as the error code and carries the original
                // message.
                txhandle.markRollback();
                throw new KDException(exc, new ErrorCode(this.getClass().getName(), exc.getMessage()));
            } finally {
                // Always closes the handle, both after success and after the rollback mark.
                txhandle.close();
            }
        }
    }

    /**
     * 填充校准结果数据
     *
     * @param userId
     * @param date
     * @param evaObjDy
     * @param perfLevelId
     * @param scoreSystemId
     */
    private void assembleCalibResultInfo(long userId, Date date, DynamicObject evaObjDy, Long perfLevelId, Long scoreSystemId) {
        // Order matters: the o* fields copy the current f* values before those f* fields are
        // overwritten with calibrated ones further down. For example, fsop 80 and csop 90 give
        // ocsop 80 and then fsop 90.
        evaObjDy.set("modifier", userId);
        evaObjDy.set("modifytime", date);
        evaObjDy.set("perffilev", evaObjDy.get("perffilev"));
        evaObjDy.set("ocsop", evaObjDy.get("fsop"));
        evaObjDy.set("oclop", evaObjDy.get("flop"));
        evaObjDy.set("ocsopsource", evaObjDy.get("fsopsource"));
        evaObjDy.set("ocsopscoresystem", evaObjDy.get("fsopscoresystem.id"));
        evaObjDy.set("ocsoplevel", evaObjDy.get("floplevel.id"));
        //未传入等级标准时,沿用考核对象已有的校准等级标准
        long csoplevel = evaObjDy.getLong("csoplevel.id");
        if (csoplevel != 0 && perfLevelId == null) {
            perfLevelId = csoplevel;
        }
        // Written even when scoreSystemId is null.
        evaObjDy.set("csopscoresystem", scoreSystemId);
        evaObjDy.set("csoplevel", perfLevelId);
        // Marks the calibrated score as coming from the CSOP source.
        evaObjDy.set("csopsource", AssessScoreAbbrEnum.CSOP.getCode());
        if (evaObjDy.getBigDecimal("csop",true) != null) {
            evaObjDy.set("fsop", evaObjDy.get("csop"));
        }
        // The final level, source, score system and level standard take the calibrated values; the
        // final score only when a calibrated score is given, above.
        evaObjDy.set("flop", evaObjDy.get("clop"));
        evaObjDy.set("fsopsource", AssessScoreAbbrEnum.CSOP.getCode());
        evaObjDy.set("fsopscoresystem", scoreSystemId);
        evaObjDy.set("floplevel", perfLevelId);
    }

    /**
     * 生成校准记录
     *
     * @param evaObjDy
     */
    private DynamicObject generateCalibRecord(DynamicObject evaObjDy) {
        // Creates a new service and an empty calibration record for each evaluation object.
        CalibRecordEntityService calibRecordEntityService = new CalibRecordEntityService();
        DynamicObject calibRecord = calibRecordEntityService.generateEmptyDynamicObject();
        // Links the record to its evaluation object by id.
        calibRecord.set("actevalobj", evaObjDy.get("id"));
        calibRecord.set("csop", evaObjDy.get("csop"));
        calibRecord.set("clop", evaObjDy.get("clop"));
        calibRecord.set("csopscoresystem", evaObjDy.get("csopscoresystem"));
        // Reads the level after assembleCalibResultInfo, so this includes any fallback to the
        // existing level.
        calibRecord.set("csoplevel", evaObjDy.get("csoplevel"));
        calibRecord.set("ocsop", null);// 校准前等级为空
        calibRecord.set("bcsop", null);// 校准前等级为空
        return calibRecord;
    }

}
