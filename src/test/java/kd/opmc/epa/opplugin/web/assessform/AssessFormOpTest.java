/*
 * Checks the save and next operations of assessment forms and the save of normal area
 * configurations, against one shared DataStore reset before each test. Small builders make score
 * systems, area configurations and unsaved forms whose area entries point at the fixed normal area
 * row. The run helper turns a result into its list of messages after checking that success matches
 * an empty list. The tests cover field cleanup and score-system alignment on save, and score-sum
 * and weight checks with their worked totals. They also cover the checks next makes without
 * storing, and the limits a configuration save reads from option variables.
 */
package kd.opmc.epa.opplugin.web.assessform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class AssessFormOpTest {
    /**
     * Keys of the two score systems made in setUp, with maximum scores 100 and 5.
     */
    private long score100;
    private long score5;

    @Before
    public void setUp() {
        DataStore.get().clear();
        // The registry rows get fixed ids 2 and 3 because form() and the plus-minus entry refer to
        // those literal ids.
        DynamicObject normal = row("epa_areareg", "id", 2L, "number", "epa_normindctrarea");
        DynamicObject plusMinus = row("epa_areareg", "id", 3L, "number", "epa_plusminusarea");
        score100 = save(row("epa_scoresystem", "maxscore", new BigDecimal("100")));
        score5 = save(row("epa_scoresystem", "maxscore", new BigDecimal("5")));
        save(normal);
        save(plusMinus);
    }

    /**
     * Fields come as name/value pairs; an odd count throws ArrayIndexOutOfBoundsException and a
     * non-String name throws ClassCastException. This builder does not save the row.
     */
    private static DynamicObject row(String entity, Object... fields) {
        DynamicObject row = DynamicObject.of(entity);
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        return row;
    }

    /**
     * Returns the key that the save has set, cast to Long.
     */
    private static long save(DynamicObject row) {
        DataStore.get().save(row);
        return (Long) row.getPkValue();
    }

    /**
     * Saves a normal area configuration named A; score and weight are decimal strings, so "40"
     * becomes 40.
     */
    private long conf(long scoreSystem, String evalMode, String score, String weight) {
        return save(row("epa_normalconf", "areacustname", "A", "scoresystem", scoreSystem, "evalmode", evalMode,
                "areascore", new BigDecimal(score), "weight", new BigDecimal(weight)));
    }

    /**
     * Builds an unsaved form with all four score and weight controls on and two decimals of
     * accuracy; each given configuration becomes an area entry on area registry 2.
     */
    private static DynamicObject form(String way, long scoreSystem, String consistent, long... normalConfs) {
        DynamicObject form = row("epa_assessform", "scorecalcway", way, "scoresystem", scoreSystem, "consistentwitharea", consistent,
                "areascorectrl", "1", "indscorectrl", "1", "areaweightctrl", "1", "indweightctrl", "1", "numaccuracy", "2");
        for (long conf : normalConfs) {
            DynamicObject entry = form.getDynamicObjectCollection("areaconfentry").addNew();
            entry.set("areareg", 2L);
            entry.set("areaconf", conf);
        }
        return form;
    }

    private static List<String> run(String opKey, String entity, OperateOption option, DynamicObject... rows) {
        OperationResult result = OperationServiceHelper.executeOperate(opKey, entity, rows, option);
        // Success must agree with an empty error list, so every run checks this before its
        // messages are read.
        assertEquals(result.getAllErrorInfo().isEmpty(), result.isSuccess());
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    public void saveClearsHiddenFieldsAlignsNormalConfsAndResetsPlusMinusConf() {
        // own and other start on different score systems, 100 and 5, so the save can be seen
        // aligning them.
        long own = conf(score100, "2", "40", "0");
        long other = conf(score5, "2", "60", "0");
        long pm = save(row("epa_plusminusconf", "evalmode", "1", "evaloption", 9L));
        DynamicObject form = form("2", score5, "1", own, other);
        DynamicObject pmEntry = form.getDynamicObjectCollection("areaconfentry").addNew();
        pmEntry.set("areareg", 3L);
        pmEntry.set("areaconf", pm);
        save(form);
        // The form is stored on score system 5 and then switched to 100 only in memory, so the
        // save sees a changed score system.
        form.set("scoresystem", score100);
        DynamicObject noPm = form("2", score5, "0");
        save(noPm);
        noPm.set("scoresystem", score100);
        // noPm has no area entries and saves without error next to a form that has a plus-minus
        // entry.
        assertTrue(run("save", "epa_assessform", OperateOption.create(), noPm, form).isEmpty());
        DynamicObject stored = DataStore.get().load("epa_assessform", form.getPkValue());
        // With calculation way "2" the area weight control is cleared on save, while the area
        // score control stays "1".
        assertNull(stored.get("areaweightctrl"));
        assertEquals("1", stored.getString("areascorectrl"));
        assertEquals(score100, stored.getLong("scoresystem.id"));
        // The form is marked consistent ("1"), so its normal configuration on score system 5 is
        // moved to the form's new system, 100.
        assertEquals(score100, DataStore.get().load("epa_normalconf", other).getLong("scoresystem.id"));
        DynamicObject pmConf = DataStore.get().load("epa_plusminusconf", pm);
        // The plus-minus configuration is reset: eval mode becomes "2" and the eval option is
        // cleared.
        assertEquals("2", pmConf.getString("evalmode"));
        assertNull(pmConf.get("evaloption"));
    }

    @Test
    public void saveChecksAreaScoresAndWeights() {
        // In way "2" the area scores must add up to the maximum: 40 + 60 = 100 passes, while 30 +
        // 50 = 80 fails with the first message.
        DynamicObject sumOk = form("2", score100, "0", conf(score100, "2", "40", "0"), conf(score100, "2", "60", "0"));
        DynamicObject sumShort = form("2", score100, "0", conf(score100, "2", "30", "0"), conf(score100, "2", "50", "0"));
        // Eval mode "1" with no eval option gives the error that names area A.
        DynamicObject optionNoEval = form("2", score100, "0", conf(score100, "1", "100", "0"));
        // In way "1" the weights must add up to exactly 100, so 70 + 40 = 110 fails.
        DynamicObject weightOver = form("1", score100, "0", conf(score100, "2", "0", "70"), conf(score100, "2", "0", "40"));
        DynamicObject ratioOk = form("1", score100, "0", conf(score100, "2", "0", "110"));
        // evasumlimit "3" makes limitmaxratio the upper bound, so a weight of 110 lies within 100
        // to 120 and passes. The 130 in the next form fails, with both bounds printed to the
        // form's two decimals.
        ratioOk.set("evasumlimit", "3");
        ratioOk.set("limitmaxratio", new BigDecimal("120"));
        DynamicObject ratioOver = form("3", score100, "0", conf(score100, "2", "0", "130"));
        ratioOver.set("evasumlimit", "3");
        ratioOver.set("limitmaxratio", new BigDecimal("120"));
        List<String> errors = run("save", "epa_assessform", OperateOption.create(), sumOk, sumShort, optionNoEval, weightOver, ratioOk, ratioOver,
                form("1", score100, "0"));
        assertEquals(4, errors.size());
        assertTrue(errors.contains("整单分值和需要等于评分分制基准最高分，请重新设置区域分值。"));
        assertTrue(errors.contains("请填写A的evaloption。"));
        assertTrue(errors.contains("表单中所有的区域“权重”之和须等于100%，请重新设置区域“权重”。"));
        assertTrue(errors.contains("整单区域权重和需小于等于“评估表单制定权重限制最高比例”：120.00，大于等于100.00。"));
        // Seven forms with four errors leave three stored: sumOk, ratioOk and the empty form.
        assertEquals(3, DataStore.get().query("epa_assessform", null).length);
    }

    @Test
    public void nextRequiresAReachableSum() {
        // A score system with no maximum score.
        long noMax = save(row("epa_scoresystem", "name", "none"));
        DynamicObject ok = form("2", score100, "0");
        DynamicObject sumNoMax = form("2", noMax, "0");
        DynamicObject ratioUnder = form("1", score100, "0");
        ratioUnder.set("evasumlimit", "3");
        ratioUnder.set("limitmaxratio", new BigDecimal("90"));
        // Only the sum-mode form without a positive maximum and the form whose limit ratio is
        // below 100 are refused.
        List<String> errors = run("next", "epa_assessform", OperateOption.create(), ok, sumNoMax, ratioUnder);
        assertEquals(2, errors.size());
        assertTrue(errors.contains("评分方式为“总分值”时，评分分制须设置大于0的基准最高分。"));
        assertTrue(errors.contains("“限制最高比例”须大于等于100%，请重新设置。"));
        assertTrue(run("next", "epa_assessform", OperateOption.create(), ok).isEmpty());
        // next only validates, so nothing is stored even after the run that passed.
        assertEquals(0, DataStore.get().query("epa_assessform", null).length);
    }

    @Test
    public void normalConfSaveChecksScoreAndWeightAgainstTheOptions() {
        // A configuration save reads the form's context from option variables, all passed as
        // strings.
        OperateOption sum = OperateOption.create();
        sum.setVariableValue("scorecalcway", "2");
        sum.setVariableValue("maxScore", "100");
        DynamicObject ok = row("epa_normalconf", "areascore", new BigDecimal("100"), "weight", new BigDecimal("120"));
        DynamicObject over = row("epa_normalconf", "areascore", new BigDecimal("101"), "weight", BigDecimal.ZERO);
        // In sum mode only the score is checked against maxScore: 100 passes despite a weight of
        // 120, while 101 fails, so one row is stored.
        assertEquals("[区域分值需要小于等于评分分制基准最高分，请重新设置区域分值。]", run("save", "epa_normalconf", sum, ok, over).toString());
        assertEquals(1, DataStore.get().query("epa_normalconf", null).length);

        OperateOption weight = OperateOption.create();
        weight.setVariableValue("scorecalcway", "1");
        // In weight mode without a limit setting, the weight of 120 is above 100.
        assertEquals("[区域“权重”应小于或等于100%，请重新设置。]", run("save", "epa_normalconf", weight, ok).toString());
        weight.setVariableValue("evasumlimit", "3");
        weight.setVariableValue("limitmaxratio", "110");
        weight.setVariableValue("numaccuracy", "1");
        // With evasumlimit "3" the bound is limitmaxratio, printed with the one decimal of
        // numaccuracy, so 120 against 110 reads 110.0%. Raising the limit to 120 lets the same row
        // pass.
        assertEquals("[区域权重不能超过110.0%，请重新设置。]", run("save", "epa_normalconf", weight, ok).toString());
        weight.setVariableValue("limitmaxratio", "120");
        assertTrue(run("save", "epa_normalconf", weight, ok).isEmpty());
    }
}
