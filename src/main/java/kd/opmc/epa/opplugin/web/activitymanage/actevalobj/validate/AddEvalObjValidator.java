/*
 * Checks perffiles being added to activities, where each entity names its own activity. Archive
 * data for all entities is loaded in one query up front, and the set of joined perffile ids is
 * cached per activity id. Each entity is rejected, in this order, if its activity is completed,
 * its archive status is "2", or its perffile is already joined; the first failure skips the
 * remaining checks.
 */
package kd.opmc.epa.opplugin.web.activitymanage.actevalobj.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.utils.ActivityManageUtils;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

/**
 * 从绩效档案添加考核对象到考核活动的校验器。
 */
public class AddEvalObjValidator extends AbstractValidator {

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
		// 根据 perffile 查询档案信息，用于判断停用状态
		Map<Long, DynamicObject> perffileMap = loadPerffileMap(entities);
		Map<Long, Set<Long>> joinedCache = new HashMap<>();
		for (ExtendedDataEntity dataEntity : entities) {
			DynamicObject entity = dataEntity.getDataEntity();
			DynamicObject activity = entity.getDynamicObject("activity");
			if (activity == null) {
				continue;
			}
			// Status is read from each entity's own activity reference and is not cached.
			String activityStatus = activity.getString("activitystatus");
			if (ActivityStatusEnum.COMPLETED.getValue().equals(activityStatus)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("考核活动“已结束”，不支持此操作。", "AddEvalObjValidator_1", "opmc-epa-opplugin", new Object[0]));
				continue;
			}
			long perffileId = entity.getLong("perffile.id");
			if (perffileId == 0L) {
				// Entities without a perffile are skipped with no error.
				continue;
			}
			// 档案使用状态
			DynamicObject perffile = perffileMap.get(perffileId);
			// When the perffile was not loaded, the employee name and number come from the entity
			// itself.
			String employeeName = perffile != null ? perffile.getString("employee.name") : entity.getString("employee.name");
			String employeeNumber = perffile != null ? perffile.getString("employee.empnumber") : entity.getString("employee.empnumber");
			// An unloaded perffile gives a null status, which never equals "2", so it passes the
			// stop check.
			String archivesstatus = perffile != null ? perffile.getString("archivesstatus") : null;
			if (HRStringUtils.equals(archivesstatus, "2")) {
				addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：绩效档案已“停止使用”。", "AddEvalObjValidator_4", "opmc-epa-opplugin", employeeName, employeeNumber));
				continue;
			}
			long activityId = activity.getLong("id");
			// An activity that cannot be loaded caches an empty set, so none of its entities are
			// reported as joined.
			Set<Long> joinedIds = joinedCache.computeIfAbsent(activityId, k -> {
				DynamicObject act = ActivityManageUtils.getActivityDy(String.valueOf(k));
				return act != null ? ActivityManageUtils.getJoinedObjIdsByAct(act) : new HashSet<>();
			});
			if (joinedIds.contains(perffileId)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：数据不存在或已加入考核活动。", "AddEvalObjValidator_3", "opmc-epa-opplugin", employeeName, employeeNumber));
			}
		}
	}

	/**
	 * Requests only the id, status and employee fields that validate reads; a null or empty result
	 * yields an empty map.
	 */
	private Map<Long, DynamicObject> loadPerffileMap(ExtendedDataEntity[] entities) {
		List<Long> ids = new ArrayList<>();
		for (ExtendedDataEntity de : entities) {
			long id = de.getDataEntity().getLong("perffile.id");
			if (id != 0L) {
				ids.add(id);
			}
		}
		if (ids.isEmpty()) {
			return new HashMap<>();
		}
		DynamicObject[] arr = new PerffileApplicationService().getPerffileListByIds("id,archivesstatus,employee.name,employee.empnumber", ids);
		if (arr == null || arr.length == 0) {
			return new HashMap<>();
		}
		Map<Long, DynamicObject> map = new HashMap<>(arr.length);
		for (DynamicObject pf : arr) {
			map.put(pf.getLong("id"), pf);
		}
		return map;
	}
}
