package vmw.org.apache.commons.logging;

import com.vmware.mobile.share.Logger;

public class Log {
    private Logger _Logger;

    public Log(Logger logger) {
        _Logger = logger;
    }

    /**
     * Always true, so callers that guard debug output never skip building the message.
     */
    public boolean isDebugEnabled() {
        return true;
    }

    public void debug(String msg) {
        // debug output is written through the categorized info log
        _Logger.infoCat(msg);
    }

    public void debug(Throwable t) {
        _Logger.infoCat(t.getMessage(), t);
    }

    public void debug(String msg, Throwable t) {
        _Logger.infoCat(msg, t);
    }

    public void warn(String msg) {
        _Logger.warn(msg);
    }

    public void warn(String msg, Throwable t) {
        // warnings that carry a throwable are logged at error level
        _Logger.error(msg, t);
    }

    public void error(String msg) {
        _Logger.error(msg);
    }

    /**
     * A throwable without a message passes a null message; a null throwable throws
     * NullPointerException here.
     */
    public void error(Throwable t) {
        _Logger.error(t.getMessage(), t);
    }

    public void error(String msg, Throwable t) {
        _Logger.error(msg, t);
    }
}
