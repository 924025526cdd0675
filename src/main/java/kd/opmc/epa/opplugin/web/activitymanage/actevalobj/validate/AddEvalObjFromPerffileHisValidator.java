/*
 * Checks perffile versions being added to activities, where each entity can name its own activity.
 * All referenced versions are loaded in one query, then the current versions for their boids in a
 * second query, because admission depends on the current version's status rather than on the
 * chosen version. Per activity id, a completion flag and the set of joined version ids are cached
 * so each activity is resolved once. Checks run in order: activity completed, version already
 * joined, boid missing, current version missing, current status not normal; the first failure ends
 * that entity's checks.
 */
package kd.opmc.epa.opplugin.web.activitymanage.actevalobj.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.utils.ActivityManageUtils;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

/**
* 从绩效档案版本添加考核对象到考核活动的校验器。
*/
public class AddEvalObjFromPerffileHisValidator extends AbstractValidator {

/**
 * Entity queried directly for the current-version rows.
 */
private static final String PMD_PERFFILE = "pmd_perffile";
/**
 * Current-version archive status that is required for the entity to be admitted.
 */
private static final String ARCHIVES_STATUS_NORMAL = "1";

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
// The boids come from the loaded versions, so this load must run before loadCurrentVersionByBoid.
Map<Long, DynamicObject> perffileMap = loadPerffileMap(entities);
Map<Long, DynamicObject> currentVersionByBoid = loadCurrentVersionByBoid(perffileMap.values());
Map<Long, Set<Long>> joinedCache = new HashMap<>();
Map<Long, Boolean> activityCompletedCache = new HashMap<>();
for (ExtendedDataEntity dataEntity : entities) {
DynamicObject entity = dataEntity.getDataEntity();
DynamicObject activity = entity.getDynamicObject("activity");
if (activity == null) {
continue;
}
long activityId = activity.getLong("id");
// The flag is computed from the first entity seen for an activity id, and later entities with the
// same id reuse it.
boolean activityCompleted = activityCompletedCache.computeIfAbsent(activityId,
k -> ActivityStatusEnum.COMPLETED.getValue().equals(activity.getString("activitystatus")))
.booleanValue();
if (activityCompleted) {
addErrorMessage(dataEntity,
ResManager.loadKDString("考核活动“已结束”，不支持此操作。", "AddEvalObjFromPerffileHisValidator_5", "opmc-epa-opplugin", new Object[0]));
continue;
}
long perffileVid = entity.getLong("perffile.id");
if (perffileVid == 0L) {
// Entities without a perffile version are skipped with no error.
continue;
}
DynamicObject perffile = perffileMap.get(perffileVid);
// If the version was not loaded, the messages still format, using empty name and number.
String employeeName = perffile != null ? perffile.getString("employee.name") : "";
String employeeNumber = perffile != null ? perffile.getString("employee.empnumber") : "";
// An activity that cannot be loaded caches an empty set, so its entities never fail the joined
// check.
Set<Long> joinedVidSet = joinedCache.computeIfAbsent(activityId, k -> {
DynamicObject act = ActivityManageUtils.getActivityDy(String.valueOf(k));
return act != null ? ActivityManageUtils.getJoinedObjIdsByAct(act) : new HashSet<>();
});
// The check compares the exact version id against the joined ids.
if (joinedVidSet.contains(perffileVid)) {
addErrorMessage(dataEntity,
ResManager.loadKDString("{0}（{1}）：该版本绩效档案已加入当前考核活动。",
"AddEvalObjFromPerffileHisValidator_1", "opmc-epa-opplugin",
employeeName, employeeNumber));
continue;
}
// 基于 boid 用当前版本校验是否可加入
long boid = perffile != null ? perffile.getLong("boid") : 0L;
if (boid == 0L) {
addErrorMessage(dataEntity,
ResManager.loadKDString("{0}（{1}）：未找到绩效档案对应的业务对象（boid 为空）。",
"AddEvalObjFromPerffileHisValidator_2", "opmc-epa-opplugin",
employeeName, employeeNumber));
continue;
}
DynamicObject currentVersion = currentVersionByBoid.get(boid);
if (currentVersion == null) {
addErrorMessage(dataEntity,
ResManager.loadKDString("{0}（{1}）：未找到绩效档案的当前版本数据。",
"AddEvalObjFromPerffileHisValidator_3", "opmc-epa-opplugin",
employeeName, employeeNumber));
continue;
}
String currentArchivesStatus = currentVersion.getString("archivesstatus");
// A null current status does not equal "1", so it is rejected as well.
if (!HRStringUtils.equals(ARCHIVES_STATUS_NORMAL, currentArchivesStatus)) {
addErrorMessage(dataEntity,
ResManager.loadKDString("{0}（{1}）：绩效档案当前不是“正常使用”状态，不允许加入。",
"AddEvalObjFromPerffileHisValidator_4", "opmc-epa-opplugin",
employeeName, employeeNumber));
}
}
}

/**
 * Collects nonzero version ids, duplicates included, and returns an empty mutable map when there
 * is nothing to load.
 */
private Map<Long, DynamicObject> loadPerffileMap(ExtendedDataEntity[] entities) {
List<Long> ids = new ArrayList<>(entities.length);
for (ExtendedDataEntity de : entities) {
long id = de.getDataEntity().getLong("perffile.id");
if (id != 0L) {
ids.add(id);
}
}
if (ids.isEmpty()) {
return new HashMap<>();
}
DynamicObject[] arr = new PerffileApplicationService().getPerffileListByIds("id,boid,archivesstatus,employee.name,employee.empnumber", ids);
if (arr == null || arr.length == 0) {
return new HashMap<>();
}
Map<Long, DynamicObject> map = new HashMap<>(arr.length);
for (DynamicObject pf : arr) {
// Keyed by version id; if the result repeats an id, the last row wins.
map.put(pf.getLong("id"), pf);
}
return map;
}

/**
 * The set removes duplicate boids, since several versions can share one business object.
 */
private Map<Long, DynamicObject> loadCurrentVersionByBoid(Collection<DynamicObject> perffiles) {
Set<Long> boidSet = new HashSet<>();
for (DynamicObject pf : perffiles) {
long boid = pf.getLong("boid");
if (boid != 0L) {
boidSet.add(boid);
}
}
if (boidSet.isEmpty()) {
return new HashMap<>();
}
// Only rows flagged as the current version are fetched for the collected boids.
QFilter[] filter = new QFilter[] {
new QFilter("boid", "in", boidSet),
new QFilter("iscurrentversion", "=", "1")
};
DynamicObject[] currentArr = new HRBaseServiceHelper(PMD_PERFFILE).queryOriginalArray(
"id,boid,archivesstatus",
filter
);
Map<Long, DynamicObject> map = new HashMap<>(currentArr == null ? 0 : currentArr.length);
if (currentArr != null) {
// If two current rows share a boid, the later one overwrites the earlier in the map.
Arrays.stream(currentArr).forEach(dy -> map.put(dy.getLong("boid"), dy));
}
return map;
}
}
