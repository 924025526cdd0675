/*
 * Reads one epa_dynamicpermission record into a DynamicPermissionConfigVO and writes such a VO
 * back onto the same record. The getter copies the three references and turns the areaentry rows
 * into ContentAreaEntry lists grouped by activity node id. The updater reverses that mapping field
 * by field, so a column added on one side must be added on the other. Field entries travel as a
 * JSON list of maps in the text column fieldentries: the getter parses it and the updater
 * serializes it. Writing replaces rows only for the nodes that are keys of the VO's map, so a VO
 * read for one node can be written back without disturbing other nodes.
 */
package kd.opmc.epa.business.application.service.dynpermission;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

/**
 * Reads and writes dynamic-permission configurations (epa_dynamicpermission). The content areas
 * of each activity node are the rows of its entry areaentry.
 */
public class DynPermissionConfigService {

    /**
     * Entity name shared by the getter and the updater, which address the same record by its
     * primary key.
     */
    private static final String ENTITY = "epa_dynamicpermission";

    /**
     * The configuration with its execute scheme, performance workflow and assess form, and the
     * content areas of the node given (of every node when it is null), in seq order.
     */
    public DynamicPermissionConfigVO getDynamicPermissions(Long permissionId, Long activityNodeId) {
        DynamicPermissionConfigVO vo = new DynamicPermissionConfigVO();
        vo.setPermissionId(permissionId);
        // The map is set before the lookup, so callers get an empty map rather than null even when
        // the record is missing; a LinkedHashMap keeps nodes in the order their first row appears.
        vo.setContentAreaEntriesMap(new LinkedHashMap<>(8));
        DynamicObject permission = new HRBaseServiceHelper(ENTITY).queryOne(permissionId);
        if (permission == null) {
            // A missing record yields a VO holding only the id and the empty map; the three
            // references stay unset.
            return vo;
        }
        vo.setExcuteScheme(permission.getDynamicObject("excutescheme"));
        vo.setPerfWorkflow(permission.getDynamicObject("perfworkflow"));
        vo.setAssessForm(permission.getDynamicObject("assessform"));
        for (DynamicObject area : permission.getDynamicObjectCollection("areaentry")) {
            long nodeId = area.getLong("activitynode");
            // A null node id keeps every row; otherwise the Long is unboxed against the primitive
            // nodeId, so the ids are compared by value.
            if (activityNodeId != null && activityNodeId != nodeId) {
                continue;
            }
            ContentAreaEntry areaEntry = new ContentAreaEntry();
            areaEntry.setAreapageId(area.getLong("areapageid"));
            areaEntry.setAreapageInsId(area.getLong("areapageinsid"));
            areaEntry.setAreapageInsname(area.getString("areapageinsname"));
            areaEntry.setSeq(area.getInt("seq"));
            areaEntry.setAreaModify(area.getBoolean("areamodify"));
            areaEntry.setAreaDisplay(area.getBoolean("areadisplay"));
            areaEntry.setAreaDisplaySetting(area.getString("areadisplaysetting"));
            areaEntry.setAreaUpdateSetting(area.getString("areaupdatesetting"));
            String fieldEntries = area.getString("fieldentries");
            // An empty fieldentries string becomes an empty list; any other text is parsed as a
            // JSON array of objects, the form the updater writes with toJSONString.
            areaEntry.setFieldEntries(fieldEntries.isEmpty() ? new ArrayList<>(10)
                    : JSON.parseObject(fieldEntries, new TypeReference<List<Map<String, Object>>>() { }));
            // Creates the node's list on its first row and appends the rows in collection order.
            vo.getContentAreaEntriesMap().computeIfAbsent(nodeId, k -> new ArrayList<>(10)).add(areaEntry);
        }
        // Rows arrive in collection order, not by seq, so each node's list is sorted afterwards;
        // seqs 3,1,2 become 1,2,3, and List.sort is stable, so equal seqs keep row order.
        vo.getContentAreaEntriesMap().values().forEach(areas -> areas.sort((a, b) -> Integer.compare(a.getSeq(), b.getSeq())));
        return vo;
    }

    /** Writes the configuration's references and the content areas of its nodes. */
    public void updateDynamicPermission(DynamicPermissionConfigVO vo) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        DynamicObject permission = helper.queryOne(vo.getPermissionId());
        // A missing record writes nothing and reports nothing to the caller.
        if (permission == null) {
            return;
        }
        // The references are overwritten with whatever the VO holds, including null.
        permission.set("excutescheme", vo.getExcuteScheme());
        permission.set("perfworkflow", vo.getPerfWorkflow());
        permission.set("assessform", vo.getAssessForm());
        DynamicObjectCollection areaRows = permission.getDynamicObjectCollection("areaentry");
        Map<Long, List<ContentAreaEntry>> areasByNode = vo.getContentAreaEntriesMap();
        // A null map leaves every row as it is. Otherwise rows of the mapped nodes are removed
        // before new ones are added. With rows for nodes A and B and a map holding only A, B's
        // rows stay and A's are replaced. A key with an empty list clears that node's rows.
        if (areasByNode != null) {
            areaRows.removeIf(area -> areasByNode.containsKey(area.getLong("activitynode")));
            areasByNode.forEach((nodeId, areas) -> areas.forEach(areaEntry -> {
                DynamicObject area = areaRows.addNew();
                area.set("activitynode", nodeId);
                area.set("areapageid", areaEntry.getAreapageId());
                area.set("areapageinsid", areaEntry.getAreapageInsId());
                area.set("areapageinsname", areaEntry.getAreapageInsname());
                area.set("seq", areaEntry.getSeq());
                area.set("areamodify", areaEntry.getAreaModify());
                area.set("areadisplay", areaEntry.getAreaDisplay());
                area.set("areadisplaysetting", areaEntry.getAreaDisplaySetting());
                area.set("areaupdatesetting", areaEntry.getAreaUpdateSetting());
                area.set("fieldentries", JSON.toJSONString(areaEntry.getFieldEntries()));
            }));
        }
        // One save writes the header references and the entry rows together.
        helper.save(new DynamicObject[] { permission });
    }
}
