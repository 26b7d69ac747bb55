/*
 * Serializes objects to and from XML files among the plugin's resources, using one XStream
 * instance per object. The constructor sets up that instance, then calls the subclass hook
 * initXStream, which configures it through getStream. read and write then share the configured
 * instance. Because the hook runs inside this constructor, subclass field initializers have not
 * yet run when it executes.
 */
package com.drametia.mole.reportctrl.util.persistent;

import com.drametia.mole.reportctrl.frame.ReportCtrlPlugin;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.IOUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;

public abstract class AbstractPersistent {
    private XStream strem = new XStream();

    public AbstractPersistent() {
        super();

        // let XStream resolve classes through the plugin's class loader
        CompositeClassLoader classLoader = new CompositeClassLoader();
        classLoader.add(ReportCtrlPlugin.class.getClassLoader());
        this.strem.setClassLoader(classLoader);
        // Permits deserialization of types under the com.drametia packages.
        this.strem.allowTypesByWildcard(new String[] { "com.drametia.**" });
        this.initXStream();
    }

    public XStream getStream() {
        return this.strem;
    }

    public abstract void initXStream();

    public Object read(String filePath) throws IOException {
        Object result = null;
        InputStreamReader reader = null;
        try {
            InputStream in = ResourceManager.getFileAsInputStream(
                    ReportCtrlPlugin.class,
                    filePath);
            // Decodes the resource as UTF-8, the same encoding write uses.
            reader = new InputStreamReader(in, "UTF-8");
            result = this.getStream().fromXML(reader);
        } finally {
            IOUtil.close(reader);
        }
        return result;
    }

    public void write(Object obj, String filePath) throws IOException {
        // A null object leaves the existing file untouched.
        if (obj == null) {
            return;
        }
        URL url = ResourceManager.getResource(ReportCtrlPlugin.class, filePath);
        // FileLocator turns the bundle resource URL into a file URL so its path can be opened;
        // FileOutputStream then overwrites that file.
        url = FileLocator.toFileURL(url);
        String file = url.getPath();
        Writer writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file), "UTF-8"));
            this.getStream().toXML(obj, writer);
        } finally {
            IOUtil.close(writer);
        }
    }
}
