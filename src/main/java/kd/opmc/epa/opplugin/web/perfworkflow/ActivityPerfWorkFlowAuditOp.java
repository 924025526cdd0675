/*
 * Runs the audit step for a performance workflow that is tied to an activity. Before the
 * transaction it marks the operation as an audit. confirmChangeNewVersion re-creates pre-built
 * process instances and evaluation objects, then moves plan data for deleted and republished
 * flows. When the transaction ends, each flow with a nonzero activityid does several things in
 * turn: it restores completed statuses, pre-creates the process and form if needed, clears summary
 * data, rebuilds and saves the dynamic permission config from the distributed cache, and
 * batch-deletes entries of deleted flows. After the transaction the workflow engine cache is
 * cleared for every flow id. Several values are read from the operation option, so they must be
 * stored there earlier in the same operation.
 */
package kd.opmc.epa.opplugin.web.perfworkflow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.MapKeyUtils;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.permission.utils.PermissionAreaMap;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.common.utils.WorkflowCacheService;

/**
 * ActivityPerfWorkFlowAuditOp
 *
 * @description: 从活动视角，绩效工作流配置后的审核动作操作插件
 */
public final class ActivityPerfWorkFlowAuditOp extends PerfWorkFlowBaseOp {
    private static final Log LOG = LogFactory.getLog(ActivityPerfWorkFlowAuditOp.class);
    /**
     * 动态权限配置的缓存key
     */
    public static final String DYNAMIC_PERMISSION_CACHE_KEY = "dynamic_permission_cache_key";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // This plugin always marks the run as an audit; other steps of the operation read this
        // flag from the option.
        operateOption.setVariableValue("operateType", "audit");
    }

    @Override
    public void confirmChangeNewVersion(DynamicObject flow, long activityId, DynamicObjectCollection passnodeSettingColl) {
        // 删除的流程，需要转移绩效进度状态以及生成表单
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) flow.get("flowentry");
        // 当前绩效工作流默认下的流程集合
        DynamicObjectCollection defaultFlows = dynamicObjects.stream().filter(flowEntry -> flowEntry.getBoolean("isdefaultflow") && !flowEntry.getBoolean("isdelete")).collect(Collectors.toCollection(DynamicObjectCollection::new));
        // Deleted entries are picked whether or not they are default flows, while defaultFlows
        // above excludes deleted ones.
        DynamicObjectCollection flowEntrys = dynamicObjects.stream().filter(flowEntry -> flowEntry.getBoolean("isdelete")).collect(Collectors.toCollection(DynamicObjectCollection::new));
        // 删除的流程
        List<Long> deleteFlowIds = flowEntrys.stream().map(data -> data.getLong("flowid")).collect(Collectors.toList());
        // 存在流程项才判断
        if (!dynamicObjects.isEmpty()) {
            // Only entries that are both changed and enabled count as republished; getPublishFlows
            // turns them into flow objects whose ids are collected next.
            DynamicObjectCollection isModityFlowEntrys = dynamicObjects.stream().filter(flowEntry -> flowEntry.getBoolean("ischange") && flowEntry.getBoolean("isenable")).collect(Collectors.toCollection(DynamicObjectCollection::new));
            // 获取修改发布的流程id
            DynamicObject[] publishFlows = Arrays.stream(getPublishFlows(isModityFlowEntrys)).collect(Collectors.toList()).toArray(new DynamicObject[0]);
            List<Long> modifyPublishFlowIds = Arrays.stream(publishFlows).map(v -> v.getLong("id")).collect(Collectors.toList());
            // Pre-creation runs before decoupleAssessmentProcessing, so the plan handling below
            // sees the rebuilt process instances.
            rePreCreateProcessInstanceAndEvaObjByDefaultFlowID(deleteFlowIds, defaultFlows, modifyPublishFlowIds, activityId);
            try {
                // 解耦计划数据处理
                decoupleAssessmentProcessing(passnodeSettingColl, activityId, modifyPublishFlowIds, dynamicObjects);
            } catch (Exception ex) {
                LOG.error("【OPMC】- decoupleAssessmentProcessing error.", ex);
                // Any failure in the plan processing is logged and rethrown as a system-error
                // business exception, so the operation fails instead of carrying on half done.
                throw new KDBizException(ex, BosErrorCode.systemError);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        for (DynamicObject flow : dataEntities) {
            long activityId = flow.getLong("activityid");
            // An activityid of 0 means the flow has no activity, and every activity-side step
            // below is skipped for it.
            if (activityId != 0) {
                // The same old node map string is passed to both backCompletedEvalObjStatus and
                // clearPerfSumData, so both compare against one snapshot.
                String oldPerfWorkflowEntryMapStr = getOption().getVariableValue("oldPerfWorkflowEntryMapStr");
                //原来绩效流程没有已完结节点，现在加上
                activityEvaluationObjectDomainService.backCompletedEvalObjStatus(activityId, oldPerfWorkflowEntryMapStr);
                //原来绩效流程没有拟定节点，且绩效表单仍然配置了权限 生成预绩效流程和绩效表单
                String assessFormId = operateOption.getVariableValue("assessFormId", "");
                // The option default is an empty string, so the pre-creation only happens when an
                // assess form id was stored earlier in the operation.
                if (HRStringUtils.isNotEmpty(assessFormId)) {
                    activityEvaluationObjectDomainService.preCreateProcessAndForm(activityId, assessFormId);
                }
                //原来绩效流程有已完结节点，现在删除
                String haveChange = getOption().getVariableValue("haveChange");
                // Boolean.valueOf returns false for a null or non-"true" string, so a missing
                // haveChange flag is treated as no change.
                activityEvaluationObjectDomainService.clearPerfSumData(activityId, Boolean.valueOf(haveChange), oldPerfWorkflowEntryMapStr);
                //附加的内容 生成处理 汇总区的展示
                dynamicPermissionConfigSaveHandle(e, flow);
                flowEntryDeleteHandle(flow);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Eviction runs after the transaction so later engine lookups reload the flows just
        // committed.
        for (DynamicObject flow : dataEntities) {
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) flow.get("flowentry");
            if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    // 清除流程引擎服务类缓存
                    WorkflowCacheService.remove(dynamicObject.getLong("flowid"));
                }
            }

        }
    }

    private void dynamicPermissionConfigSaveHandle(EndOperationTransactionArgs e, DynamicObject flowObj) {
        // The key and the JSON it points to in the commonRegion cache must both be present; either
        // one missing ends in a retry-later error.
        String dynamicPermissionCacheKey = operateOption.getVariableValue(DYNAMIC_PERMISSION_CACHE_KEY);

        DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion");

        String dynamicPermissionConfigVOJsonString = (String) commonRegionCache.get(dynamicPermissionCacheKey);

        if (!HRStringUtils.isNotEmpty(dynamicPermissionCacheKey) || !HRStringUtils.isNotEmpty(dynamicPermissionConfigVOJsonString)) {
            LOG.error("dynamicPermissionConfigVO redisValue is  null");
            throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后重试。", "ActivityPerfWorkFlowAuditOp_1", "opmc-epa-opplugin", new Object[0]));
        }

        // 重建dynamicPermissionConfigVO，注意：绩效流程和绩效表单相关的DynamicObject已经失效了
        DynamicPermissionConfigVO dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionConfigVOJsonString, DynamicPermissionConfigVO.class);

        // 如果反序列化错误则抛出异常，因为下面步骤需要用到此值
        if (dynamicPermissionConfigVO == null) {
            // Only the payload length is logged, not its content.
            LOG.error("dynamicPermissionConfigVO Serializable error," + dynamicPermissionConfigVOJsonString.length());
            throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后重试。", "ActivityPerfWorkFlowAuditOp_1", "opmc-epa-opplugin", new Object[0]));
        }

        // 从DB中读取绩效流程和绩效表单相关的DynamicObject
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        // A fresh copy is loaded by permission id because the DynamicObjects inside the cached
        // JSON are no longer usable; only its scheme, workflow and form are copied over.
        DynamicPermissionConfigVO dy = dynPermissionConfigService.getDynamicPermissions(dynamicPermissionConfigVO.getPermissionId(), null);
        dynamicPermissionConfigVO.setExcuteScheme(dy.getExcuteScheme());
        dynamicPermissionConfigVO.setPerfWorkflow(dy.getPerfWorkflow());
        dynamicPermissionConfigVO.setAssessForm(dy.getAssessForm());

        // The content area lists of the config are changed in place before the update below stores
        // them.
        processSummaryInfo(dynamicPermissionConfigVO, flowObj, commonRegionCache, dynamicPermissionCacheKey);

        // 保存配置信息
        dynPermissionConfigService.updateDynamicPermission(dynamicPermissionConfigVO);

        // 继续缓存处理
        dynamicPermissionConfigVO.setAssessForm(null);
        dynamicPermissionConfigVO.setExcuteScheme(null);
        dynamicPermissionConfigVO.setPerfWorkflow(null);
        commonRegionCache.put(dynamicPermissionCacheKey, JSON.toJSONString(dynamicPermissionConfigVO), 1, TimeUnit.DAYS);
    }
    /**
     * 流程删除，批量删除已删除流程的流程项
     *
     * @param flow 绩效流程实例对象值
     */
    private void flowEntryDeleteHandle(DynamicObject flow) {
        // 校验
        if (flow != null) {
            // For example, two entries flagged isdelete give two parameter rows sent as one batch,
            // deleting every entry row for each of those flow ids.
            DynamicObjectCollection flowEntrys = flow.getDynamicObjectCollection("flowentry");
            if (CollectionUtils.isNotEmpty(flowEntrys)) {
                flowEntrys = flowEntrys.stream().filter(flowEntry -> flowEntry.getBoolean("isdelete")).collect(Collectors.toCollection(DynamicObjectCollection::new));
                if (CollectionUtils.isNotEmpty(flowEntrys)) {
                    List<Object[]> paramsList = new ArrayList<>(10);
                    for (DynamicObject flowEntry : flowEntrys) {
                        // Type code -5 is java.sql.Types.BIGINT, matching the long flow id.
                        SqlParameter[] params = new SqlParameter[]{
                                new SqlParameter("fflowid", -5, flowEntry.getLong("flowid"))
                        };
                        paramsList.add(params);
                    }
                    String deleteEntrySql = "delete from  t_epa_perfworklowentry " +
                            " where fflowid = ?";
                    // The delete runs on the hr route and is not limited to this workflow, so it
                    // removes the rows for these flow ids in every workflow that holds them.
                    DB.executeBatch(new DBRoute("hr"), deleteEntrySql, paramsList);

                }
            }
        }
    }

    /**
     * Builds a map from node id to its isshow flag; if a node id appears twice, the later row
     * wins. If node 5 is missing, nothing changes. If node 5 is shown, the summary area is ensured
     * for node 8 (when shown) and for node 1500000000000000000. If node 5 is hidden, the summary
     * area is removed from those nodes.
     */
    public void processSummaryInfo(DynamicPermissionConfigVO dynamicPermissionConfigVO, DynamicObject flowObj, DistributeSessionlessCache commonRegionCache, String dynamicPermissionCacheKey) {
        // 是否有拟定这个节点
        // 1、拟定节点勾选
        DynamicObjectCollection nodeDyns = flowObj.getDynamicObjectCollection("entryentity");

        Map<Long, Boolean> nodeSelectedFlag = new HashMap<>(nodeDyns.size());

        for (DynamicObject nodeDyn : nodeDyns) {
            Long assessNodeId = nodeDyn.getDynamicObject("node").getLong("id");
            boolean isShow = nodeDyn.getBoolean("isshow");

            nodeSelectedFlag.put(assessNodeId, isShow);
        }
        boolean isExistNode = true;
        // isExistNode is true only when node 1 is present and shown, and it decides how the areas
        // are reordered below.
        if (!nodeSelectedFlag.containsKey(1L) || !nodeSelectedFlag.get(1L)) {
            // 不存在或者不显示
            isExistNode = false;
        }

        // 与个人汇总区域初始化间接有关
        if (nodeSelectedFlag.containsKey(5L)) {
            if (nodeSelectedFlag.get(5L)) {
                if (nodeSelectedFlag.containsKey(8L) && nodeSelectedFlag.get(8L)) {
                    processAreaEntries(dynamicPermissionConfigVO, isExistNode, 8L);
                }
                processAreaEntries(dynamicPermissionConfigVO, isExistNode, 1500000000000000000L);
            } else {
                // 节点5未勾选显示时，删除已配置的汇总区域
                if (nodeSelectedFlag.containsKey(8L) && nodeSelectedFlag.get(8L)) {
                    deleteSummaryArea(dynamicPermissionConfigVO, 8L);
                }
                deleteSummaryArea(dynamicPermissionConfigVO, 1500000000000000000L);
            }
        }
    }

    /**
     * The content area map must hold a list for activityNodeId. The loops run from the end, so
     * removing index i never shifts entries not yet visited. When isExistNode is false, every
     * entry except the summary area (the area page id that addSummaryInfoArea assigns) is dropped.
     */
    private void processAreaEntries(DynamicPermissionConfigVO dynamicPermissionConfigVO, boolean isExistNode, Long activityNodeId) {
        boolean isExistSummary = false;

        List<ContentAreaEntry> resultConfirmAreaEntries = dynamicPermissionConfigVO.getContentAreaEntriesMap().get(activityNodeId);

        // 删除非法区域，防止出现区域信息异常，防止出现序号相同的情况
        for (int i = resultConfirmAreaEntries.size() - 1; i > -1; i--) {
            if (1960097310314606592L == resultConfirmAreaEntries.get(i).getAreapageId()) {
                isExistSummary = true;
            } else if (!isExistNode) {
                resultConfirmAreaEntries.remove(i);
            }
        }
        // 删除异常区域，应首先删除再添加，防止出现序号相同的情况
        // 如果不存在汇总区域，则添加
        if (!isExistSummary) {
            if (isExistNode) {
                for (int i = resultConfirmAreaEntries.size() - 1; i > -1; i--) {
                    // Only seqs 2 to 99 move up by one, so seq 1 and seqs of 100 or more stay put.
                    // For example, seqs 1,2,3 become 1,3,4, and the summary area then takes seq 2.
                    if (resultConfirmAreaEntries.get(i).getSeq() > 1 && resultConfirmAreaEntries.get(i).getSeq() < 100) {
                        resultConfirmAreaEntries.get(i).setSeq(resultConfirmAreaEntries.get(i).getSeq() + 1);
                    }
                }
                // 添加汇总区域 添加汇总区域的时候序号要统一向后挪一位 汇总区域的序号为2
                addSummaryInfoArea(resultConfirmAreaEntries, 2, activityNodeId);
            } else {
                // Here the list holds no other areas, since they were all removed above, so the
                // summary area alone takes seq 1.
                addSummaryInfoArea(resultConfirmAreaEntries, 1, activityNodeId);
            }
        }
        // 如果仅仅存在汇总区域，则调整汇总区域的序号,并完善表单中的其他区域
        if (isExistNode && resultConfirmAreaEntries.size() == 1) {
            // 将汇总区域的序号调整为2
            resultConfirmAreaEntries.get(0).setSeq(2);
            // A single remaining entry is always the summary area. The assess form reloaded in
            // dynamicPermissionConfigSaveHandle supplies the id used to fill in the form's other
            // areas.
            long assessFormId = dynamicPermissionConfigVO.getAssessForm().getLong("id");
            resultConfirmAreaEntries.addAll(PresetPermissionUtils.processResultAndCompleteContentAreaExcludeSummary(dynamicPermissionConfigVO, assessFormId, activityNodeId));
        }

    }

    private void addSummaryInfoArea(List<ContentAreaEntry> areaEntries, Integer seq, Long activityNodeId) {
        String areaName = ResManager.loadKDString("汇总信息区","ActivityPerfWorkFlowAuditOp_2","opmc-epa-formplugin",new Object[0]);
        long areaRegId = 1960097310314606592L;
        // The lookup key combines the node id with the summary area id and zero for the other two
        // parts. The same key drives all four modify and display settings, and the new area starts
        // with no field entries.
        String key = MapKeyUtils.getAreaCombineKey(activityNodeId, 0L, areaRegId, 0L);
        ContentAreaEntry areaEntry = new ContentAreaEntry();
        areaEntry.setAreapageInsname(areaName);
        areaEntry.setAreapageInsId(areaRegId);
        areaEntry.setAreapageId(areaRegId);
        areaEntry.setSeq(seq);
        new PermissionAreaMap();
        areaEntry.setAreaModify(PermissionAreaMap.getAreaUpdate(key));
        areaEntry.setAreaDisplay(PermissionAreaMap.getAreaDisplay(key));
        areaEntry.setAreaDisplaySetting(PermissionAreaMap.getAreaDisplayMapValue(key));
        areaEntry.setAreaUpdateSetting(PermissionAreaMap.getAreaUpdateMapValue(key));
        areaEntry.setFieldEntries(new ArrayList<>(10));
        areaEntries.add(areaEntry);
    }

    /**
     * Only the last summary entry found is removed, because of the break. Before removal, the
     * other entries with seqs 2 to 99 move down by one. For example, a summary at 2 with others at
     * 1,3,4 leaves 1,2,3.
     */
    private void deleteSummaryArea(DynamicPermissionConfigVO dynamicPermissionConfigVO, Long activityNodeId) {
        List<ContentAreaEntry> resultConfirmAreaEntries = dynamicPermissionConfigVO.getContentAreaEntriesMap().get(activityNodeId);

        for (int i = resultConfirmAreaEntries.size() - 1; i > -1; i--) {
            if (1960097310314606592L == resultConfirmAreaEntries.get(i).getAreapageId()) {
                // 删除汇总区域后，其他区域的序号统一向前挪一位
                for (int j = resultConfirmAreaEntries.size() - 1; j > -1; j--) {
                    if (1960097310314606592L != resultConfirmAreaEntries.get(j).getAreapageId()
                            && resultConfirmAreaEntries.get(j).getSeq() > 1
                            && resultConfirmAreaEntries.get(j).getSeq() < 100) {
                        resultConfirmAreaEntries.get(j).setSeq(resultConfirmAreaEntries.get(j).getSeq() - 1);
                    }
                }
                resultConfirmAreaEntries.remove(i);
                break;
            }
        }
        // 区域被删空时，补全表单中除汇总区域外的其他区域
        if (dynamicPermissionConfigVO.getAssessForm() != null && resultConfirmAreaEntries.size() == 0) {
            long assessFormId = dynamicPermissionConfigVO.getAssessForm().getLong("id");
            resultConfirmAreaEntries.addAll(PresetPermissionUtils.processResultAndCompleteContentAreaExcludeSummary(dynamicPermissionConfigVO, assessFormId, activityNodeId));
        }
    }


    /**
     * 判定是否已经加了拟定节点
     *
     * @param activityId 活动id
     */
    public boolean isAddFormulateNode(final long activityId) {
        // Returns true only when the activity's current workflow has the TO_BE_FORMULATED node
        // shown, and the old node map explicitly maps that node to false. A missing key gives null
        // and so false.
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject activityObj = assessActivityApplicationService.queryOne(activityId);
        //当前绩效流程的节点
        DynamicObjectCollection perfWorkflowEntryEntity = activityObj.getDynamicObjectCollection("perfworkflow.entryentity");

        //原绩效流程个环节是否有拟定节点
        String oldPerfWorkflowEntryMapStr = getOption().getVariableValue("oldPerfWorkflowEntryMapStr");
        Map<Long, Boolean> oldPerfWorkflowEntryMap = JSONObject.parseObject(oldPerfWorkflowEntryMapStr, LinkedHashMap.class);

        if (CollectionUtils.isNotEmpty(perfWorkflowEntryEntity) && HRMapUtils.isNotEmpty(oldPerfWorkflowEntryMap)) {
            //1.新流程拟定节点不为空，并且拟定节点勾选为true
            DynamicObject tobeFormulate = perfWorkflowEntryEntity.stream()
                    .filter(obj -> obj.getDynamicObject("node").getLong("id") == AssessNodeStatusEnum.TO_BE_FORMULATED.getNodeId() && obj.getBoolean("isshow"))
                    .findAny().orElse(null);

            //2.原绩效流程是否有拟定节点
            Boolean isContainFormulate = oldPerfWorkflowEntryMap.get(AssessNodeStatusEnum.TO_BE_FORMULATED.getNodeId());

            //之前没有拟定节点的情况，新增了拟定节点
            if (!ObjectUtils.isEmpty(tobeFormulate) && Boolean.FALSE.equals(isContainFormulate)) {
                return true;
            }
        }

        return false;

    }


}
