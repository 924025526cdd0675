/*
 * Applies confirmation and appeal decisions to performance result records. The operation key picks
 * the status field, appealstatus or confirmstatus, and the code written to it. The code is set on
 * every record in memory, and the records are then passed to PerfResultDomainService.update inside
 * the operation transaction. All six helpers perform the same update, so the keys differ only in
 * the value written.
 */
package kd.opmc.epa.opplugin.web.activity;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.perfresult.service.PerfResultDomainService;

public final class ResultConfirmEventOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        // These are the field keys exactly as named, including the mixed-case perfResultId.
        String[] propNames = {"perfResultId", "confirmstatus", "appealstatus"};
        fieldKeys.addAll(Arrays.asList(propNames));
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] resultBills = e.getDataEntities();
        // An unknown operation key leaves the records unchanged and calls no update.
        switch (e.getOperationKey()) {
            // The appeal keys write appealstatus: Reject gives G, Pass gives C, Agree gives D. The
            // confirm keys write the same codes to confirmstatus.
            case "appealReject":
                for (DynamicObject dynamicObject : resultBills) {
                    dynamicObject.set("appealstatus", "G");
                }
                // The status is set before update is called, so the update receives records
                // already carrying the new code.
                appealReject(resultBills);
                break;
            case "appealPass":
                for (DynamicObject dynamicObject : resultBills) {
                    dynamicObject.set("appealstatus", "C");
                }
                appealPass(resultBills);
                break;
            case "appealAgree":
                for (DynamicObject dynamicObject : resultBills) {
                    dynamicObject.set("appealstatus", "D");
                }
                appealAgree(resultBills);
                break;
            case "confirmAgree":
                for (DynamicObject dynamicObject : resultBills) {
                    dynamicObject.set("confirmstatus", "D");
                }
                confirmAgree(resultBills);
                break;
            case "confirmPass":
                for (DynamicObject dynamicObject : resultBills) {
                    dynamicObject.set("confirmstatus", "C");
                }
                confirmPass(resultBills);
                break;
            case "confirmReject":
                for (DynamicObject dynamicObject : resultBills) {
                    dynamicObject.set("confirmstatus", "G");
                }
                confirmReject(resultBills);
                break;
            default:
                break;
        }
    }
    /**
     * Each helper creates its own PerfResultDomainService and updates the whole batch in one call.
     */
    private void appealReject(DynamicObject[] resultBills) {
        PerfResultDomainService rs = new PerfResultDomainService();
        rs.update(resultBills);
    }
    private void appealPass(DynamicObject[] resultBills) {
        PerfResultDomainService rs = new PerfResultDomainService();
        rs.update(resultBills);
    }
    private void appealAgree(DynamicObject[] resultBills) {
        PerfResultDomainService rs = new PerfResultDomainService();
        rs.update(resultBills);
    }
    private void confirmAgree(DynamicObject[] resultBills) {
        PerfResultDomainService rs = new PerfResultDomainService();
        rs.update(resultBills);
    }
    private void confirmPass(DynamicObject[] resultBills) {
        PerfResultDomainService rs = new PerfResultDomainService();
        rs.update(resultBills);
    }
    private void confirmReject(DynamicObject[] resultBills) {
        PerfResultDomainService rs = new PerfResultDomainService();
        rs.update(resultBills);
    }
}
