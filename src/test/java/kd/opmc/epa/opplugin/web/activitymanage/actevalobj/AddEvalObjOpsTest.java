/*
 * Runs the addevaljoinobj, addevalobj and addevalobjfromhis operations on epa_actevalobj and
 * checks which performance files become evaluation objects of one activity, in which group, and
 * whether an epa_assessobject is written. setUp builds a scheme whose scope holds a non-default
 * groupA and a default groupB, and an activity in status "30" whose group entries list A then B;
 * file() adds an employee with a current performance file, and newObj() builds the unsaved object
 * the operation receives.
 */
package kd.opmc.epa.opplugin.web.activitymanage.actevalobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class AddEvalObjOpsTest {
    /**
     * Filled by setUp before each test; the activity row is kept so a test can change and save it
     * again.
     */
    private DynamicObject activity;
    private long groupA;
    private long groupB;
    private long scheme;

    static DynamicObject saved(String entity, Object... fields) {
        DynamicObject row = DynamicObject.of(entity);
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        DataStore.get().save(row);
        return row;
    }

    /**
     * Used only on saved rows, whose primary key the store has set.
     */
    static long id(DynamicObject row) {
        return (Long) row.getPkValue();
    }

    private long file(String name, String status) {
        DynamicObject employee = saved("hrpi_employee", "name", name, "empnumber", name + "01");
        DynamicObject file = saved("pmd_perffile", "employee", id(employee), "archivesstatus", status, "iscurrentversion", true);
        // boid and sourcevid point at the file's own id, which exists only after the first save,
        // so the row is saved twice.
        file.set("boid", id(file));
        file.set("sourcevid", id(file));
        DataStore.get().save(file);
        return id(file);
    }

    @Before
    public void setUp() {
        DataStore.get().clear();
        long year = id(saved("epa_timetag", "name", "Year"));
        scheme = id(saved("epa_scheme", "starttimetag", year));
        long scope = id(saved("epa_objectscope", "scheme", scheme));
        // groupA is stored first and is not default; groupB is the default, so which one an object
        // lands in tells the group rules apart.
        groupA = id(saved("epa_assessgroup", "objectscope", scope, "isdefault", false, "enable", "1"));
        groupB = id(saved("epa_assessgroup", "objectscope", scope, "isdefault", true, "enable", "1"));
        long execute = id(saved("epa_executescheme", "assessscope", scope, "starttimetag", year));
        activity = saved("epa_activity", "name", "2026", "period", "2026", "activitystatus", "30", "scheme", scheme, "executescheme", execute);
        activity.getDynamicObjectCollection("assgroupentry").addNew().set("assgroup", groupA);
        activity.getDynamicObjectCollection("assgroupentry").addNew().set("assgroup", groupB);
        DataStore.get().save(activity);
    }

    /**
     * Group 0 stands for none and is stored as null, leaving the operation to choose a group; the
     * employee is copied from the file.
     */
    private DynamicObject newObj(long file, long group) {
        DynamicObject row = DynamicObject.of("epa_actevalobj");
        row.set("activity", id(activity));
        row.set("perffile", file);
        row.set("employee", DataStore.get().loadById(file).getLong("employee"));
        row.set("assgroup", group == 0L ? null : group);
        return row;
    }

    private OperationResult run(String opKey, DynamicObject... rows) {
        return OperationServiceHelper.executeOperate(opKey, "epa_actevalobj", rows, OperateOption.create());
    }

    private DynamicObject[] evalObjsOf(long file) {
        return DataStore.get().query("epa_actevalobj", new QFilter[] {new QFilter("perffile", "=", file)});
    }

    @Test
    public void addEvalJoinObjJoinsTheSchemesAssessObjectsAndRefusesAJoinedFile() {
        long f1 = file("Ann", "1");
        long f2 = file("Bob", "1");
        long joined = file("Cat", "1");
        for (long[] fileGroup : new long[][] {{f1, groupA}, {f2, groupB}, {joined, groupA}}) {
            // Each file is an assess object of the scheme from the activity's period with an empty
            // end cycle; joined is also already an object of the activity.
            saved("epa_assessobject", "perfile", fileGroup[0], "scheme", scheme, "assgroup", fileGroup[1], "startcycle", "2026", "endcycle", "");
        }
        saved("epa_actevalobj", "activity", id(activity), "perffile", joined, "assessstaus", "20");
        OperationResult result = run("addevaljoinobj", newObj(f1, groupA), newObj(f2, groupB), newObj(joined, groupA));
        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorInfo().size());
        // The message names the file by employee name and number; Ann and Bob join, Ann's object
        // at assessstaus "10" and Bob's keeping groupB.
        assertEquals("Cat（Cat01）：当前列表未找到该数据，或已加入考核活动。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals("10", evalObjsOf(f1)[0].getString("assessstaus"));
        assertEquals(groupB, evalObjsOf(f2)[0].getLong("assgroup"));
        // joined still has only the seeded object, so nothing was added for it.
        assertEquals(1, evalObjsOf(joined).length);
    }

    @Test
    public void addEvalObjSavesAnAssessObjectInTheDefaultGroupAndRefusesAStoppedFile() {
        long f1 = file("Ann", "1");
        long stopped = file("Bob", "2");
        OperationResult result = run("addevalobj", newObj(f1, 0L), newObj(stopped, 0L));
        assertEquals("Bob（Bob01）：绩效档案已“停止使用”。", result.getAllErrorInfo().get(0).getMessage());
        DynamicObject evalObj = evalObjsOf(f1)[0];
        // With no group given the object lands in the default groupB, and one assess object is
        // written for the scheme starting at the activity's period; the stopped file (status "2")
        // gets no object.
        assertEquals(groupB, evalObj.getLong("assgroup"));
        DynamicObject[] assessObjects = DataStore.get().query("epa_assessobject", null);
        assertEquals(1, assessObjects.length);
        assertEquals(scheme, assessObjects[0].getLong("scheme"));
        assertEquals("2026", assessObjects[0].getString("startcycle"));
        assertEquals(0, evalObjsOf(stopped).length);
    }

    @Test
    public void addEvalObjWithoutSchemeTakesTheFirstActivityGroupAndKeepsNoAssessObject() {
        // Without a scheme the object takes groupA, the first group entry, and no assess object is
        // written.
        activity.set("scheme", null);
        DataStore.get().save(activity);
        long f1 = file("Ann", "1");
        assertTrue(run("addevalobj", newObj(f1, 0L)).isSuccess());
        assertEquals(groupA, evalObjsOf(f1)[0].getLong("assgroup"));
        assertEquals(0, DataStore.get().query("epa_assessobject", null).length);
    }

    @Test
    public void addEvalObjFromHisJoinsTheVersionAndRefusesOneWhoseCurrentFileIsStopped() {
        long f1 = file("Ann", "1");
        long f2 = file("Bob", "2");
        // v1 and v2 are non-current versions, both normal, whose boid points at f1 and f2; v2 is
        // refused because f2, its current file, is stopped.
        long v1 = id(saved("pmd_perffile", "boid", f1, "iscurrentversion", false, "archivesstatus", "1", "sourcevid", 0L,
                "employee", DataStore.get().loadById(f1).getLong("employee")));
        long v2 = id(saved("pmd_perffile", "boid", f2, "iscurrentversion", false, "archivesstatus", "1", "sourcevid", 0L,
                "employee", DataStore.get().loadById(f2).getLong("employee")));
        OperationResult result = run("addevalobjfromhis", newObj(v1, 0L), newObj(v2, 0L));
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals("Bob（Bob01）：绩效档案当前不是“正常使用”状态，不允许加入。", result.getAllErrorInfo().get(0).getMessage());
        DynamicObject evalObj = evalObjsOf(v1)[0];
        // newObj set perffile to the version id, so the object is found by v1 and also carries it
        // as perffilev.
        assertEquals(v1, evalObj.getLong("perffilev"));
        assertEquals("10", evalObj.getString("assessstaus"));
        assertEquals(0, evalObjsOf(v2).length);
        assertEquals(0, DataStore.get().query("epa_assessobject", null).length);
    }
}
