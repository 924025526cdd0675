/*
 * After the transaction, collects the ids of the selected evaluation objects and parses the
 * "evaluaties" variable as a JSON array of longs. Both lists go to setEvaluatorByRoleRuId.
 * SetEvaluatorRoleValidator checks the records first.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate.SetEvaluatorRoleValidator;

/**
 * 设置评价人
 */
public final class SetEvaluatorRoleOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        // 添加校验器
         args.addValidator(new SetEvaluatorRoleValidator());

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        List<Long> ids = Arrays.stream(dataEntities).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // The variable is expected to be JSON text such as "[11,12]", which parseArray turns into
        // the list [11, 12].
        String eval = this.getOption().getVariableValue("evaluaties");
        List<Long> evalList  = JSONObject.parseArray(eval, Long.class);
        new ActEvalObjManageApplicationService().setEvaluatorByRoleRuId(ids, evalList);
    }
}
