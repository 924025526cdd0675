/*
 * Customises the export of calibration task entries. afterInitContext stores the group id in the
 * custom parameters and builds the file name. beforeCreateHeaderColumn rebuilds the column list:
 * name and number come first, the clop column gets level items, text columns follow bcsop and
 * ocsop, some keys are dropped, and six columns are added at the end. beforeWriteData then fills
 * those added columns row by row from each row's entity. The header and data steps share column
 * keys, so a key added in one must be written in the other.
 */
package kd.opmc.epa.opplugin.web.calibration.task;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.common.dto.KeyValue;
import kd.hrmp.hies.multientry.common.dto.FieldHeaderWriterFormat;
import kd.hrmp.hies.multientry.common.plugin.expt.AfterInitContextArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.BeforeWriteDataEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.HREntryExportPlugin;
import kd.opmc.epa.business.utils.BizScoreAndLevelUtils;

public class CalibTaskExportOp implements HREntryExportPlugin {
    /**
     * Used only to create an empty calibration record, which the code rule needs to produce a
     * number for the file name.
     */
    private final static HRBaseServiceHelper CALIB_RECORD_SERVICE = HRBaseServiceHelper.create("epa_calibrecord");


    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        // Assumes the model has calibgroup set and that its primary key is a Long.
        DynamicObject calibGroup = (DynamicObject) args.getDataModel().getValue("calibgroup");
        Long pkValue = (Long) calibGroup.getPkValue();
        ConcurrentHashMap<String, Object> concurrentHashMap = new ConcurrentHashMap<>();
        concurrentHashMap.put("group",pkValue);
        args.setCustomParams(concurrentHashMap);
        String fileName = ResManager.loadKDString("校准任务数据导出_", "TaskExportPluginOp_2", "opmc-epa-opplugin");
        // Month and day only, with no year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");
        String format = dateFormat.format(System.currentTimeMillis());
        DynamicObject calibRecord = CALIB_RECORD_SERVICE.generateEmptyDynamicObject();
        // The file name is the localized prefix, then month-day, then this code-rule number for
        // epa_calibrecord.
        String number = CodeRuleServiceHelper.getNumber("epa_calibrecord", calibRecord, null);
        String resultFilename = fileName+format+number;
        args.setFileName(resultFilename);

    }

    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        //自定义字段追加
        LinkedHashMap<String, List<KeyValue>> fieldCaptionsMap = args.getFieldCaptions();
        // The export must have an "entryentity" caption list, because it is cleared and refilled
        // below.
        List<KeyValue> fieldCaptions = fieldCaptionsMap.get("entryentity");
        List<KeyValue> cloneList = new ArrayList<>();
        //校准任务追加字段
        KeyValue nameKeyValue = new KeyValue("name", ResManager.loadKDString("姓名", "TaskExportPluginOp_0", "opmc-epa-opplugin"),
                new Object[]{new FieldHeaderWriterFormat()}, 1);
        // Name takes seq 1 and number takes seq 2, so every later column counts up from 3.
        KeyValue numberKeyValue = new KeyValue("number", ResManager.loadKDString("工号", "TaskExportPluginOp_1", "opmc-epa-opplugin"),
                new Object[]{new FieldHeaderWriterFormat()}, 2);
        cloneList.add(nameKeyValue);
        cloneList.add(numberKeyValue);

        Integer seq = 3;
        Iterator<KeyValue> iterator = fieldCaptions.iterator();
        // 遍历原始列,按新顺序复制到新列表
        while (iterator.hasNext()) {
            KeyValue keyValue = iterator.next();
            String key = keyValue.getKey();
            //替换组合类型的值为下拉值
            if ("clop".equals(key)) {
                DynamicObject calibGroupDyn = (DynamicObject) args.getDataModel().getValue("calibgroup");
                DynamicObject perfLevelDyn=calibGroupDyn.getDynamicObject("perflevel");
                Map<String, String> levelMap = BizScoreAndLevelUtils.getLevelMapByPerfLevelDyn(perfLevelDyn, "seq", "levelname");
                if (levelMap != null) {
                    List<ValueMapItem> combos = new ArrayList<ValueMapItem>(10);
                    for (Map.Entry<String, String> seqLevelNameEntry : levelMap.entrySet()) {
                        ValueMapItem item = new ValueMapItem();
                        item.setImageKey(seqLevelNameEntry.getKey());
                        item.setName(new LocaleString(seqLevelNameEntry.getValue()));
                        item.setValue(seqLevelNameEntry.getKey());
                        combos.add(item);
                    }
                    ((ComboProp) ((FieldHeaderWriterFormat) keyValue.getExtend()[0])
                            .getProp()).setComboItems(combos);
                }
            }

            // perffilenumber is kept with seq 0 and does not move the counter.
            if ("perffilenumber".equals(key)) {
                KeyValue keyValueClone = new KeyValue(keyValue.getKey(), keyValue.getValue(), keyValue.getExtend(), 0);
                cloneList.add(keyValueClone);
            }else if ("bcsop".equals(key)){
                KeyValue keyValueClone = new KeyValue(keyValue.getKey(), keyValue.getValue(), keyValue.getExtend(), seq++);
                cloneList.add(keyValueClone);
                KeyValue bclopText = new KeyValue("bcloptext", ResManager.loadKDString("上一环节校准等级", "TaskExportPluginOp_3", "opmc-epa-opplugin"), new Object[]{new FieldHeaderWriterFormat()}, seq++);
                cloneList.add(bclopText);
            } else if ("ocsop".equals(key)) {
                KeyValue keyValueClone = new KeyValue(keyValue.getKey(), keyValue.getValue(), keyValue.getExtend(), seq++);
                cloneList.add(keyValueClone);
                KeyValue oclopText = new KeyValue("ocloptext", ResManager.loadKDString("原始等级", "TaskExportPluginOp_4", "opmc-epa-opplugin"), new Object[]{new FieldHeaderWriterFormat()}, seq++);
                cloneList.add(oclopText);
            } else {
                // These columns are left out: bclop and oclop are shown through the text columns,
                // and perffilev data through the name, number and job columns.
                if ("entryentity_id".equals(key) || "bclop".equals(key) || "oclop".equals(key) || "perffilev".equals(key)) {
                    continue;
                }

                KeyValue keyValueClone = new KeyValue(keyValue.getKey(), keyValue.getValue(), keyValue.getExtend(), seq++);
                cloneList.add(keyValueClone);
            }
        }
        //追加附加列
        KeyValue description = new KeyValue("description", ResManager.loadKDString("校准说明", "TaskExportPluginOp_5", "opmc-epa-opplugin"), new Object[]{new FieldHeaderWriterFormat()}, seq++);
        cloneList.add(description);
        KeyValue adminorg = new KeyValue("adminorg", ResManager.loadKDString("行政组织", "TaskExportPluginOp_6", "opmc-epa-opplugin"), new Object[]{new FieldHeaderWriterFormat()}, seq++);
        cloneList.add(adminorg);
        KeyValue position = new KeyValue("position", ResManager.loadKDString("岗位", "TaskExportPluginOp_7", "opmc-epa-opplugin"), new Object[]{new FieldHeaderWriterFormat()}, seq++);
        cloneList.add(position);
        KeyValue jobname = new KeyValue("jobname", ResManager.loadKDString("职位", "TaskExportPluginOp_8", "opmc-epa-opplugin"), new Object[]{new FieldHeaderWriterFormat()}, seq++);
        cloneList.add(jobname);
        KeyValue joblevel = new KeyValue("joblevel", ResManager.loadKDString("职级", "TaskExportPluginOp_9", "opmc-epa-opplugin"), new Object[]{new FieldHeaderWriterFormat()}, seq++);
        cloneList.add(joblevel);
        KeyValue jobseq = new KeyValue("jobseq", ResManager.loadKDString("职位序列", "TaskExportPluginOp_10", "opmc-epa-opplugin"), new Object[]{new FieldHeaderWriterFormat()}, seq++);
        cloneList.add(jobseq);

        // The list held by the caption map is refilled in place, so the map reflects the new order
        // without a put.
        fieldCaptions.clear();
        for (KeyValue keyValue : cloneList) {
            fieldCaptions.add(keyValue);
        }
    }

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        //赋值原始等级,校准前等级显示的文本
        List<Map<String, Object>> rows = args.getRows();
        // Each row has an "obj" entity and a "cells" map. Every cell is a map whose "val" entry is
        // the value written.
        int dataRange = rows.size();
        for (int i = 0; i < dataRange; i++) {
            Map<String, Object> row = rows.get(i);
            // The level map is keyed by level seq and built from the group's level standard.
            DynamicObject calibGroupDyn = (DynamicObject) args.getDataModel().getValue("calibgroup");
            DynamicObject perfLevelDyn=calibGroupDyn.getDynamicObject("perflevel");
            Map<String, String> levelMap = BizScoreAndLevelUtils.getLevelMapByPerfLevelDyn(perfLevelDyn, "seq", "levelname");

            HashMap<String, HashMap<String,Object>> cells = (HashMap) row.get("cells");
            DynamicObject obj = (DynamicObject) rows.get(i).get("obj");
            DynamicObject perffilev = obj.getDynamicObject("perffilev");
            if (perffilev != null) {
                // These cells exist only because the header step added them; a missing key would
                // give a null cell here.
                cells.get("name").put("val", perffilev.get("employee.name"));
                cells.get("number").put("val", perffilev.get("employee.empnumber"));
                if (perffilev.get("job.name") != null) {
                    // Localized names are reduced to the current language's text; a null name
                    // leaves the cell as exported.
                    cells.get("jobname").put("val", ((OrmLocaleValue) perffilev.get("job.name")).getLocaleValue());
                }
                if (perffilev.get("joblevel.name") != null) {
                    cells.get("joblevel").put("val", ((OrmLocaleValue) perffilev.get("joblevel.name")).getLocaleValue());
                }
                if (perffilev.get("jobseq.name") != null) {
                    cells.get("jobseq").put("val", ((OrmLocaleValue) perffilev.get("jobseq.name")).getLocaleValue());
                }
            }

            HashMap<String, Object> bcloptext = cells.get("bcloptext");
            if (bcloptext != null && levelMap != null) {
                // The stored level seq is looked up to give its level name; a seq not in the map
                // writes null, and without a level map the cell is left as exported.
                bcloptext.put("val", levelMap.get(obj.get("bclop")));
            }
            HashMap<String, Object> ocloptext = cells.get("ocloptext");
            if (ocloptext != null && levelMap != null) {
                ocloptext.put("val", levelMap.get(obj.get("oclop")));
            }
            // Assumes every row has a calibgroupobj.
            cells.get("description").put("val", obj.getDynamicObject("calibgroupobj").get("description"));
            DynamicObject perffilevDy = obj.getDynamicObject("perffilev");
            if (perffilevDy != null) {
                if (perffilevDy.get("adminorg.name") != null) {
                    cells.get("adminorg").put("val", ((OrmLocaleValue) perffilevDy.get("adminorg.name")).getLocaleValue());
                }
            }
            if (perffilevDy != null) {
                if (perffilevDy.get("position.name") != null) {
                    cells.get("position").put("val", ((OrmLocaleValue) perffilevDy.get("position.name")).getLocaleValue());
                }
            }
            // Only zero scores are rewritten, and only when a csop cell exists. compareTo ignores
            // scale, so 0.00 also becomes the string "0", while 85.5 is left as exported.
            BigDecimal csop = obj.getBigDecimal("csop");
            if (csop!=null) {
                if(csop.compareTo(BigDecimal.ZERO)==0){
                    if (cells.get("csop") != null) {
                        cells.get("csop").put("val", "0");
                    }
                }
            }

        }

    }
}
