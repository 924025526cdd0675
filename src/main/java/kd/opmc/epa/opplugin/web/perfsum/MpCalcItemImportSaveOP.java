/*
 * Saves imported calculation items. Each item is linked to the evaluation object whose id is
 * stored in boid, and the item is filled with that object's performance file and file version. All
 * non-zero boids are gathered first so the evaluation objects can be read in a single query into
 * an id-keyed map. Each item then has its category-dependent fields cleared and its category
 * normalised. Finally, numbers are generated for the items through the code rule of
 * epa_mpcalcitem, and the items are saved.
 */
package kd.opmc.epa.opplugin.web.perfsum;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;

public final class MpCalcItemImportSaveOP extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(MpCalcItemImportSaveOP.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("evaobj.id");
        args.getFieldKeys().add("boid");
        args.getFieldKeys().add("perffile");
        args.getFieldKeys().add("perffilev");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {}

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        HRBaseServiceHelper evaObjService = new HRBaseServiceHelper("epa_actevalobj");
        if (dataEntities.length == 0) { return; }
        // A set is used so repeated boids across imported rows are queried once, and zero boids
        // are skipped because they identify no evaluation object.
        Set<Long> boidSet = new HashSet<>(dataEntities.length);
        for (DynamicObject obj : dataEntities) {
            long boid = obj.getLong("boid");
            if (boid != 0) {
                boidSet.add(boid);
            }
        }
        Map<Long, DynamicObject> evalObjMap = new HashMap<>(boidSet.size());
        if (!boidSet.isEmpty()) {
            // Only id and the performance file and version ids are read, since those are all the
            // loop below needs from each evaluation object.
            DynamicObject[] evalObjArr = evaObjService.query("id,perffile.id,perffilev.id", new QFilter[]{new QFilter("id", "in", boidSet)});
            for (DynamicObject evalObj : evalObjArr) {
                evalObjMap.put(evalObj.getLong("id"), evalObj);
            }
        }
        int length = dataEntities.length;
        for (int i = 0; i < length; i++) {
            DynamicObject evaObj = evaObjService.generateEmptyDynamicObject();
            DynamicObject obj = dataEntities[i];
            String category = obj.getString("category");
            // The category is read and acted on before it is overwritten with "1" below, so this
            // order must stay. An imported category of "score,level" clears both scoresystem and
            // perfleve, and then the category becomes "1".
            if(HRStringUtils.isNotEmpty(category)){
                if(category.contains("score")){
                    obj.set("scoresystem",null);
                }
                if(category.contains("level")){
                    obj.set("perfleve",null);
                }
            }
            LOG.info("#MpCalcItemImportValidator#MpCalcItemImportSaveOP#category:{}",category);
            long boid = obj.getLong("boid");
            // The evaluation-object reference is built from an empty object that carries only the
            // id, so no extra load is needed; a boid of 0 produces a reference with id 0.
            evaObj.set("id", boid);
            obj.set("evaobj", evaObj);
            obj.set("isused",Boolean.FALSE);
            obj.set("category", "1");
            // 补充绩效档案信息
            DynamicObject evalObjDy = evalObjMap.get(boid);
            // When boid was 0 or no evaluation object matched it, the performance file fields are
            // left as they were imported.
            if (evalObjDy != null) {
                obj.set("perffile_id", evalObjDy.getLong("perffile.id"));
                obj.set("perffilev_id", evalObjDy.getLong("perffilev.id"));
            }
        }
        // Numbers are injected for the whole batch before saving, so saved items carry numbers
        // from the code rule.
        CodeRuleServiceHelper.injectNumbers("epa_mpcalcitem", Arrays.asList(dataEntities));
        new MpCalcItemEntityService().save(dataEntities);
    }
}
