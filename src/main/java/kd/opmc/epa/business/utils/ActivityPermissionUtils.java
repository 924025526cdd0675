package kd.opmc.epa.business.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Gives saved assessment activities their own performance workflow (a copy whose activityid is the
 * activity) and their own dynamic permission (epa_dynamicpermission bound to the activity), and sets
 * perfworkflow, assessform and dynamicpermission on the activity objects passed in. An activity that
 * already has a dynamic permission keeps it.
 */
public final class ActivityPermissionUtils {
    /** bindtype of a permission bound to an execute scheme. */
    private static final String BIND_SCHEME = "1";
    /** bindtype of a permission bound to an activity. */
    private static final String BIND_ACTIVITY = "2";

    private ActivityPermissionUtils() {
    }

    /** Activities without a scheme: a copy of the workflow they name, with their own assessment form. */
    public static void setActivityAndCopyFlowForIndependent(DynamicObject[] activities) {
        for (DynamicObject activity : activities) {
            if (activity.getLong("dynamicpermission") == 0L) {
                bind(activity, activity.getLong("perfworkflow"), activity.getLong("assessform"), null, 0L);
            }
        }
    }

    /** Activities of an execute scheme: its workflow, form and the permission bound to it. */
    public static void setActivityAndCopyFlow(DynamicObject[] activities) {
        HRBaseServiceHelper permissionHelper = new HRBaseServiceHelper("epa_dynamicpermission");
        for (DynamicObject activity : activities) {
            if (activity.getLong("dynamicpermission") != 0L) {
                continue;
            }
            DynamicObject executeScheme = activity.getDynamicObject("executescheme");
            if (executeScheme == null) {
                bind(activity, activity.getLong("perfworkflow"), activity.getLong("assessform"), null, 0L);
                continue;
            }
            long schemeId = executeScheme.getLong("id");
            DynamicObject[] bound = permissionHelper.query("id", new QFilter[] {new QFilter("excutescheme", "=", schemeId),
                    new QFilter("bindtype", "=", BIND_SCHEME)});
            bind(activity, executeScheme.getLong("perfworkflow"), executeScheme.getLong("assessform"),
                    bound.length > 0 ? bound[0] : null, schemeId);
        }
    }

    /** Activities copied from another one: its permission, workflow and form. */
    public static void copyActivityAndCopyFlowForUpdate(DynamicObject[] activities, long sourceDynamicPermissionId) {
        DynamicObject source = new HRBaseServiceHelper("epa_dynamicpermission").queryOne(sourceDynamicPermissionId);
        for (DynamicObject activity : activities) {
            if (activity.getLong("dynamicpermission") != 0L) {
                continue;
            }
            if (source == null) {
                bind(activity, activity.getLong("perfworkflow"), activity.getLong("assessform"), null, 0L);
            } else {
                bind(activity, source.getLong("perfworkflow"), source.getLong("assessform"), source,
                        source.getLong("excutescheme"));
            }
        }
    }

    private static void bind(DynamicObject activity, long flowId, long formId, DynamicObject sourcePermission, long schemeId) {
        long activityId = activity.getLong("id");
        long activityFlowId = copyFlow(flowId, activityId);
        DynamicObject permission = sourcePermission == null ? DynamicObject.of("epa_dynamicpermission")
                : copyOf(sourcePermission, DynamicObject.of("epa_dynamicpermission"));
        permission.set("bindtype", BIND_ACTIVITY);
        permission.set("activity", activityId);
        permission.set("excutescheme", schemeId);
        permission.set("assessform", formId);
        permission.set("perfworkflow", activityFlowId);
        new HRBaseServiceHelper("epa_dynamicpermission").save(new DynamicObject[] {permission});
        activity.set("perfworkflow", activityFlowId);
        activity.set("assessform", formId);
        activity.set("dynamicpermission", permission.getPkValue());
    }

    /** The id of the activity's own copy of the workflow; the id itself when there is nothing to copy. */
    private static long copyFlow(long flowId, long activityId) {
        HRBaseServiceHelper flowHelper = new HRBaseServiceHelper("epa_perfworkflow");
        DynamicObject flow = flowId == 0L ? null : flowHelper.queryOne(flowId);
        if (flow == null || flow.getLong("activityid") == activityId) {
            return flowId;
        }
        DynamicObject copy = copyOf(flow, DynamicObject.of("epa_perfworkflow"));
        copy.set("activityid", activityId);
        flowHelper.save(new DynamicObject[] {copy});
        return (Long) copy.getPkValue();
    }

    /** Copies the fields and entry rows of source into target, without their ids. */
    private static DynamicObject copyOf(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> field : source.values().entrySet()) {
            if ("id".equals(field.getKey())) {
                continue;
            }
            if (field.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(field.getKey());
                for (DynamicObject row : (DynamicObjectCollection) field.getValue()) {
                    copyOf(row, rows.addNew());
                }
            } else {
                target.set(field.getKey(), field.getValue());
            }
        }
        return target;
    }
}
