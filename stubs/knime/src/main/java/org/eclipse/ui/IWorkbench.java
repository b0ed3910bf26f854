/* Stand-in for the Eclipse workbench (org.eclipse.ui), written for this project's plug-ins; not Eclipse's code. */
package org.eclipse.ui;

/** The workbench a preference page is opened in; no workbench runs here. */
public interface IWorkbench {
}
