/*
 * Save plugin that inherits all its behavior from HRDataBaseOp unchanged.
 */
package kd.opmc.epa.opplugin.web.scheme;

import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public final class AssessGroupSaveOp extends HRDataBaseOp {
}
