package kd.opmc.epa.business.application.service.calibration;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Calibration activity objects (epa_calibactobj) and calibration group objects (epa_calibgroupobj).
 */
public class CalibActObjApplicationService {

    /** Deletes the calibration activity and group objects of the given evaluation objects. */
    public void delActObjAndGroupObjByEvalObjId(List<Long> evalObjIds) {
        QFilter[] byEvalObj = {new QFilter("actevalobj", "in", evalObjIds)};
        new HRBaseServiceHelper("epa_calibgroupobj").deleteByFilter(byEvalObj);
        new HRBaseServiceHelper("epa_calibactobj").deleteByFilter(byEvalObj);
    }
}
