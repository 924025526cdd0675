/*
 * Checks the task side of calibration on one group that runs a two-node flow. Entry rows are
 * imported into and exported from an unsaved task form, and submit and rollback run against the
 * group. setUp saves a level scale, a score-to-level rule and two performance files with their
 * group objects. It starts the group and points the form at the first open task. params() carries
 * that task and group key into imports, exports and operations alike. Switching the form's task to
 * the next one moves later calls to the second node.
 */
package kd.opmc.epa.opplugin.web.calibration.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hrmp.hies.multientry.core.EntryExportService;
import kd.hrmp.hies.multientry.core.EntryForm;
import kd.hrmp.hies.multientry.core.EntryImportService;

public class CalibTaskTest {
    private DynamicObject group;
    /**
     * The task form is never saved; it holds the group, the activity, the current task and one
     * entry per file.
     */
    private DynamicObject form;

    /**
     * Builds a row from name/value pairs and saves it at once.
     */
    private static DynamicObject row(String entity, Object... fields) {
        DynamicObject row = DynamicObject.of(entity);
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        DataStore.get().save(row);
        return row;
    }

    /**
     * Adds an entry row to the parent's collection without saving; setUp saves the flow, levels
     * and rule only after their entries are filled.
     */
    private static DynamicObject entry(DynamicObject parent, String entry, Object... fields) {
        DynamicObject row = parent.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        return row;
    }

    /** A group calibrating by score on a two-node flow, with two objects, and its first task's form. */
    @Before
    public void setUp() {
        DataStore.get().clear();
        Object user = row("bos_user", "name", "Ann").getPkValue();
        DynamicObject flow = DynamicObject.of("pbs_workflow");
        for (int seq = 1; seq <= 2; seq++) {
            // The inner call adds a node with its seq and the outer call adds a role under it,
            // naming the user as handler.
            entry(entry(flow, "nodeentry", "seq", seq), "roleentry", "handlertype", "2", "handler", user);
        }
        DataStore.get().save(flow);
        DynamicObject levels = DynamicObject.of("pbs_perflevel");
        // Levels are stored by seq ("1" for A, "2" for B), while imports and exports use the level
        // names.
        entry(levels, "entryentity", "levelname", "A", "seq", "1");
        entry(levels, "entryentity", "levelname", "B", "seq", "2");
        DataStore.get().save(levels);
        DynamicObject rule = DynamicObject.of("pbs_nordisrule");
        rule.set("isendeflevelrule", true);
        // The rule maps a score of 90 or more to A and a score of up to 89.99 to B; imports use it
        // when a row gives a score but no level.
        entry(rule, "entryentity", "levelname", "A", "minscore", new BigDecimal("90"));
        entry(rule, "entryentity", "levelname", "B", "maxscore", new BigDecimal("89.99"));
        DataStore.get().save(rule);
        DynamicObject activity = row("epa_calibactivity", "datastatus", "10");
        this.group = row("epa_calibgroup", "number", "CG1", "workflow", flow.getPkValue(), "calibactivity", activity.getPkValue(), "datastatus", "10",
                "calibway", "1", "perflevel", levels.getPkValue(), "nordisrule", rule.getPkValue());
        this.form = DynamicObject.of("epa_calibtask");
        this.form.set("calibgroup", this.group);
        this.form.set("calibactivity", activity);
        for (String number : new String[]{"PF1", "PF2"}) {
            Object employee = row("hrpi_employee", "name", "E" + number).getPkValue();
            DynamicObject file = row("pmd_perffilev", "number", number, "employee", employee);
            DynamicObject groupObj = row("epa_calibgroupobj", "calibgroup", this.group.getPkValue(), "perffilev", file.getPkValue(), "description", "D" + number,
                    "actevalobj", row("epa_actevalobj").getPkValue());
            // Each entry starts with no calibrated level, a score of 0, an original score of 10
            // and original level "2".
            entry(this.form, "entryentity", "perffilenumber", number, "perffilev", file, "calibgroupobj", groupObj,
                    "csop", BigDecimal.ZERO, "clop", "", "ocsop", BigDecimal.TEN, "oclop", "2", "remark", "");
        }
        // beginprocess must succeed so that the first node's task exists for the form to point at.
        assertTrue(OperationServiceHelper.executeOperate("beginprocess", "epa_calibgroup", new DynamicObject[]{this.group}, OperateOption.create()).isSuccess());
        this.form.set("rutask", DataStore.get().query("epa_calibflowrutask", null)[0]);
    }

