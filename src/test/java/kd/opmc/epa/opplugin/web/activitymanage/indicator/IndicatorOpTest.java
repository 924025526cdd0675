/*
 * Tests two operations on an evaluation object whose outcome depends on the status of an
 * evaluation task named in the options. setUp saves an area instance with area score 50 and two
 * weighted entries, 60 and 30, and an object linked to it. run saves a fresh task with the wanted
 * status and passes its id and the object's id as option variables.
 */
package kd.opmc.epa.opplugin.web.activitymanage.indicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public class IndicatorOpTest {
    private DynamicObject evalObj;
    private DynamicObject areaIns;

    @Before
    public void setUp() {
        DataStore.get().clear();
        this.areaIns = DynamicObject.of("epa_genareains");
        this.areaIns.set("areascore", new BigDecimal("50"));
        this.areaIns.getDynamicObjectCollection("entryentity").addNew().set("weight", new BigDecimal("60"));
        this.areaIns.getDynamicObjectCollection("entryentity").addNew().set("weight", new BigDecimal("30"));
        DataStore.get().save(this.areaIns);
        this.evalObj = DynamicObject.of("epa_actevalobj");
        this.evalObj.getDynamicObjectCollection("areaentry").addNew().set("areains", this.areaIns.getPkValue());
        DataStore.get().save(this.evalObj);
    }

    /**
     * taskVar is the variable that carries the task id: "indBackConfirm_taskId" for indbackconfirm
     * and "taskId" for indsingletaskstatus. Each call saves a new task, so earlier calls leave no
     * task in play.
     */
    private OperationResult run(String opKey, FlowRuTaskStatusEnum status, String taskVar) {
        DynamicObject task = DynamicObject.of("epa_evalflowrutask");
        task.set("taskstatus", status.getCode());
        DataStore.get().save(task);
        OperateOption option = OperateOption.create();
        option.setVariableValue(taskVar, String.valueOf(task.getPkValue()));
        option.setVariableValue("indBackConfirm_objId", String.valueOf(this.evalObj.getPkValue()));
        return OperationServiceHelper.executeOperate(opKey, "epa_actevalobj", new DynamicObject[] {this.evalObj}, option);
    }

    /**
     * Reloads the area and reads the first entry's indctrscore, which stays null until an
     * operation writes it.
     */
    private BigDecimal indicatorScore() {
        return DataStore.get().load("epa_genareains", this.areaIns.getPkValue()).getDynamicObjectCollection("entryentity").get(0).getBigDecimal("indctrscore");
    }

    @Test
    public void backConfirmRecomputesWeightsUnlessTheTaskIsDone() {
        assertFalse(run("indbackconfirm", FlowRuTaskStatusEnum.PROCESSED, "indBackConfirm_taskId").isSuccess());
        assertFalse(run("indbackconfirm", FlowRuTaskStatusEnum.RETURNED, "indBackConfirm_taskId").isSuccess());
        // Neither refused call wrote a score.
        assertNull(this.indicatorScore());
        assertTrue(run("indbackconfirm", FlowRuTaskStatusEnum.WAITING, "indBackConfirm_taskId").isSuccess());
        // 30 equals the area score 50 times the first weight 60 divided by 100; compareTo ignores
        // scale, which BigDecimal equals would not.
        assertEquals(0, new BigDecimal("30").compareTo(this.indicatorScore()));
    }

    @Test
    public void singleTaskStatusRefusesExpiredAndInactiveTasks() {
        // An expired task is refused with the task-invalid message.
        assertEquals("任务已失效。", run("indsingletaskstatus", FlowRuTaskStatusEnum.EXPIRED, "taskId").getAllErrorInfo().get(0).getMessage());
        assertFalse(run("indsingletaskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE, "taskId").isSuccess());
        assertTrue(run("indsingletaskstatus", FlowRuTaskStatusEnum.WAITING, "taskId").isSuccess());
    }
}
