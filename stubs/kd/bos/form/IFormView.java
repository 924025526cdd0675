/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

/** The view of an open form. */
public interface IFormView {
    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();
}