    private Map<String, Object> params() {
        Map<String, Object> params = new HashMap<>();
        params.put("taskId", String.valueOf(this.form.getLong("rutask.id")));
        params.put("pkId", String.valueOf(this.group.getPkValue()));
        return params;
    }

    private OperationResult runTask(String opKey, String reason) {
        OperateOption option = OperateOption.create();
        // The cast holds because params() stores only strings.
        params().forEach((key, value) -> option.setVariableValue(key, (String) value));
        if (reason != null) {
            option.setVariableValue("reason", reason);
        }
        return OperationServiceHelper.executeOperate(opKey, "epa_calibgroup", new DynamicObject[]{this.group}, option);
    }

    private ImportLog importRows(String json) {
        // Parses the JSON array into row objects and imports them against the form and the shared
        // params.
        return EntryImportService.importRows("epa_calibtask", new EntryForm(this.form, params()), JSON.parseArray(json, JSONObject.class));
    }

    @Test
    public void importSavesLevelSeqsAndScoresAndLevelsOfScoresAsRecords() {
        // PF1 gives level A and 95. PF2 gives only 80, so its level comes from the rule: 80 ≤
        // 89.99 gives B, stored as "2".
        ImportLog log = importRows("[{\"perffilenumber\":\"PF1\",\"clop\":\"A\",\"csop\":95,\"remark\":\"r\"},{\"perffilenumber\":\"PF2\",\"csop\":80}]");
        assertTrue(log.getRowErrors().isEmpty());
        DynamicObject[] records = DataStore.get().query("epa_calibrecord", null);
        assertEquals(2, records.length);
        Map<String, String> levelOfFile = new HashMap<>();
        for (DynamicObject record : records) {
            levelOfFile.put(record.getString("perffilev.number"), record.getString("clop"));
            assertEquals(this.form.getLong("rutask.id"), record.getLong("rutask.id"));
            // Each record refers to the current task and to the same evaluated object as its group
            // object.
            assertEquals(record.getLong("calibgroupobj.actevalobj.id"), record.getLong("actevalobj.id"));
        }
        assertEquals("1", levelOfFile.get("PF1"));
        assertEquals("2", levelOfFile.get("PF2"));
        DynamicObject groupObj = DataStore.get().query("epa_calibgroupobj", null)[0];
        // The first group object, PF1's, takes the imported score of 95.
        assertEquals(0, new BigDecimal("95").compareTo(groupObj.getBigDecimal("csop")));
    }

    @Test
    public void importRejectsAllRowsWhenALevelIsOutsideTheScaleOrAFileIsUnknown() {
        // The sheet's row errors are keyed by row number from 1. Level E is not in the scale and
        // file PF9 does not exist, so nothing is saved, not even row 3, which is marked valid.
        ImportLog log = importRows("[{\"perffilenumber\":\"PF1\",\"clop\":\"E\",\"csop\":95},{\"perffilenumber\":\"PF9\",\"clop\":\"A\"},"
                + "{\"perffilenumber\":\"PF2\",\"clop\":\"B\"}]");
        Map<Integer, ImportRowErrorLog> rows = log.getRowErrors().get(EntryImportService.SHEET);
        assertEquals("[第F列“*本次校准等级”字段维护的“E”下拉值填写错误，请检查数据。]", rows.get(1).getMessages().toString());
        assertEquals("[第B列“*档案编号”字段维护的“PF9”未在系统中匹配到，请检查数据。]", rows.get(2).getMessages().toString());
        assertEquals("[数据校验正确]", rows.get(3).getMessages().toString());
        assertEquals(0, DataStore.get().query("epa_calibrecord", null).length);
    }

