/*
 * Clears the resperson field of assessment objects once the operation's transaction work is
 * ending. The operated records' ids are used directly as assessment-object ids in queryListByIds.
 * Each loaded object has resperson set to null, and all of them are saved in one call.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;

public final class EvalObjRemoveResPersonOp extends HRDataBaseOp {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        List<Long> idList = Arrays.stream(e.getDataEntities())
                .map( dataDy -> dataDy.getLong("id"))
                .collect(Collectors.toList());

        AssessObjectApplicationService assessObjectApplicationService = new AssessObjectApplicationService();
        DynamicObject[] assessObjects = assessObjectApplicationService.queryListByIds(idList);
        for(DynamicObject assessObject : assessObjects){
            assessObject.set("resperson" , null);
        }
        assessObjectApplicationService.save(assessObjects);
    }
}
