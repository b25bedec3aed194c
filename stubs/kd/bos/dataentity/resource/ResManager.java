/*
 * Stand-in of the host platform's resource manager: there is one language, so the given text is
 * returned, with {0}, {1}... replaced by the arguments.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
