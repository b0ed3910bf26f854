/* Stand-in for the Eclipse workbench (org.eclipse.ui), written for this project's plug-ins; not Eclipse's code. */
package org.eclipse.ui.plugin;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Base of a plug-in's activator. Its preference store is a JFace PreferenceStore kept in
 * ~/.knime-stub/&lt;activator class name&gt;.prefs, loaded on first use and saved by its save() (and on stop).
 */
public abstract class AbstractUIPlugin implements BundleActivator {

    private PreferenceStore m_store;

    @Override
    public void start(final BundleContext context) throws Exception {
    }

    @Override
    public void stop(final BundleContext context) throws Exception {
        if (m_store != null && m_store.needsSaving()) {
            m_store.save();
        }
    }

    public synchronized IPreferenceStore getPreferenceStore() {
        if (m_store == null) {
            File dir = new File(System.getProperty("user.home"), ".knime-stub");
            dir.mkdirs();
            File file = new File(dir, getClass().getName() + ".prefs");
            m_store = new PreferenceStore(file.getPath());
            if (file.exists()) {
                try {
                    m_store.load();
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read preferences from " + file, e);
                }
            }
        }
        return m_store;
    }
}
