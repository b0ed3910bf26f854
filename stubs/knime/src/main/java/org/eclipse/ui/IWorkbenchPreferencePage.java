/* Stand-in for the Eclipse workbench (org.eclipse.ui), written for this project's plug-ins; not Eclipse's code. */
package org.eclipse.ui;

import org.eclipse.jface.preference.IPreferencePage;

public interface IWorkbenchPreferencePage extends IPreferencePage {

    /**
     * Unlike Eclipse's, this IWorkbench stub declares no methods.
     */
    void init(IWorkbench workbench);
}
