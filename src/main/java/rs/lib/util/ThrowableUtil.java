package rs.lib.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableUtil {

    public static String getStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
