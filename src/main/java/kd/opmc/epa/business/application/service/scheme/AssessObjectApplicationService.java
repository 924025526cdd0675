/*
 * Wraps the epa_assessobject entity: plain queries, saves and deletes, plus two builders that turn
 * join-in entries into assessment objects. saveAssessObject upserts one object per file within a
 * scheme, where scheme id 0 means no scheme, and sets the start cycle only once.
 * saveAssessObjectWithInput only creates objects for files lacking one in the scheme and never
 * updates existing ones. Both builders save each object as soon as it is built, one save per
 * entry.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.utils.ActivityManageUtils;

/**
 * Assessment objects (epa_assessobject): a performance file in a scheme (or in no scheme).
 */
public class AssessObjectApplicationService {
    /**
     * One helper shared by the instance methods; saveAssessObjectWithInput builds its own for the
     * same entity.
     */
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_assessobject");

    public DynamicObject[] queryByFilters(QFilter[] filters) {
        return this.helper.query("", filters);
    }

    /**
     * Saves one assessment object of the scheme (0: none) per join-in entry, reusing the scheme's
     * object of the same file: the file and its version, employee, group, scope, and as start cycle
     * the activity's period at the scheme's top cycle (the period itself without a scheme).
     * Returns the saved objects in entry order.
     */
    public DynamicObject[] saveAssessObject(long schemeId, DynamicObjectCollection joinInEntries, DynamicObject activity) {
        String period = activity.getString("period");
        // Scheme id 0 skips the lookup; that, or a scheme that is not found, makes the start cycle
        // the raw period.
        DynamicObject scheme = schemeId == 0L ? null : new AssessSchemeApplicationService().queryCycleInfoById(schemeId);
        String startCycle = scheme == null ? period : ActivityManageUtils.getTimeTag(scheme, period);
        List<DynamicObject> saved = new ArrayList<>(joinInEntries.size());
        for (DynamicObject entry : joinInEntries) {
            DynamicObject perffile = entry.getDynamicObject("perffile");
            // The file's existing object in this scheme is reused; without one a new empty object
            // is built.
            DynamicObject[] existing = this.helper.query("", new QFilter[] {new QFilter("scheme.id", "=", schemeId),
                    new QFilter("perfile.id", "=", perffile.getPkValue())});
            DynamicObject assessObject = existing.length > 0 ? existing[0] : this.helper.generateEmptyDynamicObject();
            long sourceVid = perffile.getLong("sourcevid");
            assessObject.set("perfile", perffile);
            // The version is sourcevid when it is set, otherwise the file's own primary key.
            assessObject.set("perffilev", sourceVid != 0L ? sourceVid : perffile.getPkValue());
            assessObject.set("employee", entry.getLong("employee"));
            // Ids of 0 are stored as null so no reference is written.
            assessObject.set("scheme", schemeId == 0L ? null : schemeId);
            assessObject.set("assgroup", entry.getLong("group") == 0L ? null : entry.getLong("group"));
            assessObject.set("assessscope", entry.getLong("assessscope") == 0L ? null : entry.getLong("assessscope"));
            // Only an object without a start cycle gets one, and only then is the end cycle
            // cleared; a reused object keeps its existing cycles.
            if (assessObject.getString("startcycle").isEmpty()) {
                assessObject.set("startcycle", startCycle);
                assessObject.set("endcycle", "");
            }
            // Saved per entry, so if a later entry fails, the objects saved before it remain.
            this.helper.save(new DynamicObject[] {assessObject});
            saved.add(assessObject);
        }
        return saved.toArray(new DynamicObject[0]);
    }

    /** Deletes the scheme's (0: no scheme's) assessment objects of the given files. */
    public void deleteAssessObjectByPerfFileIdList(long schemeId, List<Long> perffileIds) {
        // Both filters apply together: only objects of this scheme whose file is in the list.
        this.helper.deleteByFilter(new QFilter[] {new QFilter("scheme.id", "=", schemeId), new QFilter("perfile.id", "in", perffileIds)});
    }

    public void save(DynamicObject[] assessObjects) {
        this.helper.save(assessObjects);
    }

    public DynamicObject[] queryListByIds(List<Long> ids) {
        return this.helper.query("", new QFilter[] {new QFilter("id", "in", ids)});
    }

    public DynamicObject[] loadDynamicObjectArrayByIds(Object[] ids) {
        return this.helper.loadDynamicObjectArray(ids);
    }

    /**
     * 录入结果时，为方案中尚无考核对象的绩效档案各生成一条考核对象
     */
    public DynamicObject[] saveAssessObjectWithInput(long schemeId, DynamicObjectCollection entries, DynamicObject activity) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_assessobject");
        List<DynamicObject> saved = new ArrayList<>();
        for (DynamicObject entry : entries) {
            DynamicObject perfFile = entry.getDynamicObject("perffile");
            // A file that already has an object in the scheme is skipped and its object is left
            // unchanged.
            if (helper.query("id", new QFilter[]{new QFilter("scheme", "=", schemeId),
                    new QFilter("perfile", "=", perfFile.getPkValue())}).length > 0) {
                continue;
            }
            DynamicObject assessObject = helper.generateEmptyDynamicObject();
            assessObject.set("scheme", schemeId);
            assessObject.set("perfile", perfFile);
            long versionId = perfFile.getLong("sourcevid");
            // Same version rule as saveAssessObject: sourcevid, or the file's own key when it is
            // 0.
            assessObject.set("perffilev", versionId == 0L ? perfFile.getPkValue() : versionId);
            // Unlike saveAssessObject, the employee is set as the entry's object, group and scope
            // ids are stored even when 0, and no start cycle is set.
            assessObject.set("employee", entry.getDynamicObject("employee"));
            assessObject.set("assgroup", entry.getLong("group"));
            assessObject.set("assessscope", entry.getLong("assessscope"));
            helper.save(new DynamicObject[]{assessObject});
            saved.add(assessObject);
        }
        return saved.toArray(new DynamicObject[0]);
    }
}
