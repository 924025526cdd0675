/*
 * Operation plugin for setting a formulator. It loads flowruproc, registers
 * FormulateSetFormulatorValidator, and after the operation's transaction relabels each processed
 * record in the operation result with the name and employee number of the evaluation object it
 * points to.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator.FormulateSetFormulatorValidator;

public final class FormulateSetFormulatorOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        evt.getFieldKeys().add("flowruproc");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new FormulateSetFormulatorValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        OperationResult operationResult = this.getOperationResult();
        // There is nothing to relabel when no records came through or there is no result to write
        // into.
        if (dataEntities == null || dataEntities.length == 0 || operationResult == null) {
            return;
        }
        // One lookup id per record, read from actevalobj under flowruproc, fetched with a single
        // batch query below.
        List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        ActEvalObjManageApplicationService evalObjManageApplicationService = new ActEvalObjManageApplicationService();
        Map<Long, DynamicObject> objMap = evalObjManageApplicationService.queryEvalObjById(objIds);
        // Labels already on the result are kept, and are overwritten only for records whose
        // evaluation object was found.
        Map<Object, String> billNos = operationResult.getBillNos();
        if(billNos==null){
            billNos=new HashMap<>(dataEntities.length);
        }
        for (DynamicObject task : dataEntities) {
            DynamicObject objDy = objMap.get(task.getLong("flowruproc.actevalobj"));
            if(objDy!=null) {
                // For example, a name X with number 001 gives the label X（001）, using full-width
                // brackets and keyed by the task's primary key.
                billNos.put(task.getPkValue(),objDy.getString("employee.name")+"（"+objDy.getString("employee.empnumber")+"）");
            }
        }
        // This is set back explicitly because a new map is created when the result had none.
        operationResult.setBillNos(billNos);
    }
}
