/*
 * Stand-in of the host platform's business-rule validator base, not this project's code: the host
 * attaches such validators to an operation from its rule configuration (operations.properties here).
 */
package kd.hr.hbp.business.bizrule.validate.validator;

import kd.bos.entity.validate.AbstractValidator;

public abstract class AbstractHRBizRuleBaseValidator extends AbstractValidator {
}
