/*
 * Inside the save transaction of execute schemes, deletes dynamic-permission records whose
 * bindtype is "1", that point at a saved scheme, and whose assessform or perfworkflow no longer
 * matches that scheme. The saved entities are indexed by id and the candidate permissions are
 * loaded in one query. They are compared in memory, and the mismatches are removed in one batch
 * delete by id. Because this runs in the transaction, the deletions commit or roll back together
 * with the save.
 */
package kd.opmc.epa.opplugin.web.scheme;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public final class ExecuteSchemeSaveOp extends HRDataBaseOp {

    /**
     * One helper for epa_dynamicpermission, used both to load the candidates and to delete the
     * mismatches.
     */
    private static final HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_dynamicpermission");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }

        List<Long> executeSchemeIdList = Arrays.stream(dataEntities).map(obj -> obj.getLong("id"))
                .collect(Collectors.toList());

        // Keys the saved schemes by id so that each permission can be matched to its scheme; if
        // two entities share an id, the later one wins.
        Map<Long, DynamicObject> idAndObjMap = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj, (v1, v2) -> v2));

        DynamicObject[] dynPerms =
                helper.load("id,excutescheme,assessform,perfworkflow", new QFilter[]{
                        new QFilter("excutescheme", "in", idAndObjMap.keySet())
                                .and(new QFilter("bindtype", "=", "1"))});
        if (ObjectUtils.isEmpty(dynPerms)) {
            return;
        }
        // 表单与流程都与执行方案一致的权限保留，其余删除
        List<DynamicObject> deletePermissionList = Arrays.stream(dynPerms).filter(perm -> {
            DynamicObject excutescheme = idAndObjMap.get(perm.getLong("excutescheme.id"));
            // A permission is kept only when both its form and its workflow are set and their ids
            // equal the scheme's. For example, with scheme form 5 and workflow 9, a 5/9 permission
            // stays, while 5/8 or 5/null is deleted.
            if (perm.getDynamicObject("assessform") != null && excutescheme.getLong("assessform.id") == perm
                    .getLong("assessform.id") && perm.getDynamicObject("perfworkflow") != null && excutescheme
                    .getLong("perfworkflow.id") == perm.getLong("perfworkflow.id")) {
                return false;
            } else {
                return true;
            }
        }).collect(Collectors.toList());

        // Nothing to delete means every loaded permission still matches its scheme.
        if (ObjectUtils.isEmpty(deletePermissionList)) {
            return;
        }

        helper.delete(deletePermissionList.stream().map(perm -> perm.getLong("id")).collect(Collectors.toList())
                .toArray(new Long[0]));
    }
}
