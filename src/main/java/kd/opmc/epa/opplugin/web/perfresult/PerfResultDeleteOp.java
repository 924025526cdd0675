/*
 * Before the delete transaction starts, collects the number of every record being deleted and
 * stores them as a JSON array string in the operation option variable numberList, where later
 * handlers of the same operation can read it.
 */
package kd.opmc.epa.opplugin.web.perfresult;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public final class PerfResultDeleteOp extends HRDataBaseOp {
    @Override
    public void beforeExecuteOperationTransaction (BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // A record with no number is mapped to whatever getString returns for it, so the list
        // keeps one entry per record in data-entity order; for numbers A1 and A2 the stored value
        // is ["A1","A2"].
        List<String> numbers = Arrays.stream(dataEntities).map(dy -> dy.getString("number")).collect(Collectors.toList());
        this.getOption().setVariableValue("numberList", JSON.toJSONString(numbers));
    }}
