package kd.bos.logging;

import java.util.logging.Logger;

/** Stand-in for the platform's log factory, over java.util.logging. */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(Logger.getLogger(type.getName()));
    }
}
