/*
 * Save operation for a coorganizer record. It adds the coorganizer validator, and before the
 * transaction it splits one new record whose business field holds several comma-separated values,
 * so that each value gets its own record. The record being saved keeps the first value, and clones
 * carrying the remaining values are saved through ActEvalObjManageApplicationService. The addNew
 * flag passes the new-record decision from the before-transaction step to the after-transaction
 * step, which then syncs attachments for the saved record.
 */
package kd.opmc.epa.opplugin.web.activitymanage.coorganizer;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.opplugin.web.activitymanage.coorganizer.validate.CoorganizerValidator;

/**
 * 协办人保存-前端操作插件
 */
public final class CoorganizerSaveOp extends HRDataBaseOp {

    /**
     * Set to true only when exactly one record with id 0 is saved; the after-transaction step
     * returns early unless this is true.
     */
    private boolean addNew = false;

    /**
     * 添加校验器
     *
     * @param e AddValidatorsEventArgs
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // Keeps the base class validators and appends the coorganizer validator after them.
        super.onAddValidators(e);
        // 协办人保存-校验器
        e.getValidators().add(new CoorganizerValidator());
    }

    /**
     * 操作事务执行前
     *
     * @param e a BeforeOperationArgs
     */
    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 获取操作前数据
        DynamicObject[] coorganizerDys = e.getDataEntities();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        // The split applies only when exactly one record is saved; batch saves pass through
        // unchanged.
        if (coorganizerDys.length == 1) {
            DynamicObject coorganizerDyV = coorganizerDys[0];
            Long id = coorganizerDyV.getLong("id");
            // An id of 0 marks a record that has not been stored yet, so only new records are
            // split.
            if (id == 0) {
                addNew = true;
                String bussinessStr = coorganizerDyV.getString("business");
                String[] bussinessArr = bussinessStr.split(",");
                // Example: "a,,b,c" splits to [a, "", b, c], and the filter drops the empty entry,
                // leaving [a, b, c].
                List<String> bussinessList = Arrays.stream(bussinessArr).filter(bussiness -> !HRStringUtils.isEmpty(bussiness)).collect(Collectors.toList());
                // The record the platform saves takes the first value, "a" in the example.
                coorganizerDyV.set("thisbusiness", bussinessList.get(0));
                // Holds one clone for each value after the first, two in the example; with a
                // single value the array is empty.
                DynamicObject[] coorganizers = new DynamicObject[bussinessList.size() - 1];
                for (int i = 1; i < bussinessList.size(); i++) {
                    DynamicObject newObj = (DynamicObject) new CloneUtils(false, true).clone(coorganizerDyV);
                    // Each clone differs from the original only in thisbusiness, here "b" and then
                    // "c".
                    newObj.set("thisbusiness", bussinessList.get(i));
                    coorganizers[i - 1] = newObj;
                }
                // With only one value there are no clones, so the service call is skipped.
                if (bussinessList.size() > 1) {
                    // 保存关联实体信息
                    actEvalObjManageApplicationService.saveCoorganizer(coorganizers);
                }
            }
        }
    }

    /**
     * 操作事务执行后
     *
     * @param e a AfterOperationArgs
     */
    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Nothing was split before the transaction, so there are no attachments to sync.
        if (!addNew) {
            return;
        }

        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();

        // 获取操作数据
        DynamicObject[] coorganizerDys = e.getDataEntities();
        // Mirrors the single-record condition used when the flag was set.
        if (coorganizerDys.length == 1) {
            DynamicObject coorganizerDyV = coorganizerDys[0];
            // 同步附件信息到协办人数据
            actEvalObjManageApplicationService.syncAttach(coorganizerDyV);
        }
    }
}
