/*
 * Runs the save, submit and delete operations of the indicator-assignment entities through
 * OperationServiceHelper against the in-memory DataStore and checks their messages and the weights
 * and sums they write. Page state such as the object id, area id and score calculation way reaches
 * the operations only as OperateOption variables, which run() sets from name/value pairs. Most
 * tests seed one evaluation object OBJ whose single area entry points at the general area instance
 * GEN with two indicators; the store is cleared and the current user reset around each test so no
 * state carries over.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.opmc.epa.common.enums.activitymanage.EevalModeEnum;
import kd.opmc.epa.common.enums.assessrule.EvalModeEnum;

public class AssignIndicatorOpTest {
    /**
     * Fixed ids so option variables can name the object and area instance as strings.
     */
    private static final long OBJ = 3000000201L;
    private static final long GEN = 3000000301L;

    @Before
    public void clearStore() {
        DataStore.get().clear();
    }

    @After
    public void resetUser() {
        // A current user set by one test would otherwise stay set for the next.
        RequestContext.setCurrUserId(0L);
    }

    /** A row of the entity with the given field/value pairs; an entry is given as a DynamicObject[]. */
    private static DynamicObject row(String entity, Object... fields) {
        DynamicObject row = DynamicObject.of(entity);
        for (int i = 0; i < fields.length; i += 2) {
            // A DynamicObject[] value fills an entry collection: each element's values are copied
            // into a new entry row, so the elements serve only as value holders.
            if (fields[i + 1] instanceof DynamicObject[]) {
                for (DynamicObject entry : (DynamicObject[]) fields[i + 1]) {
                    row.getDynamicObjectCollection((String) fields[i]).addNew().values().putAll(entry.values());
                }
            } else {
                // Integers become BigDecimal, the type the weight and score fields are read with;
                // other values are set as given.
                row.set((String) fields[i], fields[i + 1] instanceof Integer ? new BigDecimal((Integer) fields[i + 1]) : fields[i + 1]);
            }
        }
        return row;
    }

    private static DynamicObject stored(String entity, Object... fields) {
        DynamicObject row = row(entity, fields);
        DataStore.get().save(row);
        return row;
    }

    /**
     * An editable, non-preset indicator entry; weight and score become BigDecimal through row().
     */
    private static DynamicObject ind(String name, int weight, int score) {
        return row("entryentity", "indctrname", name, "weight", weight, "indctrscore", score, "ispreinstall", false, "iseditable", "1");
    }

    /** An evaluation object in the given status with one general area of two indicators (weights 30 and 20). */
    private static void evalObj(String nodeStatus) {
        // Weights 30 + 20 give 50 and scores 30 + 40 give 70; later sums are measured from these.
        stored("epa_genareains", "id", GEN, "entryentity", new DynamicObject[] {ind("销售额", 30, 30), ind("回款率", 20, 40)});
        stored("epa_actevalobj", "id", OBJ, "assessnode", 1L, "nodestatus", nodeStatus,
                "areaentry", new DynamicObject[] {row("areaentry", "areains", GEN)});
    }

    private static OperationResult run(String entity, String opKey, DynamicObject[] rows, String... vars) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < vars.length; i += 2) {
            option.setVariableValue(vars[i], vars[i + 1]);
        }
        return OperationServiceHelper.executeOperate(opKey, entity, rows, option);
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    /**
     * Trailing zeros are stripped so a weight stored as 30.00 reads "30" and 33.330 reads "33.33".
     */
    private static List<Object> weights(long instanceId) {
        return DataStore.get().load("epa_genareains", instanceId).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getBigDecimal("weight").stripTrailingZeros().toPlainString()).collect(Collectors.toList());
    }

    @Test
    public void addSubAreaIndicatorSaveRefusesAnIntervalOutsideTheBonusRange() {
        // Interval 601 spans 0..10 and fits the row's 0..10 bonus range; interval 602 reaches down
        // to -5, below the row's minimum -3, so below is refused and only fits is stored.
        stored("epa_plusminusconf", "id", 3000000401L, "evalmode", "1");
        stored("hbss_scoreinterval", "id", 3000000601L, "maxvalue", 10, "minvalue", 0);
        stored("hbss_scoreinterval", "id", 3000000602L, "maxvalue", 10, "minvalue", -5);
        DynamicObject fits = row("epa_addsubareaind", "areaconfid", 3000000401L, "intervalscore", 3000000601L, "addscoremax", 10, "subscoremin", 0);
        DynamicObject below = row("epa_addsubareaind", "areaconfid", 3000000401L, "intervalscore", 3000000602L, "addscoremax", 10, "subscoremin", -3);
        OperationResult result = run("epa_addsubareaind", "save", new DynamicObject[] {fits, below});
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals("评分选项方案不符合指标评分范围，请重新选择。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals(1, DataStore.get().query("epa_addsubareaind", null).length);
    }

    @Test
    public void assignAddSubAreaIndicatorSaveChecksNamesUpToTheCurrentNodeAndNumbers() {
        evalObj("10");
        // Existing names: one added at node index 1, one at node index 4; with current node 1 only
        // the first counts, so laterName may reuse the second name while sameName is refused.
        stored("epa_addsubareains", "id", 3000000311L, "entryentity", new DynamicObject[] {
            row("entryentity", "indctrname", "安全事故", "addnodeindex", 1L), row("entryentity", "indctrname", "加班", "addnodeindex", 4L)});
        DynamicObject laterName = row("epa_addsubareaind_assign", "indctrname", "加班", "qualitytarget", "5", "parent", 3000000311L);
        DynamicObject sameName = row("epa_addsubareaind_assign", "indctrname", "安全事故");
        // Both "5a" and "1." count as non-numbers, each giving its own message, so three errors in
        // all.
        DynamicObject notNumber = row("epa_addsubareaind_assign", "indctrname", "迟到", "qualitytarget", "5a", "qualityres", "1.");
        OperationResult result = run("epa_addsubareaind_assign", "save", new DynamicObject[] {laterName, sameName, notNumber},
                "addSubAreaInd_objId", String.valueOf(OBJ), "addSubAreaInd_pId", "3000000311", "addSubAreaInd_currentNodeId", "1");
        assertEquals(3, result.getAllErrorInfo().size());
        assertEquals("与区域中已有指标“安全事故”重名，不支持“添加”或“编辑”。", result.getAllErrorInfo().get(0).getMessage());
        assertTrue(messages(result).contains("字段“目标值”：须输入数字。"));
        assertTrue(messages(result).contains("字段“实际完成值”：须输入数字。"));
        // The two existing entries plus laterName, the only row that passed, saved under its
        // parent instance.
        assertEquals(3, DataStore.get().load("epa_addsubareains", 3000000311L).getDynamicObjectCollection("entryentity").size());

        // The object is replaced by a row at nodestatus "20"; with the object id given, editing is
        // now refused.
        DataStore.get().save(row("epa_actevalobj", "id", OBJ, "nodestatus", "20"));
        result = run("epa_addsubareaind_assign", "save", new DynamicObject[] {laterName}, "addSubAreaInd_objId", String.valueOf(OBJ));
        assertEquals("[该制定对象已启动或完成了指标制定，不支持编辑指标。]", messages(result).toString());
    }

    @Test
    public void assignGenAreaIndicatorSaveRecomputesTheObjectsWeights() {
        evalObj("20");
        // The area already holds weight 50; ok brings it to 100 while over would make 101, so only
        // over is refused and the stored sums become 100 for weight and 70 for score, ok having no
        // score.
        DynamicObject ok = row("epa_genareaind_assign", "indctrname", "利润", "weight", 50, "parent", GEN);
        DynamicObject over = row("epa_genareaind_assign", "indctrname", "成本", "weight", 51, "parent", GEN);
        OperationResult result = run("epa_genareaind_assign", "save", new DynamicObject[] {ok, over},
                "genAreaInd_objId", String.valueOf(OBJ), "genAreaInd_pId", String.valueOf(GEN), "genAreaInd_scoreCalcWay", "1");
        assertEquals("[表单中所有指标“权重”之和已超过100%。]", messages(result).toString());
        assertEquals(0, new BigDecimal(100).compareTo(DataStore.get().load("epa_genareains", GEN).getBigDecimal("sumweight")));
        assertEquals(0, new BigDecimal(70).compareTo(DataStore.get().load("epa_genareains", GEN).getBigDecimal("sumscore")));

        // Calc way "3" averages: 100 over the three indicators is 33.33 each, and the last takes
        // the left 0.01 so the sum stays 100.
        result = run("epa_genareaind_assign", "save", new DynamicObject[] {ok}, "genAreaInd_objId", String.valueOf(OBJ), "genAreaInd_scoreCalcWay", "3");
        assertTrue(result.isSuccess());
        assertEquals("[33.33, 33.33, 33.34]", weights(GEN).toString());
    }

    @Test
    public void assignGenAreaIndicatorSaveChecksStatusScoresAndBounds() {
        evalObj("10");
        DynamicObject ind = row("epa_genareaind_assign", "indctrname", "利润", "indctrscore", 20, "minevalscore", -5, "maxevalscore", 120);
        // Unlike the other checks, this one refuses an object that is NOT in target formulating.
        OperationResult result = run("epa_genareaind_assign", "save", new DynamicObject[] {ind}, "genAreaInd_objId", String.valueOf(OBJ),
                "genAreaInd_isAddNew", "true");
        assertEquals("[该制定对象已启动或完成了指标制定，不支持添加指标。]", messages(result).toString());

        // The adjustment maximum 120 is over the score system's base maximum 100 under calc way
        // "2" with adjustment type "20".
        stored("pbs_scoresystem", "id", 3000000701L, "maxscore", 100, "minscore", 0);
        result = run("epa_genareaind_assign", "save", new DynamicObject[] {ind}, "genAreaInd_scoreCalcWay", "2",
                "genAreaInd_adjusTtype", "20", "genAreaInd_scoreSystemId", "3000000701");
        assertEquals("[“调整分上限”应小于或等于评分分制“基准最高分”。]", messages(result).toString());
        // Existing scores 30 + 40 = 70; adding 31 gives 101, over the area score 100.
        result = run("epa_genareaind_assign", "save", new DynamicObject[] {row("epa_genareaind_assign", "indctrname", "利润", "indctrscore", 31)},
                "genAreaInd_scoreCalcWay", "2", "genAreaInd_pId", String.valueOf(GEN), "genAreaInd_areaScore", "100");
        assertEquals("[区域中指标“分值”之和已超过区域“分值”，请重新设置。]", messages(result).toString());
        // An INPUT-mode indicator in an area configured for OPTION mode is refused as missing
        // required fields.
        result = run("epa_genareaind_assign", "save", new DynamicObject[] {row("epa_genareaind_assign", "indctrname", "利润", "evalmode",
                EevalModeEnum.INPUT.getCode())}, "genAreaInd_confEvalMode", EvalModeEnum.OPTION.getValue());
        assertEquals("[请填写必填项。]", messages(result).toString());
    }

    @Test
    public void attachAreaIndicatorSaveIsRefusedOnEveryRowWhileFormulating() {
        evalObj("20");
        DynamicObject[] rows = {row("epa_attachareaind_assign", "keyactname", "A"), row("epa_attachareaind_assign", "keyactname", "B")};
        // Without a task id each row of an object at nodestatus "20" is refused on its own, giving
        // two errors; with attachAreaInd_saveTaskId both are stored.
        OperationResult result = run("epa_attachareaind_assign", "save", rows, "attachAreaInd_saveObjId", String.valueOf(OBJ));
        assertEquals(2, result.getAllErrorInfo().size());
        assertTrue(run("epa_attachareaind_assign", "save", rows, "attachAreaInd_saveObjId", String.valueOf(OBJ),
                "attachAreaInd_saveTaskId", "1").isSuccess());
        assertEquals(2, DataStore.get().query("epa_attachareaind_assign", null).length);
    }

    @Test
    public void deleteIndicatorRemovesTheSelectedRowsAndRecomputes() {
        evalObj("10");
        DynamicObject instance = DataStore.get().load("epa_genareains", GEN);
        // A third indicator of weight 50 is added so row indexes 0..2 exist.
        instance.getDynamicObjectCollection("entryentity").addNew().values().putAll(ind("客户数", 50, 30).values());
        DataStore.get().save(instance);
        // With onlyValidate the run reports failure and removes nothing, so all three rows remain.
        assertFalse(run("epa_genareains", "deleteindicator", new DynamicObject[] {instance}, "delInd_selectRows", "0,2",
                "delInd_parentObjId", String.valueOf(OBJ), "onlyValidate", "true").isSuccess());
        assertEquals(3, DataStore.get().load("epa_genareains", GEN).getDynamicObjectCollection("entryentity").size());

        // Rows 2 and 0 are deleted; "x" is not a number and 9 is past the last row, and neither
        // stops the operation. The remaining row weighs 20, which becomes the new sumweight.
        OperationResult result = run("epa_genareains", "deleteindicator", new DynamicObject[] {instance}, "delInd_selectRows", "2,x,0,9",
                "delInd_parentObjId", String.valueOf(OBJ));
        assertTrue(result.isSuccess());
        DynamicObject saved = DataStore.get().load("epa_genareains", GEN);
        assertEquals("回款率", saved.getDynamicObjectCollection("entryentity").get(0).getString("indctrname"));
        assertEquals(1, saved.getDynamicObjectCollection("entryentity").size());
        assertEquals(0, new BigDecimal(20).compareTo(saved.getBigDecimal("sumweight")));
    }

    @Test
    public void deleteIndicatorRefusesPresetAndOnATaskPageLockedRows() {
        stored("epa_genareains", "id", GEN, "entryentity", new DynamicObject[] {ind("A", 50, 0),
            row("entryentity", "indctrname", "B", "ispreinstall", true), row("entryentity", "indctrname", "C", "iseditable", "0")});
        DynamicObject instance = DataStore.get().load("epa_genareains", GEN);
        // Row 1 is preset and refused whatever the page.
        assertEquals("[分组预设的指标不支持删除。]", messages(run("epa_genareains", "deleteindicator",
                new DynamicObject[] {instance}, "delInd_selectRows", "1")).toString());
        // With a task id, locked row C (iseditable "0") is refused; A at index 0 adds no message.
        assertEquals("[指标“C”已设置为不支持修改，删除失败。]", messages(run("epa_genareains", "deleteindicator",
                new DynamicObject[] {instance}, "delInd_selectRows", "2,0", "delInd_taskId", "9")).toString());
        // Without a task id the same locked row is deleted.
        assertTrue(run("epa_genareains", "deleteindicator", new DynamicObject[] {instance}, "delInd_selectRows", "2").isSuccess());
    }

    @Test
    public void evaluationObjectSubmitMovesObjectsToTargetFormulatedAndClosesTheRecord() {
        evalObj("10");
        stored("epa_genareains", "id", 3000000302L, "entryentity", new DynamicObject[] {ind("X", 100, 0)});
        // A second object with empty nodestatus and its own area of one indicator; both objects
        // are submitted together.
        stored("epa_actevalobj", "id", 3000000202L, "nodestatus", "", "areaentry", new DynamicObject[] {row("areaentry", "areains", 3000000302L)});
        // An open record of OBJ at its current node; submit closes it rather than adding a second
        // one for OBJ.
        stored("epa_actobjrecord", "actevalobj", OBJ, "assessnode", 1L, "nodestatus", "10", "nodeindex", 1L);
        RequestContext.setCurrUserId(3000000001L);
        DynamicObject[] objs = DataStore.get().query("epa_actevalobj", null);
        // Both objects move to "30" at node 1 with the current user as modifier, including the one
        // that had no node.
        assertTrue(run("epa_actevalobj", "submit", objs).isSuccess());
        for (DynamicObject obj : DataStore.get().query("epa_actevalobj", null)) {
            assertEquals("30", obj.getString("nodestatus"));
            assertEquals(1L, obj.getLong("assessnode.id"));
            assertEquals(3000000001L, obj.getLong("modifier"));
        }
        DynamicObject[] records = DataStore.get().query("epa_actobjrecord", null);
        assertEquals(2, records.length);
        assertEquals("30", records[0].getString("nodestatus"));
        // The closing record's end time matches the modify time submit set on the submitted
        // object.
        assertEquals(objs[0].getDate("modifytime"), records[0].getDate("endtime"));
        assertEquals(3000000202L, records[1].getLong("actevalobj"));

        // Objects already at "30" are refused, one error each.
        assertEquals(2, run("epa_actevalobj", "submit", DataStore.get().query("epa_actevalobj", null)).getAllErrorInfo().size());
    }

    @Test
    public void evaluationObjectSubmitRefusesAGeneralAreaWithoutIndicators() {
        stored("epa_genareains", "id", GEN);
        stored("epa_actevalobj", "id", OBJ, "assessnode", 1L, "nodestatus", "10", "areaentry", new DynamicObject[] {row("areaentry", "areains", GEN)});
        OperationResult result = run("epa_actevalobj", "submit", DataStore.get().query("epa_actevalobj", null));
        // The area instance has no entries, so submit is refused; the area name is empty and the
        // status stays "10".
        assertEquals("[区域“”未设置指标，不支持提交。]", messages(result).toString());
        assertEquals("10", DataStore.get().load("epa_actevalobj", OBJ).getString("nodestatus"));
    }

    @Test
    public void genAreaIndReqSaveChecksTypeAreaScoreAndSystemMaximum() {
        evalObj("10");
        stored("epa_indicatortype", "id", 3000000901L);
        // Each row's score plus the other indicators' sum 40 is compared with the area score and
        // the system maximum: ok gives 60, within 100 and 80; over gives 101, past the area score;
        // noType lacks a type.
        DynamicObject ok = row("epa_genareaindreq", "indicatortype", 3000000901L, "instanceid", GEN, "score", 20);
        DynamicObject noType = row("epa_genareaindreq", "instanceid", GEN, "score", 10);
        DynamicObject over = row("epa_genareaindreq", "indicatortype", 3000000901L, "instanceid", GEN, "score", 61);
        OperationResult result = run("epa_genareaindreq", "save", new DynamicObject[] {ok, noType, over},
                "genAreaIndReq_areaScore", "100", "genAreaIndReq_maxScoreOfSystem", "80", "genAreaIndReq_otherIndSum", "40");
        assertEquals("[请选择“指标类型”。, 设置的指标类型分值不能超过区域分值]", messages(result).toString());
        // With the system maximum lowered to 50, ok's 60 now exceeds it, so only the first run's
        // ok is stored.
        result = run("epa_genareaindreq", "save", new DynamicObject[] {ok}, "genAreaIndReq_areaScore", "100", "genAreaIndReq_maxScoreOfSystem", "50",
                "genAreaIndReq_otherIndSum", "40");
        assertEquals("[设置的指标类型分值不能超过分制最高基准分50]", messages(result).toString());
        assertEquals(1, DataStore.get().query("epa_genareaindreq", null).length);
    }

    @Test
    public void genAreaIndicatorSaveChecksTheIntervalByCalcWay() {
        stored("epa_normalconf", "id", 3000000403L, "evalmode", "1");
        stored("hbss_scoreinterval", "id", 3000000601L, "maxvalue", 10, "minvalue", 0);
        stored("hbss_scoreinterval", "id", 3000000602L, "maxvalue", 20, "minvalue", -5);
        stored("pbs_scoresystem", "id", 3000000701L, "maxscore", 100, "minscore", 0);
        DynamicObject fits = row("epa_genareaind", "areaconfid", 3000000403L, "evalmode", "10", "intervalscore", 3000000601L, "indctrscore", 10);
        DynamicObject wide = row("epa_genareaind", "areaconfid", 3000000403L, "evalmode", "10", "intervalscore", 3000000602L, "indctrscore", 20);
        // Under calc way "2" wide's interval -5..20 is refused and fits' 0..10 passes; the error
        // carries wide's primary key.
        OperationResult result = run("epa_genareaind", "save", new DynamicObject[] {fits, wide}, "scoreCalWay", "2");
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals(wide.getPkValue(), result.getAllErrorInfo().get(0).getPkValue());
        // Under calc way "1" wide is checked against the score system 0..100 and refused; under
        // "0" no interval check refuses it.
        assertFalse(run("epa_genareaind", "save", new DynamicObject[] {wide}, "scoreCalWay", "1", "scoreSystemId", "3000000701").isSuccess());
        assertTrue(run("epa_genareaind", "save", new DynamicObject[] {wide}, "scoreCalWay", "0").isSuccess());
    }

    @Test
    public void genAreaInstanceSaveSpreadsTheWeightsOnlyInAverageMode() {
        evalObj("10");
        DynamicObject instance = DataStore.get().load("epa_genareains", GEN);
        // A third indicator of weight 0 is appended in memory only; the same instance is saved
        // twice.
        instance.getDynamicObjectCollection("entryentity").addNew().values().putAll(ind("客户数", 0, 0).values());
        assertTrue(run("epa_genareains", "save", new DynamicObject[] {instance}, "genAreaInstance_saveScoreCalcWay", "1",
                "genAreaInstance_saveObjId", String.valueOf(OBJ)).isSuccess());
        // Calc way "1" keeps the entered weights; "3" replaces them with the averaged 33.33,
        // 33.33, 33.34.
        assertEquals("[30, 20, 0]", weights(GEN).toString());
        run("epa_genareains", "save", new DynamicObject[] {instance}, "genAreaInstance_saveScoreCalcWay", "3", "genAreaInstance_saveObjId", String.valueOf(OBJ));
        assertEquals("[33.33, 33.33, 33.34]", weights(GEN).toString());
    }

    @Test
    public void indicatorSubmitChecksTheObjectWithoutTaskAndTheHandlerWithTask() {
        evalObj("20");
        stored("epa_formulateflowrutask", "id", 3000000951L, "handler", 3000000001L);
        DynamicObject[] objs = DataStore.get().query("epa_actevalobj", null);
        // Without a task id the object is checked, and its nodestatus "20" is refused.
        assertEquals("[该制定对象已启动或完成了指标制定，不支持提交指标。]", messages(run("epa_actevalobj", "submitindicator", objs)).toString());
        RequestContext.setCurrUserId(3000000001L);
        // With a task id the object status does not decide; the current user must be the task's
        // handler, and an unknown task id is refused.
        assertTrue(run("epa_actevalobj", "submitindicator", objs, "taskId", "3000000951").isSuccess());
        RequestContext.setCurrUserId(3000000002L);
        assertEquals("[您不是该指标制定任务的处理人，不支持提交。]", messages(run("epa_actevalobj", "submitindicator", objs, "taskId", "3000000951")).toString());
        assertEquals("[指标制定任务不存在。]", messages(run("epa_actevalobj", "submitindicator", objs, "taskId", "7")).toString());
    }

    @Test
    public void submitValidAreaMustEnterWarnsNumberedAboutBlankRequiredFields() {
        // A has a blank remark, B is not editable and so skipped, C has an empty user object as
        // target, and D's target is zero.
        DynamicObject first = row("epa_genareains_assign", "entryentity", new DynamicObject[] {
            row("entryentity", "indctrname", "A", "iseditable", "1", "remark", " "),
            row("entryentity", "indctrname", "B", "iseditable", "0"),
            row("entryentity", "indctrname", "C", "iseditable", "1", "remark", "ok", "target", DynamicObject.of("bos_user"))});
        DynamicObject second = row("epa_genareains_assign", "entryentity", new DynamicObject[] {
            row("entryentity", "indctrname", "D", "iseditable", "1", "remark", "ok", "target", BigDecimal.ZERO)});
        DataStore.get().save(first);
        DataStore.get().save(second);
        OperationResult result = run("epa_genareains_assign", "submit", new DynamicObject[] {first, second},
                "submitValid_mustInputFields", "[\"remark\",\"target\"]", "submitValid_areaCustName", "业绩区域");
        assertTrue(result.isSuccess());
        // Blank text and an empty object count as missing, zero does not; the messages are
        // numbered across both rows, the operation still succeeds, and the result message carries
        // the area name.
        assertEquals("[1.指标“A”存在必填项未填写。, 2.指标“C”存在必填项未填写。]", messages(result).toString());
        assertEquals("业绩区域", result.getMessage());
        // Given node type 1030 the same blank remark yields no message; with no variables at all
        // the result message is null.
        assertTrue(run("epa_genareains_assign", "submit", new DynamicObject[] {first}, "submitValid_mustInputFields", "[\"remark\"]",
                "submitValid_nodeTypeId", "1030").getAllErrorInfo().isEmpty());
        assertNull(run("epa_genareains_assign", "submit", new DynamicObject[] {first}).getMessage());
    }
}
