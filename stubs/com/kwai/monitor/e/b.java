// Stand-in for an internal class of the Kuaishou Turbo monitor SDK (com.kwai.monitor.e.b), whose
// a(tag, version, enable, ...) turns the SDK's debug log on; the call is recorded in TurboAgent.calls.
package com.kwai.monitor.e;

import com.kwai.monitor.log.TurboAgent;

public class b {
    private b() {
    }

    public static void a(String tag, String version, boolean enable, boolean toFile) {
        TurboAgent.calls.add("b.a(" + tag + ", " + version + ", " + enable + ", " + toFile + ")");
    }
}
