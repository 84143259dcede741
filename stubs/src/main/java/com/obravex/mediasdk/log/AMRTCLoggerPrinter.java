// Stand-in for the media layer: the printer through which the media layer logs.
package com.obravex.mediasdk.log;

import java.util.Map;

public interface AMRTCLoggerPrinter {

    void printRecord(String module, String event, Map<String, String> params);

    void printInfo(String tag, String msg);

    void printDebug(String tag, String msg);

    void printWarn(String tag, String msg);

    void printError(String tag, String msg, Throwable throwable);

    void printEvent(String module, String event, Map<String, String> params);
}
