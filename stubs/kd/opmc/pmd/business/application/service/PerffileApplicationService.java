/*
 * Replacement of the performance-file application, not this project's code: reads performance
 * files (pmd_perffile) from the store. Every version of a file is a row; the current version has
 * iscurrentversion set and its id equal to boid.
 */
package kd.opmc.pmd.business.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PerffileApplicationService {
    /** The files (any version) with the given ids; whole rows, so id and dotted selectors read. */
    public DynamicObject[] getPerffileListByIds(String selectors, List<Long> ids) {
        return BusinessDataServiceHelper.load("pmd_perffile", selectors, new QFilter[] {new QFilter("id", "in", ids)});
    }
}