    @Test
    public void exportPutsNamesFirstAndWritesLevelTexts() {
        this.form.getDynamicObjectCollection("entryentity").get(0).set("clop", "1");
        EntryExportService.Sheet sheet = EntryExportService.export("epa_calibtask", new EntryForm(this.form, params()));
        // File number, name and employee number come first; the employee number is empty because
        // the employee rows have none.
        assertEquals(Arrays.asList("perffilenumber", "姓名", "工号"), sheet.header.subList(0, 3));
        int clop = sheet.header.indexOf("clop");
        int original = sheet.header.indexOf("原始等级");
        assertEquals(Arrays.asList("PF1", "EPF1", ""), sheet.rows.get(0).subList(0, 3));
        // Level seqs are exported as names: clop "1" becomes A and the original level "2" becomes
        // B. The calibration description comes from the group object.
        assertEquals("A", sheet.rows.get(0).get(clop));
        assertEquals("B", sheet.rows.get(0).get(original));
        assertEquals("DPF1", sheet.rows.get(0).get(sheet.header.indexOf("校准说明")));
        // With no level scale on the group, the original level is exported as an empty string.
        this.group.set("perflevel", null);
        assertEquals("", EntryExportService.export("epa_calibtask", new EntryForm(this.form, params())).rows.get(0).get(original));
    }

    @Test
    public void submitOpensTheNextNodeAndTheLastSubmitEndsTheGroup() {
        importRows("[{\"perffilenumber\":\"PF1\",\"clop\":\"A\",\"csop\":93}]");
        // Submitting the first node's task after an import opens a task at node index 2.
        assertTrue(runTask("calibsubmit", null).isSuccess());
        DynamicObject next = DataStore.get().query("epa_calibflowrutask", null)[1];
        assertEquals(2, next.getInt("nodeindex"));
        // Submitting the same first-node task again is refused.
        assertFalse(runTask("calibsubmit", null).isSuccess());
        this.form.set("rutask", next);
        // Submitting at the last node ends the group and its process at "30" and copies the
        // calibrated 93 and level "1" to the evaluated object.
        assertTrue(runTask("calibsubmit", null).isSuccess());
        DynamicObject stored = DataStore.get().load("epa_calibgroup", this.group.getPkValue());
        assertEquals("30", stored.getString("datastatus"));
        assertEquals("30", stored.getString("ruproc.procstatus"));
        DynamicObject evalObj = DataStore.get().query("epa_calibgroupobj", null)[0].getDynamicObject("actevalobj");
        assertEquals(0, new BigDecimal("93").compareTo(evalObj.getBigDecimal("csop")));
        assertEquals("1", evalObj.getString("clop"));
    }

    @Test
    public void rollbackReturnsTheTaskToTheLastNodeAndDropsItsRecords() {
        Object first = this.form.getLong("rutask.id");
        // Rolling back from the first node is refused, with the reason given in the result's
        // message.
        assertEquals("第一个环节的校准任务不能退回。", runTask("calibrollback", null).getMessage());
        importRows("[{\"perffilenumber\":\"PF1\",\"clop\":\"B\",\"csop\":85}]");
        runTask("calibsubmit", null);
        DynamicObject second = DataStore.get().query("epa_calibflowrutask", null)[1];
        this.form.set("rutask", second);
        importRows("[{\"perffilenumber\":\"PF1\",\"clop\":\"A\",\"csop\":95}]");
        // The reason is passed as locale-keyed JSON, and the reopened task stores its zh_CN text.
        assertTrue(runTask("calibrollback", "{\"zh_CN\":\"重来\"}").isSuccess());
        // The second-node task is closed at "80" and the first-node task is reopened at "10".
        assertEquals("80", DataStore.get().load("epa_calibflowrutask", second.getPkValue()).getString("taskstatus"));
        DynamicObject reopened = DataStore.get().load("epa_calibflowrutask", first);
        assertEquals("10", reopened.getString("taskstatus"));
        assertEquals("重来", reopened.getString("reason"));
        // Two records remain, and the group object goes back to the first node's 85 and level "2",
        // not the second node's 95 and A.
        assertEquals(2, DataStore.get().query("epa_calibrecord", null).length);
        DynamicObject groupObj = DataStore.get().query("epa_calibgroupobj", null)[0];
        assertEquals(0, new BigDecimal("85").compareTo(groupObj.getBigDecimal("csop")));
        assertEquals("2", groupObj.getString("clop"));
    }
}
