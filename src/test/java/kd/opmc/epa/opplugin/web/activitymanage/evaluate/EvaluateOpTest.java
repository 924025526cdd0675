/*
 * Runs the evaluation-page and result operations (save, submit, roll back, end, update result,
 * input result) against one evaluation object whose evaluation process is started in setUp, using
 * the FlowFixture helpers to make rows, load, query and run operations. page() rebuilds the state
 * the evaluation page sends: one area instance, its record with one indicator row, the
 * required-field permission and the selected tasks, each serialized to Base64 and keyed by CONF.
 * Tests then read back task statuses, node and process status, scores and error messages.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate;

import static kd.opmc.epa.opplugin.web.activitymanage.FlowFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

public class EvaluateOpTest {
    /**
     * Key shared by the record, permission and configuration maps that page() builds, so the three
     * describe the same area.
     */
    private static final long CONF = 3_000_009_001L;
    /**
     * Id of the area record: evalsave stores a record under it, while failing submits leave none.
     */
    private static final long RECORD = 3_000_002_001L;

    /**
     * The object started in setUp, loaded again after the start so it carries its evaluation
     * process.
     */
    private DynamicObject obj;

    @Before
    public void setUp() {
        DataStore.get().clear();
        activity(1L, 4L);
        // Score system 0 to 100; updateevalresult reports this range when given 101.
        row("pbs_scoresystem", 3_000_000_811L, "maxscore", new BigDecimal("100"), "minscore", BigDecimal.ZERO);
        row("epa_assessform", 3_000_000_801L, "scoresystem", 3_000_000_811L, "evasumlimit", "1");
        // Starting evaluation gives the object a process with an open task, which openTask finds.
        run("startevaluated", OperateOption.create(), evalObj(1, true, "20", 1L, "30", 1));
        this.obj = load(3_000_001_001L);
    }

    /**
     * Returns the first task of the object's process with status "10", or 0 when none is open; the
     * submit test uses 0 to show the flow has finished.
     */
    private long openTask() {
        for (DynamicObject task : query("epa_evalflowrutask", "flowruproc", this.obj.getLong("evalflowins.id"))) {
            if ("10".equals(task.getString("taskstatus"))) {
                return (Long) task.getPkValue();
            }
        }
        return 0L;
    }

    /** The options of the evaluation page: one regular-indicator area whose score (evalscore) is required, scored 0..50. */
    private static OperateOption page(long taskId, BigDecimal soe, Long... merged) {
        // Field number evalscore with id 3_000_009_002 matches the permission entry below that
        // marks it required, so a null soe fails the required check.
        DynamicObject field = DynamicObject.of("epa_areafield");
        field.set("id", 3_000_009_002L);
        field.set("number", "evalscore");
        DynamicObject conf = DynamicObject.of("epa_areaconf");
        conf.set("areacustname", "KPI");
        conf.getDynamicObjectCollection("entryentity").addNew().set("areafield", field);
        DynamicObject ins = DynamicObject.of("epa_genareains");
        ins.set("areaconf", CONF);
        ins.set("areareg", AssessRuleConstants.NORM_INDCTR_AREA_PK);
        DynamicObject indicator = DynamicObject.of("epa_indicator");
        indicator.set("indctrname", "Sales");
        // Indicator score 50 sets the allowed range, so 51 is refused with a 0~50 message.
        indicator.set("indctrscore", new BigDecimal("50"));
        DynamicObject record = DynamicObject.of("epa_evalrecord");
        record.set("id", RECORD);
        DynamicObject row = record.getDynamicObjectCollection("entryentity").addNew();
        row.set("indicator", indicator);
        row.set("soe", soe);
        ContentFieldEntryEvaDto must = new ContentFieldEntryEvaDto();
        must.setAreaFieldId(3_000_009_002L);
        must.setFieldMustInputItem(true);
        ContentAreaEntryEvaDto perm = new ContentAreaEntryEvaDto();
        perm.getContentfieldentry().add(must);
        Map<String, Object> selected = new HashMap<>();
        // Cross evaluation is flagged only when merged ids are given; the list always starts with
        // the task being handled, e.g. page(7, s, 5L) gives [7, 5].
        selected.put("iscrossevaluate", merged.length > 0);
        List<Long> mergedTaskIds = new ArrayList<>(Collections.singletonList(taskId));
        mergedTaskIds.addAll(Arrays.asList(merged));
        selected.put("mergedTaskIds", mergedTaskIds);
        OperateOption option = OperateOption.create();
        option.setVariableValue("areaEntities", SerializationUtils.serializeToBase64(new HashMap<>(Collections.singletonMap(CONF, record))));
        option.setVariableValue("areaInstances", SerializationUtils.serializeToBase64(new ArrayList<>(Collections.singletonList(ins))));
        option.setVariableValue("areaEntryPermContent", SerializationUtils.serializeToBase64(new HashMap<>(Collections.singletonMap(CONF, perm))));
        option.setVariableValue("areaConfMap", SerializationUtils.serializeToBase64(new HashMap<>(Collections.singletonMap(CONF, conf))));
        option.setVariableValue("scorecalcway", "2");
        option.setVariableValue("flowrutask", String.valueOf(taskId));
        option.setVariableValue("selectedTask", SerializationUtils.serializeToBase64(selected));
        // This reason is what a rollback writes onto the reopened task.
        option.setVariableValue("reason", "more detail");
        return option;
    }

    private static String firstError(OperationResult result) {
        return result.getAllErrorInfo().get(0).getMessage();
    }

    @Test
    public void saveStoresTheAreaRecordUnlessTheTaskIsDone() {
        // evalsave stores 41 as soe; compareTo ignores any difference in scale.
        assertTrue(run("evalsave", page(this.openTask(), new BigDecimal("41")), this.obj).isSuccess());
        DynamicObject record = DataStore.get().load("epa_evalrecord", RECORD);
        assertEquals(0, new BigDecimal("41").compareTo(record.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("soe")));
    }

    @Test
    public void submitRunsTheFlowToTheEndThenTheObjectIsEvaluated() {
        long selfTask = this.openTask();
        // The first submit opens a task for MANAGER while the node status stays "50".
        assertTrue(run("evalsubmit", page(selfTask, new BigDecimal("45")), this.obj).isSuccess());
        long managerTask = this.openTask();
        assertEquals(MANAGER, load(managerTask).getLong("handler.id"));
        assertEquals("50", load(this.obj.getLong("id")).getString("nodestatus"));
        // The manager's submit names the earlier task as merged; afterwards the node is evaluated,
        // the process is at "30", no task is open, and a repeat submit is refused as already
        // submitted.
        assertTrue(run("evalsubmit", page(managerTask, new BigDecimal("45"), selfTask), this.obj).isSuccess());
        assertEquals(AssessNodeStatusEnum.EVALUATED.getStatus(), load(this.obj.getLong("id")).getString("nodestatus"));
        assertEquals("30", load(this.obj.getLong("evalflowins.id")).getString("procstatus"));
        assertEquals("the processed merged task is skipped", 0L, this.openTask());
        assertEquals("当前任务已提交。", firstError(run("evalsubmit", page(managerTask, new BigDecimal("45")), this.obj)));
    }

    @Test
    public void submitStopsAtTheFirstFailingCheck() {
        long task = this.openTask();
        // Checks stop at the first failure: a missing score gives exactly one error, the
        // required-field one, and 51 gives the range error; neither changes the task or stores the
        // record.
        OperationResult missing = run("evalsubmit", page(task, null), this.obj);
        assertEquals(1, missing.getAllErrorInfo().size());
        assertEquals("KPI存在必填项未填写。", firstError(missing));
        assertEquals("KPI的指标:Sales的评分范围：0~50。", firstError(run("evalsubmit", page(task, new BigDecimal("51")), this.obj)));
        assertEquals("10", load(task).getString("taskstatus"));
        assertNull(DataStore.get().load("epa_evalrecord", RECORD));
    }

    @Test
    public void rollbackReopensThePreviousNodeWithTheReason() {
        long selfTask = this.openTask();
        run("evalsubmit", page(selfTask, new BigDecimal("45")), this.obj);
        long managerTask = this.openTask();
        // Rollback marks the manager task "80" and reopens the earlier task with the option's
        // reason; a second rollback is refused as already returned.
        assertTrue(run("evalrollback", page(managerTask, new BigDecimal("45")), this.obj).isSuccess());
        assertEquals("80", load(managerTask).getString("taskstatus"));
        assertEquals("10", load(selfTask).getString("taskstatus"));
        assertEquals("more detail", load(selfTask).getString("reason"));
        assertEquals("当前任务已退回。", firstError(run("evalrollback", page(managerTask, null), this.obj)));
    }

    /**
     * Builds an option with the activity id plus name/value pairs; an odd count runs past the
     * array.
     */
    private static OperateOption result(String... nameValues) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("activityId", String.valueOf(ACTIVITY));
        for (int i = 0; i < nameValues.length; i += 2) {
            option.setVariableValue(nameValues[i], nameValues[i + 1]);
        }
        return option;
    }

    @Test
    public void endEvalStopsTheProcessAndCompletesObjectsOnTheLastNode() {
        // Object 2 was never started, so it is not on the evaluating list; object 3 sits at node 4
        // with no running process, so it cannot be ended and keeps node status "50".
        DynamicObject notStarted = evalObj(2, true, "20", 1L, "30", 1);
        DynamicObject notRunning = evalObj(3, true, "20", 4L, "50", 2);
        OperationResult result = run("endeval", result("score", "85", "level", "2"), this.obj, notStarted, notRunning);
        assertEquals("emp2（E2）：“绩效评估>评估中”列表找不到该数据，请检查后再执行。", firstError(result));
        assertEquals("emp3（E3）：评估流程未在运行，无法终止。", result.getAllErrorInfo().get(1).getMessage());
        assertEquals("50", load(notRunning.getLong("id")).getString("nodestatus"));
        DynamicObject done = load(this.obj.getLong("id"));
        // The ended object takes status "30" and the given 85 as fsop with source "sop"; its
        // process goes to "30", its task to "90", and one score record is written.
        assertEquals("30", done.getString("assessstaus"));
        assertEquals(0, new BigDecimal("85").compareTo(done.getBigDecimal("fsop")));
        assertEquals("sop", done.getString("fsopsource"));
        assertEquals("30", load(this.obj.getLong("evalflowins.id")).getString("procstatus"));
        assertEquals("90", load(this.openTaskOrExpired()).getString("taskstatus"));
        assertEquals(1, DataStore.get().query("epa_objscorerecord", null).length);
    }

    /**
     * Returns the first task of the process whatever its status, and throws if there is none.
     */
    private long openTaskOrExpired() {
        return (Long) query("epa_evalflowrutask", "flowruproc", this.obj.getLong("evalflowins.id"))[0].getPkValue();
    }

    @Test
    public void updateEvalResultChangesEvaluatedObjectsWithinTheFormRange() {
        // Object 2 is evaluated at node 4, object 3 completed, object 4 completed but with
        // ressyncstatus "20" set in memory only; obj is still being evaluated.
        DynamicObject evaluated = evalObj(2, true, "20", 4L, AssessNodeStatusEnum.EVALUATED.getStatus(), 2);
        DynamicObject completed = evalObj(3, true, "30", 0L, "", 0);
        DynamicObject archived = evalObj(4, true, "30", 0L, "", 0);
        archived.set("ressyncstatus", "20");
        // The JSON gives scores by object id: 91 with a level for object 2, 90 for obj, 88 for
        // object 3. obj is refused as no longer evaluation-completed, object 4 as archived, and
        // the other two take their scores, object 2 with sopsource "msoac".
        OperationResult result = run("updateevalresult", result("evalResultDataJson", "[{\"evalObjId\":3000001002,\"score\":91,\"level\":\"1\"},"
                + "{\"evalObjId\":3000001001,\"score\":90},{\"evalObjId\":3000001003,\"score\":88}]"), evaluated, this.obj, completed, archived);
        assertEquals("emp1（E1）：绩效流程进度已不在“绩效评估-已完成”。", firstError(result));
        assertEquals("emp4（E4）：绩效结果已归档，不支持修改。", result.getAllErrorInfo().get(1).getMessage());
        assertEquals(0, new BigDecimal("88").compareTo(load(completed.getLong("id")).getBigDecimal("fsop")));
        assertEquals(0, new BigDecimal("91").compareTo(load(evaluated.getLong("id")).getBigDecimal("fsop")));
        assertEquals("msoac", load(evaluated.getLong("id")).getString("sopsource"));
        // A score of 101 is outside the score system's 0~100 and is refused.
        assertEquals("emp2（E2）：“绩效评估得分”已超出评估表评分限制范围：0~100。", firstError(run("updateevalresult",
                result("evalResultDataJson", "[{\"evalObjId\":3000001002,\"score\":101}]"), evaluated)));
    }

    @Test
    public void inputEvalResultAddsObjectsForFilesNotYetInTheActivity() {
        DynamicObject activity = load(ACTIVITY);
        activity.set("activitystatus", "30");
        DataStore.get().save(activity);
        // Two files belong to the same employee, and obj is moved onto file 034, so input for 034
        // is refused as a duplicate while 033 gets a new object with status "30" and score 77.
        row("pmd_perffile", 3_000_000_033L, "employee", 3_000_000_021L);
        row("pmd_perffile", 3_000_000_034L, "employee", 3_000_000_021L);
        this.obj.set("perffile", 3_000_000_034L);
        DataStore.get().save(this.obj);
        // The operation runs on an empty epa_actevalobj row; file, group and score come from
        // evalObjectsJson.
        OperationResult refused = run("inputevalresult", result("evalObjectsJson",
                "[{\"perffileId\":3000000034,\"groupId\":7,\"score\":70}]"), DynamicObject.of("epa_actevalobj"));
        assertEquals("“emp1”（E1）已是评估对象，不允许重复添加。", firstError(refused));
        assertTrue(run("inputevalresult", result("evalObjectsJson", "[{\"perffileId\":3000000033,\"groupId\":7,\"score\":77}]"),
                DynamicObject.of("epa_actevalobj")).isSuccess());
        DynamicObject added = query("epa_actevalobj", "perffile", 3_000_000_033L)[0];
        assertEquals("30", added.getString("assessstaus"));
        assertEquals(0, new BigDecimal("77").compareTo(added.getBigDecimal("fsop")));
        // Two evaluation objects exist afterwards, obj and the new one, and exactly one assess
        // object.
        assertEquals(2, DataStore.get().query("epa_actevalobj", null).length);
        assertEquals(1, DataStore.get().query("epa_assessobject", null).length);
    }
}
