/*
 * Builds interview test data in the shared DataStore through FlowFixture.row: three users and, per
 * object number n, an employee, an interview activity, the interview object, a process with one
 * node and one role, and tasks. One task is built per handler/status pair. All ids derive from
 * objId(n), so tests address objects and roles by number. run loads rows by id and executes an
 * operation on them, while returnStr and messages build the handler option and flatten errors for
 * comparison.
 */
package kd.opmc.epa.opplugin.web.activitymanage.interview;

import static kd.opmc.epa.opplugin.web.activitymanage.FlowFixture.row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Interview objects with their interview process (one node, one role) and tasks. */
public final class InterviewFixture {
    public static final long ANN = 3_000_000_001L;
    public static final long BOB = 3_000_000_002L;
    public static final long CID = 3_000_000_003L;
    public static final long FLOW = 3_000_000_201L;

    private InterviewFixture() {
    }

    public static void users() {
        row("bos_user", ANN, "name", "Ann", "number", "U1", "enable", true);
        row("bos_user", BOB, "name", "Bob", "number", "U2", "enable", true);
        // Cid is saved with enable false; the tests expect the disabled-handler refusals for Cid.
        row("bos_user", CID, "name", "Cid", "number", "U3", "enable", false);
    }

    /**
     * Ids of different objects are 10_000 apart, e.g. objId(2) = 3_000_020_000; the long literal
     * keeps the arithmetic in long.
     */
    public static long objId(int n) {
        return 3_000_000_000L + n * 10_000L;
    }

    /**
     * e.g. roleId(2) = 3_000_020_300, the role row saved by interview(2, ...).
     */
    public static long roleId(int n) {
        return objId(n) + 300;
    }

    /** Interview object n with its process and one task per (handler, task status) pair; returns the tasks. */
    public static DynamicObject[] interview(int n, String interStatus, String procStatus, Object... handlerAndStatus) {
        // Rows hang off id at fixed offsets: +100 process, +200 node, +300 role, +500 employee,
        // +600 and up tasks, +700 activity.
        long id = objId(n);
        row("hrpi_employee", id + 500, "name", "emp" + n, "empnumber", "E" + n);
        row("epa_interviewact", id + 700, "activitystatus", "30");
        row("epa_interviewobj", id, "employee", id + 500, "interstatus", interStatus, "interflow", FLOW, "interflowins", id + 100,
                "interact", id + 700);
        row("epa_flowruproc", id + 100, "actevalobj", id, "flowv", FLOW, "workflowtype", "3", "procstatus", procStatus);
        row("epa_flowrunode", id + 200, "flowruproc", id + 100, "nodeindex", 1);
        row("epa_flowrurole", id + 300, "flowruproc", id + 100, "flowrunode", id + 200, "rolestatus", "10");
        List<DynamicObject> tasks = new ArrayList<>();
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException at i
        // + 1; task ids step by 2 with i, e.g. id+600, id+602.
        for (int i = 0; i < handlerAndStatus.length; i += 2) {
            tasks.add(row("epa_interflowrutask", id + 600 + i, "flowruproc", id + 100, "flowrunode", id + 200, "flowrurole",
                    id + 300, "handler", handlerAndStatus[i], "taskstatus", handlerAndStatus[i + 1], "iscotask", false));
        }
        return tasks.toArray(new DynamicObject[0]);
    }

    /** The rows as the list page hands them over (loaded from the store). */
    public static OperationResult run(String entity, String opKey, OperateOption option, long... ids) {
        // Rows are loaded fresh from the store, so state saved before the call is what the
        // operation sees.
        DynamicObject[] rows = Arrays.stream(ids).mapToObj(id -> DataStore.get().load(entity, id)).toArray(DynamicObject[]::new);
        return OperationServiceHelper.executeOperate(opKey, entity, rows, option);
    }

    /**
     * Same map as FormulateScheduleOpTest.option but without "select_size", which callers add
     * themselves where needed; both lists are copied into ArrayList.
     */
    public static OperateOption returnStr(List<Long> selectIds, Long... handlers) {
        Map<String, List<Long>> map = new HashMap<>();
        map.put("selectIds", new ArrayList<>(selectIds));
        map.put("handlers", new ArrayList<>(Arrays.asList(handlers)));
        OperateOption option = OperateOption.create();
        option.setVariableValue("return_str", SerializationUtils.serializeToBase64(map));
        return option;
    }

    /**
     * One line per error as "pk: message\n", in error order, so tests compare the whole result
     * with one assertEquals; no errors gives "".
     */
    public static String messages(OperationResult result) {
        StringBuilder text = new StringBuilder();
        result.getAllErrorInfo().forEach(info -> text.append(info.getPkValue()).append(": ").append(info.getMessage()).append('\n'));
        return text.toString();
    }
}
