/*
 * Deletes assessment activities together with every record in other entities that refers to them.
 * Inside the operation transaction it collects the activity ids and asks the base-data reference
 * service which entities and columns point at those ids. It then deletes the matching rows in each
 * referring entity, and only after that runs the standard delete operation on the activities
 * themselves. A failed inner delete is copied into this operation's own result.
 */
package kd.opmc.epa.opplugin.web.activity;

import java.util.ArrayList;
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
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.pbs.common.utils.OperationServiceUtil;

/**
 * @Description 考核活动-删除 AssessActivityDeleteOp
 */
public final class AssessActivityDeleteOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		// 加载所有字段值
		List<String> fieldKeys = args.getFieldKeys();
		// Every field of the epa_activity metadata is requested, so the entities passed on to the
		// inner delete operation are fully loaded.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("epa_activity");
		Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
		fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// 1. 加载数据实体，通过数据实体查出id数组，再通过实体分析服务查出关联的数据
		DynamicObject[] dataEntities = e.getDataEntities();

		// 根据id及其附属关联单据实体查出关联的单据并完成删除
		Object[] objIds = Arrays.stream(dataEntities).map(dynObj -> {
			return dynObj.getLong("id");
		}).toArray();

		// Maps each activity id to reference keys naming a referring entity and the column it
		// uses. Flattened by entity, so each entity is cleaned once. When one entity refers
		// through several columns, the merge keeps the first column seen.
		Map<Object, List<BaseDataRefenceKey>> objRefs =
				BaseDataRefrenceHelper.getAllRefs("epa_activity", objIds);
		// 关联的单据实体id及其所引用的字段别名
		Map<String, String> refEntityMap = objRefs.values().stream().flatMap(Collection::stream).collect(
				Collectors.toMap(BaseDataRefenceKey::getRefEntityKey, BaseDataRefenceKey::getRefCol, (old, newOne) -> old));

		// 关联的单据字段名称
		refEntityMap.forEach((refEntity, refCol) -> {
			// The reference key gives a column alias, not a field name, so the entity's properties
			// are scanned for the matching alias to build the QFilter. If no property matches,
			// that entity is skipped and its rows stay.
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(refEntity);
			Optional<IDataEntityProperty> property =
					entityType.getProperties().stream().filter(prop -> StringUtils.equals(refCol, prop.getAlias()))
							.findFirst();
			if(property.isPresent()) {
				String filed = property.get().getName();
				new HRBaseServiceHelper(refEntity).deleteByFilter(new QFilter[] { new QFilter(filed, "in", objIds) });
			}
		});

		// 2. 调用删除操作删除主单据
		OperationResult result = OperationServiceUtil.localInvokeOperation(dataEntities, "delete",
				false);
		// Only a failed inner delete is reported back. A success leaves this operation's result as
		// the framework built it.
		if (!result.isSuccess()) {
			OperationServiceUtil.invokeOperationResultHandle(this.getOperationResult(), result);
		}
	}
}
