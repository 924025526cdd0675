/*
 * Tests the "addtoactobj" operation on epa_assessobject rows against the in-memory DataStore.
 * setUp builds an activity for period 2026M03 with one assessment group (G1) and a performance
 * workflow whose default flow entry points at a pbs_workflow with one role handler. Each test
 * creates assessment objects through object(), passes them to add(), and checks the stored
 * epa_actevalobj rows, the batch tasks and the error messages. add() saves the activity again
 * first, so any change a test makes to it (scheme, status) is stored before the operation reads it
 * by the id given as "activityId".
 */
package kd.opmc.epa.opplugin.web.scheme.assessobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

public class AssessObjectAddToActObjOpTest {
    private DynamicObject group;
    private DynamicObject activity;

    @Before
    public void setUp() {
        // Clearing resets the store and its id sequence, so each test starts from the same rows
        // and the same ids.
        DataStore.get().clear();
        this.group = save(DynamicObject.of("epa_assessgroup"), "name", "G1");
        this.activity = DynamicObject.of("epa_activity");
        this.activity.set("name", "March");
        this.activity.set("period", "2026M03");
        this.activity.set("activitystatus", "30");
        // The activity's group entry holds G1, which object() gives every assessment object; an
        // object whose group is not in this entry gets the missing-group message in the second
        // test.
        this.activity.getDynamicObjectCollection("assgroupentry").addNew().set("assgroup", this.group);
        DynamicObject flow = DynamicObject.of("pbs_workflow");
        // The workflow gets one node entry with one role entry; its handler is the saved user Ann.
        DynamicObject role = flow.getDynamicObjectCollection("nodeentry").addNew().getDynamicObjectCollection("roleentry").addNew();
        role.set("handlertype", "2");
        role.set("handler", save(DynamicObject.of("bos_user"), "name", "Ann"));
        DataStore.get().save(flow);
        // The flow entry is created in the entry of a separate epa_perfworkflow and then added to
        // the one that is saved; flowid refers to the saved pbs_workflow by its id.
        DynamicObject flowEntry = DynamicObject.of("epa_perfworkflow").getDynamicObjectCollection("flowentry").addNew();
        flowEntry.set("isdefaultflow", true);
        flowEntry.set("passnode", 1L);
        flowEntry.set("flowid", flow.getPkValue());
        DynamicObject workflow = DynamicObject.of("epa_perfworkflow");
        workflow.getDynamicObjectCollection("flowentry").add(flowEntry);
        // The workflow is saved first so it has an id, and the activity is saved last with the
        // reference to it.
        save(this.activity, "perfworkflow", save(workflow, "name", "WF"));
    }

    /**
     * Sets one field, stores the row and returns it, so calls can be nested; DataStore.save gives
     * a new row its id.
     */
    private static DynamicObject save(DynamicObject row, String field, Object value) {
        row.set(field, value);
        DataStore.get().save(row);
        return row;
    }

    /**
     * Attaches to the activity a scheme whose start time tag is named cycleName; the tests use
     * "Month" and "Quarter" and compare the objects' cycles with the activity's period 2026M03.
     */
    private void useScheme(String cycleName) {
        DynamicObject tag = save(DynamicObject.of("epa_timetag"), "name", cycleName);
        save(this.activity, "scheme", save(DynamicObject.of("epa_scheme"), "starttimetag", tag));
    }

    /**
     * Each object gets a new employee named name, a new performance file with archivesstatus "1"
     * and the activity's group G1; cycles are strings such as "2026M01", and "" means none.
     */
    private DynamicObject object(String name, String start, String end) {
        DynamicObject row = DynamicObject.of("epa_assessobject");
        row.set("employee", save(DynamicObject.of("bos_employee"), "name", name));
        row.set("perfile", save(DynamicObject.of("pmd_perffile"), "archivesstatus", "1"));
        row.set("assgroup", this.group);
        row.set("startcycle", start);
        row.set("endcycle", end);
        DataStore.get().save(row);
        return row;
    }

    private OperationResult add(DynamicObject... objects) {
        DataStore.get().save(this.activity);
        OperateOption option = OperateOption.create();
        // The id is passed as a decimal string because OperateOption holds only String variables.
        option.setVariableValue("activityId", String.valueOf(this.activity.getPkValue()));
        return OperationServiceHelper.executeOperate("addtoactobj", "epa_assessobject", objects, option);
    }

    private static List<String> messages(OperationResult result) {
        // Keeps only the message texts, in the order getAllErrorInfo returns them.
        return result.getAllErrorInfo().stream().map(e -> e.getMessage()).collect(Collectors.toList());
    }

