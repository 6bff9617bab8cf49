// Stand-in for Voxy's Logger: joins the message parts and logs them through slf4j.
package me.cortex.voxy.common;

import java.util.Arrays;
import java.util.stream.Collectors;
import org.slf4j.LoggerFactory;

public class Logger {
    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger("Voxy");

    public static void info(Object... message) {
        LOG.info(join(message));
    }

    public static void warn(Object... message) {
        Throwable thrown = last(message);
        if (thrown != null) {
            LOG.warn(join(message), thrown);
        } else {
            LOG.warn(join(message));
        }
    }

    private static Throwable last(Object[] message) {
        return message.length > 0 && message[message.length - 1] instanceof Throwable t ? t : null;
    }

    private static String join(Object[] message) {
        return Arrays.stream(message).filter(part -> !(part instanceof Throwable))
                .map(String::valueOf).collect(Collectors.joining(" "));
    }
}
