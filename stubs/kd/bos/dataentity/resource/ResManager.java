/* Stand-in for the platform's resource manager: the given text is the only language. */
package kd.bos.dataentity.resource;

import java.util.regex.Matcher;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    /** Fills %1, %2... by position and each %s in order from the args. */
    public static String loadResFormat(String text, String key, String project, Object... args) {
        for (int i = args.length; i > 0; i--) {
            text = text.replace("%" + i, String.valueOf(args[i - 1]));
        }
        for (Object arg : args) {
            text = text.replaceFirst("%s", Matcher.quoteReplacement(String.valueOf(arg)));
        }
        return text;
    }
}
