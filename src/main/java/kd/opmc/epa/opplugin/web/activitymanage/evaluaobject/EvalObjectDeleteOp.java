/*
 * Deletes evaluation objects along with every row in other entities that references them.
 * beginOperationTransaction finds all references to the ids in epa_actevalobj and deletes the
 * referencing rows entity by entity. When the first record's scheme and execute scheme share a top
 * cycle type, it blanks the cycles of the matching assessment objects and saves them through the
 * save operation. Finally it deletes the records through the delete operation.
 * EvalObjectJoinedValidator checks the records before any of this runs.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService;
import kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate.EvalObjectJoinedValidator;
import kd.opmc.pbs.common.utils.OperationServiceUtil;

/**
 * 评价对象删除operation
 *
 */
public final class EvalObjectDeleteOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs args) {
        args.getFieldKeys().add("employee");
        args.getFieldKeys().add("perffile");
        args.getFieldKeys().add("activity");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new EvalObjectJoinedValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final DynamicObject[] dataEntities = e.getDataEntities();
        //删除引用评价对象的数据
        final Object[] objIds = Arrays.stream(dataEntities).map(dynObj -> dynObj.getLong("id")).toArray();
        final Map<Object, List<BaseDataRefenceKey>> objRefs = BaseDataRefrenceHelper.getAllRefs(
                "epa_actevalobj", objIds);
        // Maps each referencing entity to one referencing column. If an entity refers through two
        // columns, the merge keeps the first one met: columns a then b keep only a.
        final Map<String, String> refEntityMap = objRefs.values().stream().flatMap(Collection::stream)
                .collect(Collectors.toMap(BaseDataRefenceKey::getRefEntityKey, BaseDataRefenceKey::getRefCol,
                        (old, newOne) -> old));
        refEntityMap.forEach((refEntity, refCol) -> {
            final MainEntityType entityType = EntityMetadataCache.getDataEntityType(refEntity);
            // The referencing column is matched against property aliases to find the property name
            // used in the filter; an entity with no matching property is skipped and its rows are
            // left as they are.
            final Optional<IDataEntityProperty> property =
                    entityType.getProperties().stream()
                            .filter(prop -> StringUtils.equals(refCol, prop.getAlias())).findFirst();
            if (property.isPresent()) {
                final String filed = property.get().getName();
                new HRBaseServiceHelper(refEntity).deleteByFilter(new QFilter[]{new QFilter(filed, "in", objIds)});
            }
        });
        AssessObjectEntityService assessObjectEntityService = new AssessObjectEntityService();
        ExecuteSchemeApplicationService executeSchemeApplicationService = new ExecuteSchemeApplicationService();
        // Scheme and execute scheme come from the first record's activity and are applied to all
        // records.
        long schemeId = dataEntities[0].getLong("activity.scheme.id");
        long executeSchemeId = dataEntities[0].getLong("activity.executescheme.id");
        // Cycles are cleared only when both ids are nonzero and the two schemes share a top cycle
        // type.
        if(schemeId != 0 && executeSchemeId != 0){
            boolean sameTopCycleType = executeSchemeApplicationService.isSameTopCycleType(schemeId, executeSchemeId);
            if(sameTopCycleType){
                List<Long> perfFileList = Arrays.stream(dataEntities).map(dynObj -> dynObj.getLong(
                        "perffile.id")).collect(Collectors.toList());
                DynamicObject[] assessObjects = assessObjectEntityService.queryListBySchemeIdAndPerfiles(schemeId,perfFileList);
                if (assessObjects != null && assessObjects.length > 0) {
                    for (DynamicObject assessObject : assessObjects) {
                        // startcycle and endcycle are set to empty strings, and the objects are
                        // saved through the save operation rather than a direct save.
                        assessObject.set("startcycle", "");
                        assessObject.set("endcycle", "");
                    }
                    OperationServiceUtil.localInvokeOperation(assessObjects, "save", false);
                }
            }
        }
        //删除评价对象
        OperationServiceUtil.localInvokeOperation(dataEntities, "delete", false);
    }
}
