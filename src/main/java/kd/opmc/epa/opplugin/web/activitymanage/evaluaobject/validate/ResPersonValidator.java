/*
 * Rejects entities whose chosen handlers (resperson) include a system user that is disabled or
 * forbidden. validate groups entities by each handler's user id and loads all those users in one
 * query. It then puts a fatal error on every entity that references a failing user.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ResPersonValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if(ObjectUtils.isEmpty(dataEntities)){
            return;
        }
        Map<Long,List<ExtendedDataEntity>> userIdMap =new HashMap<>(16);
        for(ExtendedDataEntity dataEntity:dataEntities){
            // Entities without the resperson property, or with an empty collection, add nothing to
            // the map.
            if (dataEntity.getDataEntity().containsProperty("resperson")
                    && !ObjectUtils.isEmpty(dataEntity.getDataEntity().getDynamicObjectCollection("resperson"))) {
                for (DynamicObject obj : dataEntity.getDataEntity().getDynamicObjectCollection("resperson")) {
                    if(obj.containsProperty("fbasedataid")){
                        long idKey = obj.getLong("fbasedataid.id");
                        if(!userIdMap.containsKey(idKey)){
                            userIdMap.put(idKey,new ArrayList<>(10));
                        }
                        // One user id can map to many entities, so a single failing user flags all
                        // of them.
                        userIdMap.get(idKey).add(dataEntity);
                    }
                }
            }
        }

        // With no handler ids at all, the user query is skipped.
        if(userIdMap.size()<1){
            return;
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_user");
        DynamicObject[] users = helper.loadDynamicObjectArray(userIdMap.keySet().toArray(new Long[0]));
        // A user fails when enable is false or isforbidden is true; either alone is enough.
        Arrays.stream(users).filter(user -> !user.getBoolean("enable") || user.getBoolean("isforbidden")).forEach(
                user -> userIdMap.get(user.getLong("id")).stream().forEach(
                        dataEntity -> addFatalErrorMessage(dataEntity,ResManager.loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。","ResPersonValidator_1","opmc-epa-opplugin"))
                )
        );

    }

}
