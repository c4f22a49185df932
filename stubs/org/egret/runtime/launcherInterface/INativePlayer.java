// Stand-in for the Egret runtime's player interface (org.egret.runtime.launcherInterface.INativePlayer):
// only its INativeInterface, the native function the game calls by name, is used.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
    interface INativeInterface {
        void callback(String message);
    }
}
