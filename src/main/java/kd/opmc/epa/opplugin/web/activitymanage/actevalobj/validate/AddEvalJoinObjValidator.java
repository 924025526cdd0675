/*
 * Checks entities being added to one assessment activity, taken from the first entity, before they
 * join it. It loads that activity once and builds lookups shared by every entity: the activity's
 * assessment groups, its scope groups, the perffile ids already joined, evaluation objects already
 * present in the same period, and per-perffile cycle records under the activity's scheme. Each
 * entity is then checked in turn: group membership, presence of a start cycle, period range, scope
 * group and joined state, an existing evaluation in the period, and finally archive status. Most
 * failures skip the remaining checks for that entity.
 */
package kd.opmc.epa.opplugin.web.activitymanage.actevalobj.validate;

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
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.utils.ActivityManageUtils;
import kd.opmc.epa.common.utils.activity.EvalObjectUtils;

/**
 * 考核对象表单-添加到考核活动-校验器.
 *
 */
public class AddEvalJoinObjValidator extends AbstractValidator {
	@Override
	public boolean isAddBillNoForContent() {
		return false;
	}

	@Override
	public void validate() {
		ExtendedDataEntity[] entities = getDataEntities();
		if (entities == null || entities.length == 0) {
			return;
		}
		// 考核活动
		long activityId = entities[0].getDataEntity().getLong("activity.id");
		// A zero id, or an activity that cannot be loaded, ends validation with no errors, so
		// every entity passes.
		if (activityId == 0L) {
			return;
		}
		DynamicObject curActivity = ActivityManageUtils.getActivityDy(String.valueOf(activityId));
		if (curActivity == null) {
			return;
		}
		// 当前考核活动考核组集合
		DynamicObjectCollection assGroupsEntry = curActivity.getDynamicObjectCollection("assgroupentry");
		// Entries with a null group reference are filtered out before mapping, so getLong is never
		// called on null.
		Set<Long> actGroupIdSet = assGroupsEntry.stream()
											.filter(group -> group.getDynamicObject("assgroup") != null)
											.map(group -> group.getDynamicObject("assgroup").getLong("id"))
											.collect(Collectors.toSet());

		// 当前考核活动对象过滤范围中存在的考核组
		Set<Long> scopeGroupsIds = ActivityManageUtils.getScopeGroupsByAct(curActivity);
		// 当前考核活动中已存在的考核对象
		Set<Long> joinedObjIds = ActivityManageUtils.getJoinedObjIdsByAct(curActivity);
		//已存在的同考核活动的考核对象
		List<Long> perffileIds = Arrays.stream(entities)
									.map(de -> de.getDataEntity().getDynamicObject("perffile"))
									.filter(d -> d != null)
									.map(d -> d.getLong("id"))
									.collect(Collectors.toList());
		String period = curActivity.getString("period");		
		// Keyed by perffile id; used later to name the activity in which the perffile is already
		// being assessed for this period.
		Map<Long, DynamicObject> existedEvaMap = new ActivityEvaluationObjectApplicationService()
				.queryExistEvalObjectByPerfIds(period, perffileIds);

		DynamicObject schemeDy = curActivity.getDynamicObject("scheme");
		// A missing scheme also returns without errors, even though the period query above has
		// already run.
		if (schemeDy == null) {
			return;
		}
		long schemeId = schemeDy.getLong("id");
		//查询考核对象对应最新版本的过程信息（起始考核周期）
		QFilter[] filters = new QFilter[] {
					    new QFilter("perfile.id", "in", perffileIds),
					    new QFilter("scheme.id", "=", schemeId)
							};
		DynamicObject[] assessObjs = new AssessObjectApplicationService().queryByFilters(filters);
        if(assessObjs==null) {
        	assessObjs = new DynamicObject[] {};
        }
        // When several records share a perffile id, the merge function keeps the first one;
        // without it, toMap would throw IllegalStateException on the duplicate key.
        Map<Long, DynamicObject> assessObjByPerffileId = Arrays.stream(assessObjs)
                .collect(Collectors.toMap(obj -> obj.getLong("perfile.id"), obj -> obj, (v1, v2) -> v1));       
		
		//方案信息
		DynamicObject scheme = new AssessSchemeApplicationService().queryCycleInfoById(schemeId);
		if (scheme==null) {
			return;
		}
		String startTagYear = scheme.getDynamicObject("starttimetag").getString("name");//方案周期年
		// The scheme type is decided by the first character of the start time tag name, and an
		// empty name would make substring throw.
		String tag = startTagYear.substring(0,1);
		Set<String> leftTag = new HashSet<>(16);
		Set<String> rightTag = new HashSet<>(16);
		
		// leftTag and rightTag are filled only for month schemes; for other schemes they stay
		// empty and only topTimeTag is used.
		if ("M".equals(tag)) {//如果是月度考核
			EvalObjectUtils.getSchemeMonthPeriodStr(scheme, period, leftTag, rightTag);
		}
		// 方案周期顶点时间
		String topTimeTag = ActivityManageUtils.getTimeTag(scheme, period);
		for (ExtendedDataEntity dataEntity : entities) {
			DynamicObject assessObj = dataEntity.getDataEntity();
			// 考核组
			DynamicObject assGroupObj = assessObj.getDynamicObject("assgroup");
			// Entities without an assessment group are skipped silently and get no error.
			if (assGroupObj == null) {
				continue;
			}
			long groupId = assGroupObj.getLong("id");
			long perffileId = assessObj.getLong("perffile.id");
			// 考核组未归属
			if (!actGroupIdSet.contains(groupId)) {// （姓名）（工号）：考核活动中无考核组“（考核组）”。
				addErrorMessage(dataEntity,
						ResManager.loadKDString("{0}（{1}）：考核活动中无考核组“{2}”。", "AddEvalJoinObjValidator_0", "opmc-epa-opplugin",
												assessObj.getString("employee.name"),
												assessObj.getString("employee.empnumber"),
												assessObj.getString("assgroup.name")));
			}
			else {
				//获取考核对象对应最新版本的过程信息对应的考核周期（起始和结束）
				DynamicObject assessObjForCycle = assessObjByPerffileId.get(perffileId);
				// A perffile with no cycle record gets null for both cycles, so it fails the
				// start-cycle check below.
				String startCycle = (assessObjForCycle!=null)?assessObjForCycle.getString("startcycle"):null;
				String endCycle = (assessObjForCycle!=null)?assessObjForCycle.getString("endcycle"):null;
				if (StringUtils.isEmpty(startCycle)) {//考核对象过程信息不存在起始考核周期
					addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：当前列表未找到该数据，或已加入考核活动。",
							"ActivityManageUtils_2",
							"opmc-epa-business", assessObj.getString("employee.name"),
							assessObj.getString("employee.empnumber")));
					continue;
				}
				boolean notContainsMonthPeriod;
				boolean notContainsOtherPeriod;
				// With an open end, a month scheme needs the start cycle in leftTag, while other
				// schemes need startCycle not to sort after topTimeTag under lexicographic
				// String.compareTo.
				if(StringUtils.isEmpty(endCycle)) {//考核对象过程信息不存在结束考核周期
					notContainsMonthPeriod = tag.charAt(0)=='M' && !leftTag.contains(startCycle);
					notContainsOtherPeriod = tag.charAt(0)!='M' && (topTimeTag.compareTo(startCycle) < 0);
				}else {
					// An empty rightTag means the month check tests only the start cycle, even
					// when an end cycle exists.
					if(rightTag.isEmpty()) {
						notContainsMonthPeriod = tag.charAt(0)=='M' && !leftTag.contains(startCycle);
					}else {
						notContainsMonthPeriod = tag.charAt(0)=='M' && 
						         (!leftTag.contains(startCycle) || !rightTag.contains(endCycle));
					}
					// Non-month schemes need startCycle ≤ topTimeTag ≤ endCycle in string order; a
					// start sorting after the top tag, or an end sorting before it, fails.
					notContainsOtherPeriod = tag.charAt(0)!='M' && 
                            (topTimeTag.compareTo(startCycle)<0 || topTimeTag.compareTo(endCycle)>0);
				}
				boolean notContainsScopeGroup = !scopeGroupsIds.contains(groupId);
				boolean joinedObj = joinedObjIds.contains(perffileId);
				// All four conditions produce the same "not found or already joined" message, so
				// the message does not show which one failed.
				if (notContainsMonthPeriod || notContainsOtherPeriod || notContainsScopeGroup || joinedObj) {
					addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：当前列表未找到该数据，或已加入考核活动。",
							"ActivityManageUtils_2",
							"opmc-epa-business", assessObj.getString("employee.name"),
							assessObj.getString("employee.empnumber")));
					continue;
				}
				DynamicObject existedEva = existedEvaMap.get(perffileId);
				// The entity is rejected when an evaluation object already exists for this
				// perffile in the same period.
				if (existedEva != null) {// 已在考核活动“（考核活动名称）”参与考核。
					addErrorMessage(dataEntity,
							ResManager.loadKDString("{0}（{1}）：已在考核活动“{2}”参与考核。", "ActivityManageUtils_3", "opmc-epa-business",
													assessObj.getString("employee.name"),
													assessObj.getString("employee.empnumber"),
													existedEva.getString("name")));

					continue;
				}
				// 档案使用状态
				String archivesStatus = assessObj.getString("perffile.archivesstatus");
				// Status "2" is reported as a stopped archive; as the last check, it needs no
				// continue.
				if (HRStringUtils.equals(archivesStatus, "2")) {
					addErrorMessage(dataEntity,
							ResManager.loadKDString("{0}（{1}）：绩效档案已“停止使用”。", "ActivityManageUtils_4", "opmc-epa-business",
													assessObj.getString("employee.name"),
													assessObj.getString("employee.empnumber")));
				}
			}
		}
	}
}
