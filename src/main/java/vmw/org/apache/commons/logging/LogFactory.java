/*
 * Builds Log wrappers around the platform Logger, chosen either by a class or by a fully qualified
 * class name.
 */
package vmw.org.apache.commons.logging;

import com.vmware.mobile.share.Logger;

public class LogFactory {
    public LogFactory() {}

    public static Log getLog(Class clazz) {
        return new Log(Logger.getLogger(clazz));
    }

    public static Log getLog(String name) {
        Class clazz = LogFactory.class;
        try {
            // Loading by name also runs that class's static initializers.
            clazz = Class.forName(name);
        } catch (Exception e) {
            // unknown class name: fall back to LogFactory's logger
        }
        return new Log(Logger.getLogger(clazz));
    }
}
