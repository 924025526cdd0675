/*
 * Marks an assess group as the default of its scheme once the operation's transaction ends. The
 * scheme and group ids arrive as string options. They are parsed and handed, group id first, to
 * AssessGroupApplicationService.changeDefaultGroup.
 */
package kd.opmc.epa.opplugin.web.scheme.objscope;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;

/**
 * 设置考核组默认
 */
public final class SetDefaultGroupOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(SetDefaultGroupOp.class);

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs args) {
        String paramSchemeId = getOption().getVariableValue("param_schemeId", "");
        String paramGroupId = getOption().getVariableValue("param_groupId", "");
        // If either id is missing, the change is skipped with a warning log instead of failing the
        // operation.
        if (StringUtils.isEmpty(paramSchemeId) || StringUtils.isEmpty(paramGroupId)) {
            LOG.warn("SetDefaultGroupOp_param,paramSchemeId:{},paramGroupId:{}",
                    paramSchemeId, paramGroupId);
            return;
        }
        AssessGroupApplicationService assessGroupApplicationService =
                new AssessGroupApplicationService();
        // Long.parseLong throws NumberFormatException on non-numeric text, so any non-empty id
        // must be a plain number.
        assessGroupApplicationService.changeDefaultGroup(Long.parseLong(paramGroupId),
                Long.parseLong(paramSchemeId));
    }
}
