/*
 * Guards the deletion of scheme base info with a validator. The validator asks the platform
 * reference checker about every record and blocks referenced records with an error. The dependent
 * data of the records that pass every validator is deleted through AssessSchemeApplicationService
 * inside the delete transaction, so a failure there rolls it back with the records.
 */
package kd.opmc.epa.opplugin.web.scheme;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;

/**
 * <p>
 * 方案基本信息 删除操作插件
 * </p>
 */
public final class SchemeBaseInfoDeleteOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {

        e.addValidator(new AbstractValidator() {

            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // Casts each primary key to Long, so the keys must be numeric; the resulting
                // Object array is the form that checkRefrenced takes.
                Object[] objects = Arrays.stream(dataEntities).map(dataEntity -> (Long)dataEntity.getBillPkId()).toArray();
                // Reads the entity type from the first entity only, so the batch must be non-empty
                // and all of one type.
                BasedataEntityType entityType = (BasedataEntityType)dataEntities[0].getDataEntity().getDataEntityType();
                // These entities are passed as references to ignore, and epa_executescheme is
                // passed as the one entity to check.
                Set<String> ignoreRefEntityIds = Arrays.stream(new String[]{"epa_objectscope", "epa_assessgroup", "epa_activity", "epa_assignmanager","epa_assessobject"}).collect(Collectors.toSet());
                Set<String> checkRefEntityIds = Arrays.stream(new String[]{"epa_executescheme"}).collect(Collectors.toSet());
                Map<Object, BaseDataCheckRefrenceResult> refResultMap = BaseDataRefrenceHelper.checkRefrenced(entityType, objects, ignoreRefEntityIds, checkRefEntityIds, null);
                Arrays.stream(dataEntities).forEach(dataEntity -> {
                    // Results are looked up by the same primary key; a missing entry or a
                    // non-referenced result lets the record through.
                    BaseDataCheckRefrenceResult refResult = refResultMap.get(dataEntity.getBillPkId());
                    if(refResult!= null && refResult.isRefence()){
                        addErrorMessage(dataEntity, ResManager.loadKDString("已创建考核周期执行计划，不支持删除。", "SchemeBaseInfoDeleteOp_0", "opmc-epa-opplugin", new Object[0]));
                    }
                });
            }
        });

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the records that passed every validator reach the transaction.
        List<Long> deleteIdList = Arrays.stream(e.getDataEntities()).map(dataEntity -> (Long)dataEntity.getPkValue()).collect(Collectors.toList());
        // The service call is skipped when no record is left.
        if (!ObjectUtils.isEmpty(deleteIdList)){
            new AssessSchemeApplicationService().deleteSchemeInfoById(deleteIdList);
        }
    }
}