    @Test
    public void addsTheObjectsAndPublishesTheirBatchTasks() {
        useScheme("Month");
        DynamicObject first = object("Bob", "2026M01", "2026M12");
        DynamicObject second = object("Cid", "2026M03", "");
        assertTrue(add(first, second).isSuccess());
        // A query with null filters returns every stored row in save order, so index 1 is the row
        // made for second.
        DynamicObject[] evalObjs = DataStore.get().query("epa_actevalobj", null);
        assertEquals(2, evalObjs.length);
        assertEquals(this.activity.getPkValue(), evalObjs[1].getLong("activity.id"));
        assertEquals(second.getLong("perfile.id"), evalObjs[1].getLong("perffile.id"));
        assertEquals("20", evalObjs[1].getString("assessstaus"));
        assertEquals(AssessNodeStatusEnum.TARGET_FORMULATING.getStatus(), evalObjs[1].getString("nodestatus"));
        // The flow version of the formulation flow instance and the formulation flow must refer to
        // the same id.
        assertEquals(evalObjs[1].getLong("formulateflowins.flowv.id"), evalObjs[1].getLong("formulateflow.id"));
        DynamicObject[] tasks = DataStore.get().query("pbs_batchflowtask", null);
        // There is one batch task per added object, so two here.
        assertEquals(2, tasks.length);
        assertEquals("20", tasks[0].getString("taskstatus"));
        assertEquals("20", evalObjs[1].getString("formulateflowins.procstatus"));
        assertEquals(2, DataStore.get().query("epa_formulateflowrutask", null).length);
        // Adding first again fails because it is already in the activity, and nothing else is
        // passed.
        OperationResult again = add(first);
        assertFalse(again.isSuccess());
        assertEquals(Arrays.asList("Bob（）：当前列表未找到该数据，或已加入考核活动。"), messages(again));
    }

    @Test
    public void objectsOutsideTheActivityGetTheirMessagesAndAreNotAdded() {
        // Dee's group is changed to G2 only on the in-memory row, which is the row handed to the
        // operation.
        DynamicObject otherGroup = object("Dee", "2026M03", "");
        otherGroup.set("assgroup", save(DynamicObject.of("epa_assessgroup"), "name", "G2"));
        DynamicObject stopped = object("Eve", "2026M03", "");
        // Eve's performance file is saved again with archivesstatus "2", which gives the
        // stopped-file message.
        save(stopped.getDynamicObject("perfile"), "archivesstatus", "2");
        DynamicObject otherPeriod = object("Fay", "2026M04", "");
        // The status changes from "30" to "20" and is stored by add() before the operation runs.
        this.activity.set("activitystatus", "20");
        // Of the four objects, only Gus (group G1, active file, starting 2026M03) is added. The
        // expected messages come in the order Dee, Fay, Eve, not in the order the objects are
        // passed.
        OperationResult result = add(otherGroup, stopped, otherPeriod, object("Gus", "2026M03", ""));
        assertEquals(Arrays.asList("Dee（）：考核活动中无考核组“G2”。", "Fay（）：当前列表未找到该数据，或已加入考核活动。",
                "Eve（）：绩效档案已“停止使用”。"), messages(result));
        assertEquals(1, DataStore.get().query("epa_actevalobj", null).length);
        // With activity status "20", Gus's formulation flow instance gets procstatus "10"; in the
        // first test, status "30" gave "20".
        assertEquals("10", DataStore.get().query("epa_actevalobj", null)[0].getString("formulateflowins.procstatus"));
    }

    @Test
    public void periodRulesOfMonthAndOtherSchemes() {
        useScheme("Month");
        // Against 2026M03 under Month, A starts after it, B ends before it and C has no cycles,
        // while D's 2026M02–2026M03 contains it; the test checks only that three of the four get
        // errors.
        OperationResult month = add(object("A", "2026M04", ""), object("B", "2026M01", "2026M02"), object("C", "", ""), object("D", "2026M02", "2026M03"));
        assertEquals(3, month.getAllErrorInfo().size());
        DataStore.get().clear();
        // setUp clears the store and rebuilds the group, workflow and activity, so the quarter run
        // sees none of the month run's rows.
        setUp();
        useScheme("Quarter");
        // E starts in 2026Q2 and F ends in 2025Q4, so both are rejected; G, spanning
        // 2026Q1–2026Q2, becomes the single epa_actevalobj row.
        OperationResult quarter = add(object("E", "2026Q2", ""), object("F", "2025Q1", "2025Q4"), object("G", "2026Q1", "2026Q2"));
        assertEquals(Arrays.asList("E（）：当前列表未找到该数据，或已加入考核活动。", "F（）：当前列表未找到该数据，或已加入考核活动。"), messages(quarter));
        assertEquals(1, DataStore.get().query("epa_actevalobj", null).length);
    }
}
