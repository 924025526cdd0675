/*
 * Stops the "complete evaluation" operation for any record not currently in the evaluating state.
 * A record passes only if all three hold: its assessment node is the evaluation-process node, its
 * node status is EVALUATING, and its assess status is HAVE_IN_HAND. Any other record gets an error
 * message naming the employee.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate.validate;

import java.text.MessageFormat;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * @description: 完成评估校验器
 */
public class EndEvalValidator extends AbstractValidator {

	/**
	 * Returns false. The error text built in validate identifies each record by employee name and
	 * number instead.
	 */
	@Override
	public boolean isAddBillNoForContent() {
		return false;
	}

	@Override
	public void validate(){

		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// A null or empty batch has nothing to check, so no messages are added.
		if(dataEntities == null || dataEntities.length == 0){
			return;
		}

		for(ExtendedDataEntity dataEntity : dataEntities){
			DynamicObject evalObj = dataEntity.getDataEntity();
			// All three fields must match. A record on the right node that is in any other status
			// is still rejected.
			Long assessNodeId = evalObj.getLong("assessnode.id");
			String nodeStatus = evalObj.getString("nodestatus");
			String assessStaus = evalObj.getString("assessstaus");

			//如果不是“评估中的评估流程”数据则不允许执行“完成评估”操作
			if(!Objects.equals(assessNodeId, NodeTabMapEnum.EVAL_PROCESS.getNodeId()) ||
					!HRStringUtils.equals(nodeStatus, AssessNodeStatusEnum.EVALUATING.getStatus()) ||
					!HRStringUtils.equals(assessStaus, AssessStausEnum.HAVE_IN_HAND.getStatus())){
				// The message is filled in by MessageFormat with the name as {0} and the employee
				// number as {1}.
				String employeeName = evalObj.getString("employee.name");
				String employeeNumber = evalObj.getString("employee.empnumber");
				addErrorMessage(dataEntity, MessageFormat.format(
						ResManager.loadKDString("{0}（{1}）：“绩效评估>评估中”列表找不到该数据，请检查后再执行。",
								"EndEvalValidator_1", "opmc-epa-opplugin"),
						employeeName, employeeNumber));
			}
		}
	}
}
