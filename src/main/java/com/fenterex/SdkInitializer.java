/*
 * Loads GameData for the context, turns DebugConfig.debug on when getDebug returns 1, and stores
 * common SDK parameters carrying GameCore's refer value in GameCore.sdkCommonParams, all as static
 * state.
 */
package com.fenterex;

import android.content.Context;

import com.fenterex.lib.core.GameCore;
import com.fenterex.lib.model.SDKCommonParams;
import com.fenterex.lib.model.init.GameData;

public class SdkInitializer {

    public static GameData gameData;

    public interface InitCallback {
        void onSuccess();
        void onFailure();
    }

    public InitCallback callback;

    public static void init(Context context) {
        gameData = GameData.get(context);
        DebugConfig.debug = SdkInitializer.gameData.getDebug() == 1;
        SDKCommonParams.Builder params = new SDKCommonParams.Builder();
        params.refer = GameCore.getRefer(context);
        GameCore.sdkCommonParams = new SDKCommonParams(params);
    }
}
