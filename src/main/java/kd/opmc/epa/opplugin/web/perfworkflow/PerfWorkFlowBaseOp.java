/*
 * Runs when performance workflow entities are saved, and re-points the activity's evaluation
 * objects at new pre-created workflow process instances when flows change. In the transaction,
 * beginOperationTransaction marks each entity with status "C" when the option operateType is
 * "audit", then calls the confirmChangeNewVersion hook, which does nothing here and is meant to be
 * overridden. Subclasses call rePreCreateProcessInstanceAndEvaObjByDefaultFlowID or
 * decoupleAssessmentProcessing. Both query evaluation objects of one activity with QFilter,
 * pre-create instances through EvalObjUtils.preCreateProcessInstanceNoTx, write the flow id and
 * instance id onto each object, and save them in a batch. getPublishFlows loads the published
 * flows and stamps their modify time.
 */
package kd.opmc.epa.opplugin.web.perfworkflow;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.common.utils.OpmcLogUtils;
import kd.opmc.pbs.common.utils.WorkflowCacheService;

/**
 * @description 基础的工作流模板服务
 */
public class PerfWorkFlowBaseOp extends HRDataBaseOp {

	/**
	 * Logger for the trace id and per-object progress messages of the re-pre-creation path.
	 */
	private static final Log LOG = LogFactory.getLog(PerfWorkFlowBaseOp.class);

	/**
	 * Adds the flow entry's flowid field to the loaded field keys so the operation and its
	 * subclasses can read it from the data entities.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("flowentry.flowid");
	}

	/**
	 * 审批时确认变更新版本，默认不处理，由子类覆盖
	 *
	 * @param flow
	 * @param activityId
	 */
	public void confirmChangeNewVersion(DynamicObject flow, long activityId,
			DynamicObjectCollection passnodeSettingColl) {
	}

	/**
	 * Only acts when the operate option carries operateType equal to "audit"; any other or missing
	 * value leaves the entities untouched after the parent handling.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		OperateOption operateOption = this.operateOption;

		// Starts as an empty collection so the hook never gets null, even when the operation has
		// no data entities.
		DynamicObjectCollection passnodeSettingColl = new DynamicObjectCollection();
		DynamicObject[] flowDyns = e.getDataEntities();
		if (null != flowDyns && flowDyns.length > 0) {
			// The node-setting entries come from the first entity only and are passed unchanged to
			// the hook for every entity in the loop below.
			passnodeSettingColl = flowDyns[0].getDynamicObjectCollection("entryentity");
		}

		if (operateOption.containsVariable("operateType")) {
			String operateType = operateOption.getVariableValue("operateType");
			if (HRStringUtils.equals("audit", operateType)) {// 变更场景->提交审批
				DynamicObject[] dataEntities = e.getDataEntities();
				for (DynamicObject flow : dataEntities) {
					// The status is set in memory before the hook runs, so an override already
					// sees "C" on the flow it receives.
					flow.set("status", "C");
					long activityId = flow.getLong("activityid");
					this.confirmChangeNewVersion(flow, activityId, passnodeSettingColl);
				}
			}
		}
	}

	/**
	 * 根据主方案删除默认工作流，预生成*默认自定义工作流实例id，修改发布工作流的实例id & 默认工作流的变更通知到存在该工作流的评估对象
	 *
	 * @param deleteFlowIds 默认工作流
	 */
	protected void rePreCreateProcessInstanceAndEvaObjByDefaultFlowID(List<Long> deleteFlowIds,
			DynamicObjectCollection defaultFlows, List<Long> modifyPublishFlowIds, long activityId) {
		// Logs the request trace id so the messages from both processing passes below can be tied
		// to one request.
		LOG.error("begin PreCreateProcessInstanceAndEvaObjByDefaultFlowID preCreateProcessInstanceNoTx,traceId is [{}]",
				RequestContext.get().getTraceId());
		// 默认工作流，key:流程环节节点，value:默认流程Id
		Map<Long, Long> nodeIdDefaultFlowIdMap = defaultFlows.stream()
				.collect(Collectors.toMap(k -> k.getLong("passnode"), v -> v.getLong("flowid"), (key1, key2) -> key1));
		// 获取需要预生成工作流的评估对象
		DynamicObject[] needHandleEvaluationObjects = queryNeedHandleEvaluationObjects(deleteFlowIds,
				modifyPublishFlowIds, activityId);
		// Shared accumulator: both processing passes append the objects they handled, and
		// everything is saved once at the end.
		List<DynamicObject> successObj = new ArrayList<>(16);
		// 处理定标环节评估对象（发布的工作流变化的）
		processFormalateDyns(needHandleEvaluationObjects, deleteFlowIds, modifyPublishFlowIds, nodeIdDefaultFlowIdMap,
				successObj);
		// 处理评估环节评估对象（发布的工作流变化的）
		processEvalDyns(needHandleEvaluationObjects, deleteFlowIds, modifyPublishFlowIds, nodeIdDefaultFlowIdMap,
				successObj, activityId);
		// Skips the save when neither pass matched any object, so an empty batch is never written.
		if (successObj.size() > 0) {
			ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
			activityEvaluationObjectEntityService.save(successObj.toArray(new DynamicObject[0]));
		}
		LOG.info("【OPMC】- end PreCreateProcessInstanceAndEvaObjByDefaultFlowID preCreateProcessInstanceNoTx");
	}

