// Stand-in for the host server's class.
package org.graylog2.shared.utilities;

import java.util.Locale;

public class StringUtils {
    public static String f(String format, Object... args) {
        return String.format(Locale.ENGLISH, format, args);
    }
}
