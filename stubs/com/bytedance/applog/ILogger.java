// Stand-in for the ByteDance AppLog SDK's logger interface (com.bytedance.applog.ILogger), the type
// InitConfig.setLogger takes; the AppLog stand-in writes its lines to it.
package com.bytedance.applog;

public interface ILogger {
    void log(String msg, Throwable t);
}