	/**
	 * 获取需要预生成工作流的评估对象
	 * 
	 * @param deleteFlowIds        默认工作流
	 * @param modifyPublishFlowIds 发布的工作流
	 * @param activityId           活动id
	 * @return DynamicObject[] 评估对象
	 */
	private DynamicObject[] queryNeedHandleEvaluationObjects(List<Long> deleteFlowIds, List<Long> modifyPublishFlowIds,
			long activityId) {
		// 删除的默认工作流*工作流id为空的
		QFilter deleteFlowIdFilter = new QFilter("evalflow.id", "in", deleteFlowIds)
				.or(new QFilter("formulateflow.id", "in", deleteFlowIds));
		// An instance id of 0 or less on either side selects objects that never got a pre-created
		// instance, even if their flow was not deleted or changed.
		QFilter unPreInsFilter = new QFilter("evalflowins.id", "<=", 0L)
				.or(new QFilter("formulateflowins.id", "<=", 0L));

		// 修改发布的默认工作流
		QFilter modifyPublishFlowIdFilter = new QFilter("evalflow.id", "in", modifyPublishFlowIds)
				.or(new QFilter("formulateflow.id", "in", modifyPublishFlowIds));

		// Folds the three alternatives into deleteFlowIdFilter, which from here on serves as the
		// root filter object.
		deleteFlowIdFilter.or(unPreInsFilter).or(modifyPublishFlowIdFilter);

		// 评估状态为 待确认指标，已发布的
		QFilter assessstausFilter = new QFilter("assessstaus", "in", new String[] { "20", "10" });
		// 评估节点待设置指标（暂时不命中设置指标的对象）
		QFilter assessnodeFilter = new QFilter("assessnode", "in", new Long[] { 0L, 1L });
		// 评估活动
		QFilter activityFilter = new QFilter("activity.id", "=", activityId);
		// The effective query is (deleted flow, or no pre-created instance, or modified published
		// flow) AND assessstaus in {20, 10} AND assessnode in {0, 1} AND the given activity.
		deleteFlowIdFilter.and(assessstausFilter).and(assessnodeFilter).and(activityFilter);
		// 查询包括删除默认工作流以及变更模版等情况的评估对象
		ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
		// One array feeds both passes, and the passes select their subsets by node and status
		// fields, so one object can be handled by each.
		return activityEvaluationObjectDomainService.queryEvaluationObjectByFilter(deleteFlowIdFilter);
	}

