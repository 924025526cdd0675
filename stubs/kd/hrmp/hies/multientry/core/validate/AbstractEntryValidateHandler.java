/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.hrmp.hies.multientry.core.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

/** A custom row validator of an entry import. */
public abstract class AbstractEntryValidateHandler {
    public abstract ValidatorOrderEnum setValidatorRole();

    public abstract void validate(List<EntryImptBillData> rows, ImportLog log);
}
