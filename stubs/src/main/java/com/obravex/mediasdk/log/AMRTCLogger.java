// Stand-in for the media layer: its logger, which writes through the printer the SDK installs.
package com.obravex.mediasdk.log;

public class AMRTCLogger {

    private static volatile AMRTCLoggerPrinter printer;

    public static void init(AMRTCLoggerPrinter loggerPrinter) {
        printer = loggerPrinter;
    }

    public static void debug(String tag, String msg) {
        AMRTCLoggerPrinter p = printer;
        if (p != null) {
            p.printDebug(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        AMRTCLoggerPrinter p = printer;
        if (p != null) {
            p.printInfo(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        AMRTCLoggerPrinter p = printer;
        if (p != null) {
            p.printWarn(tag, msg);
        }
    }

    public static void error(String tag, String msg, Throwable throwable) {
        AMRTCLoggerPrinter p = printer;
        if (p != null) {
            p.printError(tag, msg, throwable);
        }
    }
}
