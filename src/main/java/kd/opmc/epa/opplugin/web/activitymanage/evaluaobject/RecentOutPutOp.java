/*
 * Takes the selected performance files out of an activity's in-progress evaluation objects in two
 * phases. Before the transaction, it finds the evaluation objects whose perffile matches the
 * files' boid values and whose activity is the id in the "activity" variable. For those at the
 * confirming node, it abandons any running workflow. Inside the transaction it reloads the same
 * objects and deletes their calibration activity and group objects. It then marks them exited,
 * clears their node fields, ends the evaluation or target-formulation flow instance, and passes
 * them to exitObject. Last, it clears the cycles on the scheme's assessment objects when the top
 * cycle types match.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.calibration.CalibActObjApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate.RecentOutPutValidator;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

/**
 * 批量从进行中的评估对象中脱离
 *
 */
public class RecentOutPutOp extends HRDataBaseOp {
	private static final Log log = LogFactory.getLog(EvalObjecInHandOp.class);

	/**
	 * Registers RecentOutPutValidator so its checks run on the selected records before the
	 * transaction steps below.
	 */
	@Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        // 添加校验器
         args.addValidator(new RecentOutPutValidator());

    }
	
	/**
     * 操作事务执行之前，废弃确认中评估对象的流程
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    	super.beforeExecuteOperationTransaction(e);
    	// The selected records are performance files; their ids are turned into boid values,
    	// because the evaluation-object filter below matches perffile against boids, not against
    	// the selected ids.
    	DynamicObject[] dataEntities = e.getDataEntities();
    	//取出所有绩效档案id
		List<Long> perfFiles = Arrays.stream(dataEntities).map(data -> data.getLong("id")).collect(Collectors.toList());
		PerffileApplicationService perffileApplicationService = new PerffileApplicationService();
		DynamicObject[] perfFileDynObjArr = perffileApplicationService.getPerffileListByIds("id,boid", perfFiles);
		//取出boid id集合，用于后续查询评估对象
		List<Long> perfFileIds = new ArrayList<>(10);
		for(DynamicObject perf :perfFileDynObjArr) {
			perfFileIds.add(perf.getLong("boid"));
		}
		// If the "activity" variable is missing, String.valueOf yields "null" and parseLong throws
		// NumberFormatException, so the caller must always supply a numeric activity id.
		long activityId = Long.parseLong(String.valueOf(this.getOption().getVariableValue("activity")));
    	
    	DynamicObject[] actevalobjs = BusinessDataServiceHelper.load("epa_actevalobj", "employee,assessstaus,assessnode,nodestatus,nodeindex,evalflow,quittime,evalflowru,perffile.id,activity.id," +
                "evalflowentry,formulateflowins,evalflowins.id,incalib",new QFilter[] { new QFilter("activity", "=", activityId),
                		new QFilter("perffile", "in", perfFileIds) });
    	for (DynamicObject dataEntity : actevalobjs) {
            Long nodeId = dataEntity.getLong("assessnode.id");
            // Only objects at the confirming node have their workflow abandoned here; flows at the
            // evaluating and target-formulating nodes are ended later inside the transaction
            // through endProcess.
            if (AssessNodeStatusEnum.CONFIRMING.getNodeId().equals(nodeId)) {
                // The workflow business key is the evaluation object's id as text; for example, id
                // 1001 gives the key "1001".
                String businessKey = String.valueOf(dataEntity.getLong("id"));
                try {
                    // Checking inProcess first means abandon is called only when a running
                    // instance exists for the key.
                    if (WorkflowServiceHelper.inProcess(businessKey)) {
                        WorkflowServiceHelper.abandonByBusienssKey(businessKey);
                    }
                } catch (Exception ex) {
                	log.error(ex);
                    // Any workflow failure is logged and rethrown as KDBizException, so the
                    // operation stops before the transaction phase runs.
                    throw new KDBizException(ex.getMessage());
                }
            }
        }
    }
    

    @Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
    	//取出所有绩效档案id
		List<Long> perfFiles = Arrays.stream(dataEntities).map(data -> data.getLong("id")).collect(Collectors.toList());
		PerffileApplicationService perffileApplicationService = new PerffileApplicationService();
		DynamicObject[] perfFileDynObjArr = perffileApplicationService.getPerffileListByIds("id,boid", perfFiles);
		//取出boid id集合，用于后续查询评估对象
		List<Long> perfFileIds = new ArrayList<>(10);
		for(DynamicObject perf :perfFileDynObjArr) {
			perfFileIds.add(perf.getLong("boid"));
		}
		// Repeats the same boid and activity lookup as beforeExecuteOperationTransaction, and this
		// time also reads modifytime.
		long activityId = Long.parseLong(String.valueOf(this.getOption().getVariableValue("activity")));
    	
        DynamicObject[] actevalobjs = BusinessDataServiceHelper.load("epa_actevalobj", "employee,assessstaus,assessnode,nodestatus,nodeindex,evalflow,quittime,evalflowru,perffile.id,activity.id," +
                "evalflowentry,formulateflowins,evalflowins.id,incalib,modifytime",new QFilter[] { new QFilter("activity", "=", activityId),
                		new QFilter("perffile", "in", perfFileIds) });
        if(actevalobjs != null) {
        	//删除评估对象对应的校准活动对象及人群对象
			List<Long> actEvalObjIdList = new ArrayList<>(10);
			for (DynamicObject dataEntity : actevalobjs) {
				if(dataEntity != null){
					actEvalObjIdList.add(dataEntity.getLong("id"));
				}
			}
			// The calibration cleanup is skipped when no evaluation objects were found.
			if(!actEvalObjIdList.isEmpty()){
				new CalibActObjApplicationService().delActObjAndGroupObjByEvalObjId(actEvalObjIdList);
			}
	        List<Long> perfiles = new ArrayList<>(10);
	        for (DynamicObject dataEntity : actevalobjs) {
	        	perfiles.add(dataEntity.getLong("perffile.id"));
	            // The node id is read before assessnode is set to null below, so the branch that
	            // ends the flows still sees the object's old node.
	            Long nodeId = dataEntity.getLong("assessnode.id");
	            dataEntity.set("assessstaus", AssessStausEnum.Exited.getStatus());
	            //退出前进行的处理
	            dataEntity.set("quittime", new Date());
	            dataEntity.set("nodeindex", null);
	            dataEntity.set("nodestatus", null);
	            dataEntity.set("assessnode", null);
	            if (AssessNodeStatusEnum.EVALUATING.getNodeId().equals(nodeId)){
	            	long flowRuId = dataEntity.getLong("evalflowins_id");
	            	// A zero id means the object has no flow instance, so endProcess is not
	            	// called.
	            	if(flowRuId != 0) {
	            		new ActEvalObjManageApplicationService().endProcess(flowRuId);
	            	}
	            }else if(AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId().equals(nodeId)) {
	            	long flowId = dataEntity.getLong("formulateflowins.id");
	            	if(flowId != 0) {
	            		new ActEvalObjManageApplicationService().endProcess(flowId);
	            	}
	            }
	        }
            // The status, quit time and cleared node fields set above are in memory only;
            // exitObject receives the whole modified array.
            new ActEvalObjManageApplicationService().exitObject(actevalobjs);
            //修改周期为空
			if(actevalobjs.length > 0){
				setCycle(actevalobjs[0].getLong("activity.id"),perfiles);
			}
        }

    }
    
    /**
     * 清除评估对象周期
     * @param activityId 考核活动
     * @param perfiles 绩效档案
     */
    private void setCycle(long activityId,List<Long> perfiles){
		// An activity id of 0 means no activity was referenced, so the cycles are left unchanged.
		if(activityId == 0){
			return;
		}
		DynamicObject curActivity = new AssessActivityApplicationService().queryOne(activityId);
		long schemeId = curActivity.getLong("scheme.id");
		long executeSchemeId = curActivity.getLong("executescheme.id");
		//最高周期类型不一致，不需要修改
		boolean sameTopCycleType = new ExecuteSchemeApplicationService().isSameTopCycleType(schemeId, executeSchemeId);
		if(!sameTopCycleType){
			return;
		}
		//获取考核方案下这些绩效档案的考核对象
		DynamicObject[] assessObjects = new AssessObjectEntityService().queryListBySchemeIdAndPerfiles(schemeId, perfiles);
		if(assessObjects != null && assessObjects.length > 0){
			for(DynamicObject assessObject :assessObjects){
				// Both cycle fields are set to an empty string on every match, then all matches
				// are saved in a single call.
				assessObject.set("startcycle","");
				assessObject.set("endcycle","");
			}
			new AssessObjectApplicationService().save(assessObjects);
		}
	}
}