	/**
	 * 处理定标环节评估对象（发布的工作流变化的）
	 * 
	 * @param needHandleEvaluationObjects 评估实例
	 * @param deleteFlowIds               删除的工作流
	 * @param modifyPublishFlowIds        发布的工作流
	 * @param nodeIdDefaultFlowIdMap      默认工作流，key:流程环节节点.value:默认流程Id
	 * @param successObj                  评估对象
	 */
	private void processFormalateDyns(DynamicObject[] needHandleEvaluationObjects, List<Long> deleteFlowIds,
			List<Long> modifyPublishFlowIds, Map<Long, Long> nodeIdDefaultFlowIdMap, List<DynamicObject> successObj) {
		// 定标环节评估对象
		List<DynamicObject> formalateDyns = Arrays.stream(needHandleEvaluationObjects)
				.filter(data -> "5".equals(data.getString("nodestatus")) || "10".equals(data.getString("nodestatus"))
						|| "10".equals(data.getString("assessstaus")))
				.collect(Collectors.toList());
		// 定标环节评估对象，key:流程版本id；value:评估对象
		Map<Long, List<DynamicObject>> formalateDynsByVid = formalateDyns.stream()
				.collect(Collectors.groupingBy(obj -> obj.getLong("formulateflow.id")));
		// Groups by the object's current formulate flow id; objects with no formulate flow fall
		// into key 0.
		if (formalateDynsByVid.size() > 0) {
			formalateDynsByVid.forEach((key, value) -> {
				// 使用默认工作流的评估对象
				if (key == 0 || deleteFlowIds.contains(key)) {
					// Group key 0 or a deleted flow: these objects move to the default flow
					// registered for passnode 1.
					Long defaultFlowId = nodeIdDefaultFlowIdMap.get(PassNodeConstants.SET_INDICATOR);
					// A missing or zero default flow sends the group to the else branch, which
					// clears both the flow and the instance reference.
					if (defaultFlowId != null && 0 != defaultFlowId) {
						// Drops any cached entry for the flow before pre-creating, so the
						// pre-creation below does not pick up an earlier cached copy.
						WorkflowCacheService.remove(defaultFlowId);
						// Result maps evaluation-object id to new process-instance id; type "1" is
						// the formulate side, while the evaluation pass uses "2".
						Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(
								value.toArray(new DynamicObject[0]), defaultFlowId, "1", new HashMap<>());
						Map<Long, Long> procFlowDefMap = new HashMap<>(16);
						if (null != objRefProInstMap && !objRefProInstMap.isEmpty()) {
							List<Long> procIdList = new ArrayList<>(objRefProInstMap.values());
							FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
							DynamicObject[] ruProcDyns = flowRuProcEntityService.queryProcByPkIds(procIdList);
							// Maps each new process-instance id to the flow version it was created
							// from; on a duplicate id the later row wins.
							procFlowDefMap = Arrays.stream(ruProcDyns)
									.collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("flowv.id"),
											(v1, v2) -> v2));
						}
						for (DynamicObject evaluationObj : value) {
							// Looks up this object's new instance by its own id; objects with no
							// entry keep their current values.
							Object formulateFlowInsId = objRefProInstMap.get(evaluationObj.getLong("id"));
							LOG.info(
									"【OPMC】-PreCreateProcessInstanceAndEvaObjByDefaultFlowID evalflow ,deal [{}] data, evaobjid [{}],defaultFlowId is [{}] ",
									formulateFlowInsId, evaluationObj.getLong("id"), defaultFlowId);
							// With no new instance the object skips the update but is still added
							// to the save list below.
							if (!ObjectUtils.isEmpty(formulateFlowInsId)) {
								OpmcLogUtils.info("PerfWorkFlowBaseOp.rePreCreateProcessInstanceAndEvaObjByDefaultFlowID",
										MessageFormat.format(
												"Before update actevaObj,formulateflowins.id={0},formulateflow.id={1}",
												evaluationObj.getLong("formulateflowins.id"),
												evaluationObj.getLong("formulateflow.id")));
								// The new instance must belong to the target flow: instance 900
								// whose flowv.id is 55 with defaultFlowId 55 gives "55" equals
								// "55" and proceeds; flowv.id 56, or no entry (text "null"), skips
								// the object, and it is then neither updated nor saved.
								if(!String.valueOf(procFlowDefMap.get(formulateFlowInsId)).equals(String.valueOf(defaultFlowId))){
									continue;
								}
								// Flow and instance are written together, so the two references
								// always point at the same new pre-creation.
								evaluationObj.set("formulateflow", defaultFlowId);
								evaluationObj.set("formulateflowins", formulateFlowInsId);
								OpmcLogUtils.info("PerfWorkFlowBaseOp.rePreCreateProcessInstanceAndEvaObjByDefaultFlowID",
										MessageFormat.format(
												"After update actevaObj,formulateflowins.id={0},formulateflow.id={1}",
												evaluationObj.getLong("formulateflowins.id"),
												evaluationObj.getLong("formulateflow.id")));
							}
							// Reached both by updated objects and by objects with no new instance;
							// only the continue above keeps an object out.
							successObj.add(evaluationObj);
						}
					} else {
						// No usable default flow: both references are nulled and the objects are
						// still saved, detaching them from the deleted flow.
						for (DynamicObject evaluationObj : value) {
							evaluationObj.set("formulateflow", null);
							evaluationObj.set("formulateflowins", null);
							successObj.add(evaluationObj);
						}
					}
				} else {
					// A group whose flow was neither deleted nor modified is left alone and not
					// added to the save list.
					if (modifyPublishFlowIds.contains(key)) {
						// Same steps as the default-flow path, but the group's own modified flow
						// id serves both as the pre-creation target and as the expected flow
						// version.
						WorkflowCacheService.remove(key);
						Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(
								value.toArray(new DynamicObject[0]), key, "1", new HashMap<>());
						Map<Long, Long> procFlowDefMap = new HashMap<>(16);
						if (null != objRefProInstMap && !objRefProInstMap.isEmpty()) {
							List<Long> procIdList = new ArrayList<>(objRefProInstMap.values());
							FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
							DynamicObject[] ruProcDyns = flowRuProcEntityService.queryProcByPkIds(procIdList);
							procFlowDefMap = Arrays.stream(ruProcDyns)
									.collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("flowv.id"),
											(v1, v2) -> v2));
						}
						for (DynamicObject evaluationObj : value) {
							Object formulateFlowInsId = objRefProInstMap.get(evaluationObj.getLong("id"));
							LOG.info(
									"【OPMC】-PreCreateProcessInstanceAndEvaObjByDefaultFlowID evalflow ,deal [{}] data, evaobjid [{}],defaultFlowId is [{}] ",
									formulateFlowInsId, evaluationObj.getLong("id"), key);
							if (!ObjectUtils.isEmpty(formulateFlowInsId)) {
								OpmcLogUtils.info("PerfWorkFlowBaseOp.rePreCreateProcessInstanceAndEvaObjByDefaultFlowID",
										MessageFormat.format(
												"Before update actevaObj,formulateflowins.id={0},formulateflow.id={1}",
												evaluationObj.getLong("formulateflowins.id"),
												evaluationObj.getLong("formulateflow.id")));

								// Compares against the group's own flow id; an instance created
								// from another version leaves the object unchanged and unsaved.
								if(!String.valueOf(procFlowDefMap.get(formulateFlowInsId)).equals(String.valueOf(key))){
									continue;
								}
								evaluationObj.set("formulateflow", key);
								evaluationObj.set("formulateflowins", formulateFlowInsId);
								OpmcLogUtils.info("PerfWorkFlowBaseOp.rePreCreateProcessInstanceAndEvaObjByDefaultFlowID",
										MessageFormat.format(
												"After update actevaObj,formulateflowins.id={0},formulateflow.id={1}",
												evaluationObj.getLong("formulateflowins.id"),
												evaluationObj.getLong("formulateflow.id")));
							}
							// Every object of a modified-flow group that passed the version check,
							// or got no new instance, is saved.
							successObj.add(evaluationObj);
						}
					}
				}
			});
		}
	}

	/**
	 * 处理评估环节评估对象（发布的工作流变化的）
	 * 
	 * @param needHandleEvaluationObjects 评估实例
	 * @param deleteFlowIds               删除的工作流
	 * @param modifyPublishFlowIds        发布的工作流
	 * @param nodeIdDefaultFlowIdMap      默认工作流，key:流程环节节点.value:默认流程Id
	 * @param successObj                  评估对象
	 */
	private void processEvalDyns(DynamicObject[] needHandleEvaluationObjects, List<Long> deleteFlowIds,
			List<Long> modifyPublishFlowIds, Map<Long, Long> nodeIdDefaultFlowIdMap, List<DynamicObject> successObj,
			Long activityId) {
		// 评估环节评估对象
		AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
		// 活动中是否存在设置指定环节
		boolean hasFomulateNode = activityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.SET_INDICATOR);
		// 活动中是否存在评估环节
		boolean hasEvalNode = activityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.EVALUATE_PERF);

		// Which objects count as "in evaluation" depends on the activity's node layout from
		// judgeIsExistSpecifiedActivity.
		List<DynamicObject> evalDyns;
		// 不存在定标环节但存在评估环节
		if (!hasFomulateNode && hasEvalNode) {
			// Without a formulate node but with an evaluation node, objects still on assessnode 0
			// whose nodestatus equals the TO_BE_MP status or is empty are taken.
			evalDyns = Arrays.stream(needHandleEvaluationObjects).filter(data -> data.getLong("assessnode.id") == 0
					&& (AssessNodeStatusEnum.TO_BE_MP.getStatus().equals(data.getString("nodestatus"))
							|| data.getString("nodestatus").isEmpty()))
					.collect(Collectors.toList());
		} else {
			// Otherwise only objects on assessnode 1 with nodestatus "30" are taken.
			evalDyns = Arrays.stream(needHandleEvaluationObjects)
					.filter(data -> data.getLong("assessnode.id") == 1 && "30".equals(data.getString("nodestatus")))
					.collect(Collectors.toList());
		}

		// Groups by current evaluation flow id, with 0 collecting objects that have none.
		Map<Long, List<DynamicObject>> evalDynsByVid = evalDyns.stream()
				.collect(Collectors.groupingBy(obj -> obj.getLong("evalflow.id")));

		if (evalDynsByVid.size() > 0) {
			evalDynsByVid.forEach((key, value) -> {
				if (key == 0 || deleteFlowIds.contains(key)) {
					// Deleted or missing evaluation flows fall back to the default flow registered
					// for passnode 4, mirroring the formulate pass with passnode 1.
					Long defaultFlowId = nodeIdDefaultFlowIdMap.get(PassNodeConstants.EVALUATE_PERF);
					if (defaultFlowId != null && 0 != defaultFlowId) {

						WorkflowCacheService.remove(defaultFlowId);
						// Type "2" pre-creates instances for the evaluation side, and the result
						// is written to evalflow/evalflowins instead of the formulate fields.
						Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(
								value.toArray(new DynamicObject[0]), defaultFlowId, "2", new HashMap<>());
						Map<Long, Long> procFlowDefMap = new HashMap<>(16);
						if (null != objRefProInstMap && !objRefProInstMap.isEmpty()) {
							List<Long> procIdList = new ArrayList<>(objRefProInstMap.values());
							FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
							DynamicObject[] ruProcDyns = flowRuProcEntityService.queryProcByPkIds(procIdList);
							procFlowDefMap = Arrays.stream(ruProcDyns)
									.collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("flowv.id"),
											(v1, v2) -> v2));
						}
						for (DynamicObject evaluationObj : value) {
							Object evalFlowInsId = objRefProInstMap.get(evaluationObj.getLong("id"));
							LOG.info(
									"【OPMC】-PreCreateProcessInstanceAndEvaObjByDefaultFlowID evalflow ,deal [{}] data, evaobjid [{}],defaultFlowId is [{}] ",
									evalFlowInsId, evaluationObj.getLong("id"), defaultFlowId);
							if (!ObjectUtils.isEmpty(evalFlowInsId)) {
								OpmcLogUtils.info("PerfWorkFlowBaseOp.rePreCreateProcessInstanceAndEvaObjByDefaultFlowID",
										MessageFormat.format(
												"Before update actevaObj,evalflowins.id={0},evalflow.id={1}",
												evaluationObj.getLong("evalflowins.id"),
												evaluationObj.getLong("evalflow.id")));
								// Same version check as the formulate pass: the instance's
								// flowv.id must match defaultFlowId as text, or the object is
								// skipped and not saved.
								if(!String.valueOf(procFlowDefMap.get(evalFlowInsId)).equals(String.valueOf(defaultFlowId))){
									continue;
								}
								evaluationObj.set("evalflow", defaultFlowId);
								evaluationObj.set("evalflowins", evalFlowInsId);
								OpmcLogUtils.info("PerfWorkFlowBaseOp.rePreCreateProcessInstanceAndEvaObjByDefaultFlowID",
										MessageFormat.format(
												"After update actevaObj,evalflowins.id={0},evalflow.id={1}",
												evaluationObj.getLong("evalflowins.id"),
												evaluationObj.getLong("evalflow.id")));
							}
							successObj.add(evaluationObj);
						}
					} else {
						// No default evaluation flow: references are cleared and the objects are
						// still saved.
						for (DynamicObject evaluationObj : value) {
							evaluationObj.set("evalflow", null);
							evaluationObj.set("evalflowins", null);
							successObj.add(evaluationObj);
						}
					}
				} else {
					// Only modified published flows are re-pre-created; other groups are left out
					// of the save.
					if (modifyPublishFlowIds.contains(key)) {
						WorkflowCacheService.remove(key);
						Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(
								value.toArray(new DynamicObject[0]), key, "2", new HashMap<>());
						Map<Long, Long> procFlowDefMap = new HashMap<>(16);
						if (null != objRefProInstMap && !objRefProInstMap.isEmpty()) {
							List<Long> procIdList = new ArrayList<>(objRefProInstMap.values());
							FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
							DynamicObject[] ruProcDyns = flowRuProcEntityService.queryProcByPkIds(procIdList);
							procFlowDefMap = Arrays.stream(ruProcDyns)
									.collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("flowv.id"),
											(v1, v2) -> v2));
						}
						for (DynamicObject evaluationObj : value) {
							Object evalFlowInsId = objRefProInstMap.get(evaluationObj.getLong("id"));
							LOG.info(
									"【OPMC】-PreCreateProcessInstanceAndEvaObjByDefaultFlowID evalflow ,deal [{}] data, evaobjid [{}],defaultFlowId is [{}] ",
									evalFlowInsId, evaluationObj.getLong("id"), key);
							if (!ObjectUtils.isEmpty(evalFlowInsId)) {
								OpmcLogUtils.info("PerfWorkFlowBaseOp.rePreCreateProcessInstanceAndEvaObjByDefaultFlowID",
										MessageFormat.format(
												"Before update actevaObj,evalflowins.id={0},evalflow.id={1}",
												evaluationObj.getLong("evalflowins.id"),
												evaluationObj.getLong("evalflow.id")));
								// The new instance must come from the group's own flow id, or the
								// object is neither updated nor saved.
								if(!String.valueOf(procFlowDefMap.get(evalFlowInsId)).equals(String.valueOf(key))){
									continue;
								}
								evaluationObj.set("evalflow", key);
								evaluationObj.set("evalflowins", evalFlowInsId);
								OpmcLogUtils.info("PerfWorkFlowBaseOp.rePreCreateProcessInstanceAndEvaObjByDefaultFlowID",
										MessageFormat.format(
												"After update actevaObj,evalflowins.id={0},evalflow.id={1}",
												evaluationObj.getLong("evalflowins.id"),
												evaluationObj.getLong("evalflow.id")));
							}
							// Added after a successful update or when no new instance came back
							// for this object.
							successObj.add(evaluationObj);
						}
					}
				}
			});
		}
	}

	/**
	 * 变更提交，更新评估对象预生成
	 * 
	 * @param passnodeSettingColl 关闭环境的节点
	 * @param activityId          活动id
	 * @param ids                 提交变更的流程*以前的工作流*
	 * @param flowEntryColl       最新工作流
	 *
	 **/
	protected void decoupleAssessmentProcessing(DynamicObjectCollection passnodeSettingColl, long activityId,
			List<Long> ids, DynamicObjectCollection flowEntryColl) {

		// 活动中是否存在设置指定环节
		boolean hasFomulateNode = Boolean.FALSE;
		// 活动中是否存在评估环节
		boolean hasEvalNode = Boolean.FALSE;
		// Only enabled node settings (isshow) count; a null or empty collection leaves both flags
		// false, so the method then queries and saves nothing.
		if (null != passnodeSettingColl && passnodeSettingColl.size() > 0) {
			for (DynamicObject passNodeSetting : passnodeSettingColl) {
				// 启用的节点
				if (passNodeSetting.getBoolean("isshow")) {
					// continue, because one setting matches at most one node constant.
					if (passNodeSetting.get("node.id").equals(PassNodeConstants.SET_INDICATOR)) {
						hasFomulateNode = Boolean.TRUE;
						continue;
					}
					if (passNodeSetting.get("node.id").equals(PassNodeConstants.EVALUATE_PERF)) {
						hasEvalNode = Boolean.TRUE;
					}
				}
			}
		}
		// 待更新评估对象服务
		ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();

		// 待更新评估环节评估对象集合
		DynamicObject[] needPreInsEvaluationObjects = null;
		// 待更新定标环节评估对象集合
		DynamicObject[] needPreInsFormulateObjects = null;
		new AssessActivityEntityService();
		// 移除已删除的流程
		Iterator<DynamicObject> iterator = flowEntryColl.iterator();
		// Removes entries marked isdelete from the caller's collection in place, so the caller
		// sees the shortened collection afterwards.
		while (iterator.hasNext()) {
			DynamicObject next = iterator.next();
			if (next.getBoolean("isdelete")) {
				iterator.remove();
			}
		}
		// 获取最新版默认工作流
		Map<String, Long> defaultWorkFlow = activityEvaluationObjectDomainService.getDefaultWorkFlowMap(flowEntryColl);
		// 最新版默认评估工作流id
		Long defaultEvalFlow = 0L;
		// 最新版默认设置指标工作流id
		Long defaultIndicatorFlow = 0L;
		// The map is keyed by workflow type, "2" for the evaluation flow and "1" for the indicator
		// flow; a missing key keeps the 0 fallback.
		if (null != defaultWorkFlow && defaultWorkFlow.get("2") != null) {
			defaultEvalFlow = defaultWorkFlow.get("2");
		}
		if (null != defaultWorkFlow && defaultWorkFlow.get("1") != null) {
			defaultIndicatorFlow = defaultWorkFlow.get("1");
		}
		WorkFlowEntityService workFlowEntityService = new WorkFlowEntityService();

		DynamicObject workflowDyn = null;
		// Flows are loaded only for positive ids; with no default flow the matching workflow
		// object stays null and the re-pre filters below are not added.
		if (null != defaultEvalFlow && defaultEvalFlow > 0) {
			// 获取发布方案的评估环节工作流
			workflowDyn = workFlowEntityService.loadSingle(defaultEvalFlow);
		}
		DynamicObject indicatorWorkflowDyn = null;
		if (null != defaultIndicatorFlow && defaultIndicatorFlow > 0) {
			indicatorWorkflowDyn = workFlowEntityService.loadSingle(defaultIndicatorFlow);
		}

		// 变更提交-并非所有流程均变更，需考虑发布流程的版本
		if (!CollectionUtils.isEmpty(ids)) {
			// 获取提交变更流程对应的工作流
			DynamicObject[] workflowDyns = workFlowEntityService.getWorkflowsByVids(ids);
			// Keyed by workflowtype; if two submitted flows share a type, the later one overwrites
			// the earlier.
			Map<String, Long> workflowIdMap = new HashMap<>(16);
			if (workflowDyns != null && workflowDyns.length > 0) {
				for (DynamicObject workflow : workflowDyns) {
					workflowIdMap.put(workflow.getString("workflowtype"), workflow.getLong("id"));
				}
			}

			// The fallback applies only when no default was found, and it runs after the workflow
			// loads above, so a fallback id drives pre-creation but never the re-pre filters.
			if (null != defaultEvalFlow && defaultEvalFlow == 0 && null != workflowIdMap.get("2")) {
				defaultEvalFlow = workflowIdMap.get("2");
			}
			if (null != defaultIndicatorFlow && defaultIndicatorFlow == 0 && null != workflowIdMap.get("1")) {
				defaultIndicatorFlow = workflowIdMap.get("1");
			}
		}
		// The formulate-node branch also covers the evaluation query when both nodes are enabled.
		if (hasFomulateNode) {
			if (hasEvalNode) {
				// 查询评估环节评估对象（未预生成或者预生评工作流版本非发布的版本）
				// 1、当前评估环节的评估对象(待设置指标，进入评估环节)
				// 2、待设置指标，未设置指标直接跳过评估环节（暂列不修改）
				QFilter needPreObjFilter = new QFilter("activity.id", "=", activityId);
				// Selects objects whose node id and node status both equal those of
				// TARGET_FORMULATED.
				needPreObjFilter.and(new QFilter("assessnode.id", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId()));
				needPreObjFilter.and(new QFilter("nodestatus", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()));
				// 2-1 进入评估环节，未预生成工作流实例
				QFilter evalflowZeroFilter = new QFilter("evalflowins.id", "=", 0L);

				// 2-2 进入评估环节，预生成工作流实例不为空
				if (null != workflowDyn) {
					// 预生成工作实例非空
					QFilter needRePreObjFilter = new QFilter("evalflowins.id", "!=", 0L);
					// 预生成工作流等于指定工作流（非发布），不同类型工作流不支持变更
					needRePreObjFilter
							.and(new QFilter("evalflow.workflowtype", "=",
									workflowDyn.getString("workflowtype")));
					// 预生成工作流不等于默认工作流（非发布），不同类型工作流不支持变更
					needRePreObjFilter.and(new QFilter("evalflow.id", "!=", defaultEvalFlow));
					// 预生成工作流实例为空时，需要预先生成待发布工作流实例
					evalflowZeroFilter.or(needRePreObjFilter);
				}
				// Resulting condition: activity AND node AND status AND (evalflowins.id = 0 OR
				// (evalflowins.id != 0 AND evalflow of the loaded flow's type AND evalflow.id !=
				// defaultEvalFlow)).
				needPreObjFilter.and(evalflowZeroFilter);
				needPreInsEvaluationObjects = activityEvaluationObjectDomainService
						.queryEvaluationObjectByFilter(needPreObjFilter);
			}
			// 查询定标环节评估对象（未预生成或者预生评工作流版本非发布的版本）
			QFilter needIndfPreObjFilter = new QFilter("activity.id", "=", activityId);
			// 定标环节的评估对象
			needIndfPreObjFilter.and(new QFilter("assessnode.id", "=", 0L));
			// formulateflowins.id为空
			QFilter formulateflowZeroFilter = new QFilter("formulateflowins.id", "=", 0L);
			// formulateflowins.id预生成工作流实例非空，且工作流为指定工作流但非默认工作流
			if (null != indicatorWorkflowDyn) {
				// Already pre-created objects are re-pre-created only when they sit on a flow of the
				// loaded indicator flow's type other than defaultIndicatorFlow.
				QFilter needIndfRePreObjFilter = new QFilter("formulateflowins.id", "!=", 0L);
				// 预生成工作流等于指定工作流（非发布），不同类型工作流不支持变更
				needIndfRePreObjFilter.and(new QFilter("formulateflow.workflowtype", "=",
						indicatorWorkflowDyn.getString("workflowtype")));
				needIndfRePreObjFilter.and(new QFilter("formulateflow.id", "!=", defaultIndicatorFlow));
				// The OR joins the not-yet-pre-created case with the stale-pre-creation case
				// before both are ANDed onto the activity and node filter.
				formulateflowZeroFilter.or(needIndfRePreObjFilter);
			}
			// 条件为（formulateflowins.id=0 or (formulateflowins.id!=0 and ...)）
			needIndfPreObjFilter.and(formulateflowZeroFilter);
			// Runs whenever the formulate node is enabled, whether or not an evaluation node
			// exists.
			needPreInsFormulateObjects = activityEvaluationObjectDomainService
					.queryEvaluationObjectByFilter(needIndfPreObjFilter);
		}

		// 查询评估环节评估对象（未预生成或者预生评工作流版本非发布的版本）
		// 1、前无定标、等待评估
		if (!hasFomulateNode && hasEvalNode) {
			// Cannot overlap with the branch above, because it needs the formulate node disabled,
			// so at most one query fills needPreInsEvaluationObjects.
			QFilter needPreObjFilter = new QFilter("activity.id", "=", activityId);
			needPreObjFilter.and(new QFilter("assessnode.id", "=", 0L));
			needPreObjFilter.and(new QFilter("assessstaus", "=", AssessNodeStatusEnum.TO_BE_MP.getStatus()));
			// 2-1 进入评估环节，未预生成工作流实例
			QFilter evalflowZeroFilter = new QFilter("evalflowins.id", "=", 0L);

			// 2-2 进入评估环节，预生成工作流实例不为空
			if (null != workflowDyn) {
				// 预生成工作实例非空
				QFilter needRePreObjFilter = new QFilter("evalflowins.id", "!=", 0L);
				// 预生成工作流等于指定工作流（非发布），不同类型工作流不支持变更
				needRePreObjFilter
						.and(new QFilter("evalflow.workflowtype", "=",
								workflowDyn.getString("workflowtype")));
				// 预生成工作流不等于默认工作流（非发布），不同类型工作流不支持变更
				needRePreObjFilter.and(new QFilter("evalflow.id", "!=", defaultEvalFlow));
				// 预生成工作流实例为空时，需要预先生成待发布工作流实例
				evalflowZeroFilter.or(needRePreObjFilter);
			}
			needPreObjFilter.and(evalflowZeroFilter);
			needPreInsEvaluationObjects = activityEvaluationObjectDomainService
					.queryEvaluationObjectByFilter(needPreObjFilter);
		}

		// Pre-creation runs only with matching objects and a non-zero indicator flow from the
		// default map or the submitted-flow fallback.
		if (null != needPreInsFormulateObjects && needPreInsFormulateObjects.length > 0 && null != defaultIndicatorFlow
				&& defaultIndicatorFlow != 0) {
			// Unlike the re-pre-creation passes, no cache eviction or flow-version check happens
			// here; every queried object is updated.
			Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(needPreInsFormulateObjects,
					defaultIndicatorFlow, "1", new HashMap<>());
			// 更新待预生成评估对象的工作流及实例
			for (DynamicObject evaluationObj : needPreInsFormulateObjects) {
				// An object missing from the result gets a null instance reference while its flow
				// is still set to defaultIndicatorFlow.
				Object indicatorFlowInsId = objRefProInstMap.get(evaluationObj.getLong("id"));
				evaluationObj.set("formulateflow", defaultIndicatorFlow);
				evaluationObj.set("formulateflowins", indicatorFlowInsId);
			}
			ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
			// Formulate-side objects are saved in their own batch, before the evaluation-side
			// batch.
			activityEvaluationObjectEntityService.save(needPreInsFormulateObjects);
		}

		// Same guard for the evaluation side, with defaultEvalFlow and type "2".
		if (null != needPreInsEvaluationObjects && needPreInsEvaluationObjects.length > 0 && null != defaultEvalFlow
				&& defaultEvalFlow != 0) {
			Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(needPreInsEvaluationObjects,
					defaultEvalFlow, "2", new HashMap<>());
			// 更新待预生成评估对象的工作流及实例
			for (DynamicObject evaluationObj : needPreInsEvaluationObjects) {
				Object evaluFlowInsId = objRefProInstMap.get(evaluationObj.getLong("id"));
				evaluationObj.set("evalflow", defaultEvalFlow);
				evaluationObj.set("evalflowins", evaluFlowInsId);
			}
			ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
			// Saved separately from the formulate batch, so a failure here comes after the
			// formulate objects were already saved.
			activityEvaluationObjectEntityService.save(needPreInsEvaluationObjects);
		}
	}

	// 获取已发布的流程，并更新修改时间
	protected DynamicObject[] getPublishFlows(DynamicObjectCollection dynamicObjects) {
		// Reads the flowid of every row, duplicates and zeros included, and passes them all to the
		// published-flow lookup.
		List<Long> flowIds = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("flowid"))
				.collect(Collectors.toList());
		WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
		DynamicObject[] flows = workFlowApplicationService.getPublishFlows(flowIds);
		for (DynamicObject dynamicObject : flows) {
			// The modify time is only set in memory; saving the returned flows is left to the
			// caller.
			dynamicObject.set("modifytime", new Date());
		}
		return flows;
	}

	/**
	 * Adds nothing to the parent's end-of-transaction handling.
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
	}
}
