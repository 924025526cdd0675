/*
 * Builds, for one activity node, the content areas of an assess form with their preset
 * permissions, without saving anything. The form's areaconfentry rows are walked in order, the
 * summary area is skipped, and each remaining row becomes a ContentAreaEntry. Its flags and
 * settings are read from PermissionAreaMap under a key that MapKeyUtils builds from the node and
 * area ids, with role and field ids 0. Seqs are numbered so that they do not collide with seqs the
 * node already has in the VO, leaving the caller to merge the two lists.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.permission.utils.PermissionAreaMap;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

/**
 * The preset content areas of a dynamic-permission configuration.
 */
public final class PresetPermissionUtils {

    /** 汇总信息区 */
    private static final long SUMMARY_AREA_ID = 1960097310314606592L;

    /**
     * Only static methods; no instances.
     */
    private PresetPermissionUtils() {
    }

    /**
     * The areas of the assess form (its areaconfentry rows) other than the summary area, as the
     * node shows them with the preset permissions, in the form's order. Their seqs count from 1
     * and skip the seqs the node's configured areas already hold.
     */
    public static List<ContentAreaEntry> processResultAndCompleteContentAreaExcludeSummary(
            DynamicPermissionConfigVO vo, long assessFormId, Long activityNodeId) {
        // Seqs of the node's configured areas. A null map or no list for the node leaves the set
        // empty, so numbering runs 1, 2, 3 and so on.
        Set<Integer> takenSeqs = new HashSet<>();
        if (vo.getContentAreaEntriesMap() != null && vo.getContentAreaEntriesMap().get(activityNodeId) != null) {
            vo.getContentAreaEntriesMap().get(activityNodeId).forEach(area -> takenSeqs.add(area.getSeq()));
        }
        List<ContentAreaEntry> areaEntries = new ArrayList<>(10);
        DynamicObject assessForm = new HRBaseServiceHelper("epa_assessform").queryOne(assessFormId);
        if (assessForm == null) {
            // A missing assess form gives an empty list.
            return areaEntries;
        }
        int seq = 0;
        for (DynamicObject areaConf : assessForm.getDynamicObjectCollection("areaconfentry")) {
            long areaRegId = areaConf.getLong("areareg.id");
            if (areaRegId == SUMMARY_AREA_ID) {
                continue;
            }
            // Advances to the next seq not taken. With taken seqs {1, 3}, the first area gets 2,
            // the second 4 and the third 5.
            do {
                seq++;
            } while (takenSeqs.contains(seq));
            // Role and field ids are 0 for area-level keys: node 5 and area 7 give "5_0_7_0". A
            // null node id is concatenated as the text "null".
            String key = MapKeyUtils.getAreaCombineKey(activityNodeId, 0L, areaRegId, 0L);
            ContentAreaEntry areaEntry = new ContentAreaEntry();
            areaEntry.setAreapageId(areaRegId);
            areaEntry.setAreapageInsId((Long) areaConf.getPkValue());
            String areaName = areaConf.getString("areacustname");
            // The form's custom area name wins; an empty one falls back to the registered area's
            // name.
            areaEntry.setAreapageInsname(areaName.isEmpty() ? areaConf.getString("areareg.name") : areaName);
            areaEntry.setSeq(seq);
            areaEntry.setAreaModify(PermissionAreaMap.getAreaUpdate(key));
            areaEntry.setAreaDisplay(PermissionAreaMap.getAreaDisplay(key));
            areaEntry.setAreaDisplaySetting(PermissionAreaMap.getAreaDisplayMapValue(key));
            areaEntry.setAreaUpdateSetting(PermissionAreaMap.getAreaUpdateMapValue(key));
            // Preset areas start with no field entries.
            areaEntry.setFieldEntries(new ArrayList<>(10));
            areaEntries.add(areaEntry);
        }
        return areaEntries;
    }
}
