package kd.opmc.epa.business.application.service.scheme;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核方案-考核对象应用服务（epa_assessobject）
 */
public class AssessObjectApplicationService {

    /**
     * 录入结果时，为方案中尚无考核对象的绩效档案各生成一条考核对象
     */
    public DynamicObject[] saveAssessObjectWithInput(long schemeId, DynamicObjectCollection entries, DynamicObject activity) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_assessobject");
        List<DynamicObject> saved = new ArrayList<>();
        for (DynamicObject entry : entries) {
            DynamicObject perfFile = entry.getDynamicObject("perffile");
            if (helper.query("id", new QFilter[]{new QFilter("scheme", "=", schemeId),
                    new QFilter("perfile", "=", perfFile.getPkValue())}).length > 0) {
                continue;
            }
            DynamicObject assessObject = helper.generateEmptyDynamicObject();
            assessObject.set("scheme", schemeId);
            assessObject.set("perfile", perfFile);
            long versionId = perfFile.getLong("sourcevid");
            assessObject.set("perffilev", versionId == 0L ? perfFile.getPkValue() : versionId);
            assessObject.set("employee", entry.getDynamicObject("employee"));
            assessObject.set("assgroup", entry.getLong("group"));
            assessObject.set("assessscope", entry.getLong("assessscope"));
            helper.save(new DynamicObject[]{assessObject});
            saved.add(assessObject);
        }
        return saved.toArray(new DynamicObject[0]);
    }
}
