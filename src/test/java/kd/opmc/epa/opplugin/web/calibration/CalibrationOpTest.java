/*
 * Checks the calibration operations on activities, groups, group objects and evaluated objects,
 * over a DataStore rebuilt before each test. setUp saves one user, a two-node flow handled by that
 * user, an activity waiting to start, a group on that flow and one evaluated object in the group.
 * Each test runs operations through OperationServiceHelper and reloads rows to see status codes
 * move. It covers refusals for rows in the wrong status, with messages naming the row. It also
 * covers cascades on delete, and how an import makes calibrated scores final.
 */
package kd.opmc.epa.opplugin.web.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class CalibrationOpTest {
    /**
     * Rows built in setUp and shared by the tests; tests change and resave some of them.
     */
    private DynamicObject user;
    private DynamicObject activity;
    private DynamicObject group;
    private DynamicObject evalObj;

    /**
     * Builds a row from name/value pairs and saves it at once, so its key is set when it returns.
     */
    static DynamicObject row(String entity, Object... fields) {
        DynamicObject row = DynamicObject.of(entity);
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        DataStore.get().save(row);
        return row;
    }

    /**
     * Returns the raw result; each test makes its own assertions on it.
     */
    static OperationResult run(String opKey, String entity, OperateOption option, DynamicObject... rows) {
        return OperationServiceHelper.executeOperate(opKey, entity, rows, option);
    }

    /** A flow of two nodes handled by the user, an activity to be started, a group with one object. */
    @Before
    public void setUp() {
        DataStore.get().clear();
        this.user = row("bos_user", "name", "Ann");
        DynamicObject flow = DynamicObject.of("pbs_workflow");
        flow.set("workflowtype", "4");
        for (int seq = 1; seq <= 2; seq++) {
            DynamicObject node = flow.getDynamicObjectCollection("nodeentry").addNew();
            node.set("name", "N" + seq);
            node.set("seq", seq);
            DynamicObject role = node.getDynamicObjectCollection("roleentry").addNew();
            role.set("handlertype", "2");
            role.set("handler", this.user.getPkValue());
        }
        DataStore.get().save(flow);
        this.activity = row("epa_calibactivity", "name", "CA", "datastatus", "10");
        this.group = row("epa_calibgroup", "number", "CG1", "workflow", flow.getPkValue(), "calibactivity", this.activity.getPkValue(), "datastatus", "10");
        // The object starts at node status "70" and marked as in calibration; the finish and
        // delete tests check that these change.
        this.evalObj = row("epa_actevalobj", "nodestatus", "70", "incalib", true);
        row("epa_calibgroupobj", "calibgroup", this.group.getPkValue(), "actevalobj", this.evalObj.getPkValue());
    }

    private DynamicObject load(DynamicObject row) {
        // Reloads by entity name and key, which gives null once the row is deleted; the delete
        // tests assert on that.
        return DataStore.get().load(row.getDataEntityType().getName(), row.getPkValue());
    }

    @Test
    public void startStartsActivitiesToBeStartedAndNamesTheStatusOfOthers() {
        DynamicObject started = row("epa_calibactivity", "name", "CB", "datastatus", "20");
        // The activity waiting at "10" moves to "20", while the one already at "20" gives one
        // error naming it and its status.
        OperationResult result = run("start", "epa_calibactivity", OperateOption.create(), this.activity, started);
        assertEquals("20", load(this.activity).getString("datastatus"));
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals("CB：校准活动的状态为“进行中”，不支持启动。", result.getAllErrorInfo().get(0).getMessage());
    }

    @Test
    public void beginProcessStartsTheGroupWorkflowAndActivatesTheActivity() {
        OperationResult result = run("beginprocess", "epa_calibgroup", OperateOption.create(), this.group);
        assertTrue(result.isSuccess());
        DynamicObject stored = load(this.group);
        assertEquals("20", stored.getString("datastatus"));
        assertEquals(this.user.getPkValue(), stored.getLong("launcher"));
        assertEquals("20", load(this.activity).getString("datastatus"));
        DynamicObject[] tasks = DataStore.get().query("epa_calibflowrutask", null);
        // Only one task exists although the flow has two nodes, so starting opens just the first
        // node's task.
        assertEquals(1, tasks.length);
        assertEquals(stored.getLong("ruproc.id"), tasks[0].getLong("flowruproc.id"));
        assertEquals("10", tasks[0].getString("taskstatus"));
        // Running again on the stored group, now at "20", is refused.
        result = run("beginprocess", "epa_calibgroup", OperateOption.create(), stored);
        assertEquals("校准组“CG1”已启动，不能重复启动。", result.getAllErrorInfo().get(0).getMessage());
    }

    @Test
    public void changeHandlerGivesOpenTasksToTheNewUserAndRefusesHandledOnes() {
        run("beginprocess", "epa_calibgroup", OperateOption.create(), this.group);
        DynamicObject task = DataStore.get().query("epa_calibflowrutask", null)[0];
        DynamicObject other = row("bos_user", "name", "Bob");
        DynamicObject group = load(this.group);
        // A change is asked for through a procentry row: ischange marks it, dealuser is the new
        // handler and taskid names the task.
        DynamicObject entry = group.getDynamicObjectCollection("procentry").addNew();
        entry.set("ischange", true);
        entry.set("dealuser", other.getPkValue());
        entry.set("taskid", task.getPkValue());
        // An empty group passed alongside causes no error.
        assertTrue(run("changehandler", "epa_calibgroup", OperateOption.create(), row("epa_calibgroup"), group).isSuccess());
        assertEquals(other.getPkValue(), load(task).getLong("handler.id"));
        task = load(task);
        // Status "30" marks the task as handled; the same change entry is then refused, reported
        // through the result's message.
        task.set("taskstatus", "30");
        DataStore.get().save(task);
        OperationResult result = run("changehandler", "epa_calibgroup", OperateOption.create(), group);
        assertFalse(result.isSuccess());
        assertEquals("存在校准人已提交校准任务，无法调整处理人。", result.getMessage());
    }

    @Test
    public void finishProcessEndsRunningGroupsAndTheirWorkflowOnly() {
        DynamicObject notBegun = row("epa_calibgroup", "number", "CG2", "datastatus", "10");
        run("beginprocess", "epa_calibgroup", OperateOption.create(), this.group);
        // CG1 is ended, while CG2, never begun and still at "10", is refused and left unchanged.
        OperationResult result = run("finishprocess", "epa_calibgroup", OperateOption.create(), load(this.group), notBegun);
        assertEquals("校准组“CG2”不在校准中，不能结束。", result.getAllErrorInfo().get(0).getMessage());
        DynamicObject stored = load(this.group);
        // Ending a running group sets it and its process to "30", its task to "90" and its
        // object's node status from "70" to "80".
        assertEquals("30", stored.getString("datastatus"));
        assertEquals("30", stored.getString("ruproc.procstatus"));
        assertEquals("90", DataStore.get().query("epa_calibflowrutask", null)[0].getString("taskstatus"));
        assertEquals("80", load(this.evalObj).getString("nodestatus"));
        assertEquals("10", load(notBegun).getString("datastatus"));
    }

    @Test
    public void finishActivityRefusesWhileAGroupCalibrates() {
        // Activity and group are both put at "20". The activity cannot finish while a group is at
        // "20", and finishes once that group is at "30".
        this.activity.set("datastatus", "20");
        DataStore.get().save(this.activity);
        this.group.set("datastatus", "20");
        DataStore.get().save(this.group);
        OperationResult result = run("finish", "epa_calibactivity", OperateOption.create(), load(this.activity));
        assertEquals("CA：校准组“CG1”正在校准中，校准活动不能结束。", result.getAllErrorInfo().get(0).getMessage());
        this.group.set("datastatus", "30");
        DataStore.get().save(this.group);
        assertTrue(run("finish", "epa_calibactivity", OperateOption.create(), load(this.activity)).isSuccess());
        assertEquals("30", load(this.activity).getString("datastatus"));
    }

    @Test
    public void deleteActivityRemovesItsGroupsAndObjectsAndRefusesStartedOnes() {
        DynamicObject actObj = row("epa_calibactobj", "actevalobj", this.evalObj.getPkValue(), "calibactivity", this.activity.getPkValue());
        DynamicObject started = row("epa_calibactivity", "name", "CB", "datastatus", "20");
        // The waiting activity is deleted with its group, its activity object and its group
        // objects, while the started one is refused and kept.
        OperationResult result = run("delete", "epa_calibactivity", OperateOption.create(), this.activity, started);
        assertEquals("CB：只有待启动的校准活动可以删除。", result.getAllErrorInfo().get(0).getMessage());
        assertNull(load(this.activity));
        assertNull(load(this.group));
        assertNull(load(actObj));
        assertEquals(0, DataStore.get().query("epa_calibgroupobj", null).length);
        // The evaluated object itself remains but is no longer marked as in calibration.
        assertFalse(load(this.evalObj).getBoolean("incalib"));
        assertNotNull(load(started));
    }

    @Test
    public void addGroupPushAndObjectDeleteCheckGroupMembership() {
        DynamicObject employee = row("hrpi_employee", "name", "Eve");
        // inGroup is flagged as already in a group and free is not; the messages name the
        // employee.
        DynamicObject inGroup = row("epa_calibactobj", "actevalobj", this.evalObj.getPkValue(), "employee", employee.getPkValue(),
                "calibactivity", this.activity.getPkValue(), "incalibgroup", true);
        DynamicObject free = row("epa_calibactobj", "actevalobj", row("epa_actevalobj").getPkValue(), "employee", employee.getPkValue(),
                "calibactivity", this.activity.getPkValue(), "incalibgroup", false);
        OperationResult result = run("addgroup", "epa_calibactobj", OperateOption.create(), inGroup, free);
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals("Eve：已在校准组中，不能重复添加。", result.getAllErrorInfo().get(0).getMessage());
        DynamicObject groupObj = DataStore.get().query("epa_calibgroupobj", null)[0];
        // Pushing a group object while its group is still at "10" gives one error; after the group
        // moves to "20" the same push succeeds.
        assertEquals(1, run("push", "epa_calibgroupobj", OperateOption.create(), groupObj).getAllErrorInfo().size());
        this.group.set("datastatus", "20");
        DataStore.get().save(this.group);
        assertTrue(run("push", "epa_calibgroupobj", OperateOption.create(), load(groupObj)).isSuccess());
        // Deleting refuses the object that is in a group and removes the free one.
        result = run("delete", "epa_calibactobj", OperateOption.create(), inGroup, free);
        assertEquals("Eve：已在校准组中，不能删除。", result.getAllErrorInfo().get(0).getMessage());
        assertNotNull(load(inGroup));
        assertNull(load(free));
    }

    @Test
    public void calibResultImportMakesTheCalibratedResultFinal() {
        // An assessment flow with one node entry marked as shown, referred to by the assessment
        // activity.
        DynamicObject flow = row("epa_perfworkflow");
        DynamicObject node = flow.getDynamicObjectCollection("entryentity").addNew();
        node.set("node", 5L);
        node.set("isshow", true);
        DataStore.get().save(flow);
        DynamicObject assessActivity = row("epa_activity", "perfworkflow", flow.getPkValue());
        DynamicObject obj = load(this.evalObj);
        obj.set("activity", assessActivity.getPkValue());
        obj.set("fsop", new BigDecimal("85"));
        obj.set("flop", "2");
        obj.set("csop", new BigDecimal("92"));
        obj.set("clop", "1");
        DynamicObject unscored = row("epa_actevalobj", "activity", assessActivity.getPkValue(), "fsop", new BigDecimal("70"));
        OperateOption option = OperateOption.create();
        // extparam is a JSON string giving the assessment activity, a node index and a level id,
        // from which the operation takes its context.
        option.setVariableValue("extparam", "{\"activity\":" + assessActivity.getPkValue() + ",\"nodeindex\":3,\"perfLevelId\":3000000400}");
        assertTrue(run("calibresultimport", "epa_actevalobj", option, obj, unscored).isSuccess());
        // unscored has no calibrated score, so its final score stays at 70; compareTo ignores
        // scale, so 70 and 70.00 count as equal.
        assertEquals(0, new BigDecimal("70").compareTo(load(unscored).getBigDecimal("fsop")));
        DynamicObject stored = load(obj);
        // For obj the calibrated values replace the final ones: fsop goes from 85 to 92 and flop
        // from "2" to "1". The old 85 is kept in ocsop, the source is marked "csop" and the
        // assessment status becomes "30".
        assertEquals(0, new BigDecimal("92").compareTo(stored.getBigDecimal("fsop")));
        assertEquals("1", stored.getString("flop"));
        assertEquals(0, new BigDecimal("85").compareTo(stored.getBigDecimal("ocsop")));
        assertEquals("csop", stored.getString("fsopsource"));
        assertEquals("30", stored.getString("assessstaus"));
        // The import leaves two calibration records and one object record at node status "80".
        assertEquals(2, DataStore.get().query("epa_calibrecord", null).length);
        assertEquals("80", DataStore.get().query("epa_actobjrecord", null)[0].getString("nodestatus"));
    }
}
