// Stand-in for the quadavel stage engine's load/finish callback.
package com.quadavel.engine.base.stage2.callback;

import com.quadavel.engine.base.stage2.StageState;

public interface StageListener {
    void onStageLoaded(StageState st);

    void onStageFinished(StageState st);
}
