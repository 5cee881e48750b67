// Stand-in for the UI engine's loader task: it marks the loader initialized and posts the
// completion to the handler.
package loader;

import android.content.Context;
import android.os.Handler;

import support.InitCompletion;

public final class InitTask implements Runnable {
    public final EngineLoader loader;
    public final Context context;
    public final Handler handler;
    public final InitCompletion completion;
    public final int kind;

    public InitTask(EngineLoader loader, Context context, Handler handler, InitCompletion completion, int kind) {
        this.loader = loader;
        this.context = context;
        this.handler = handler;
        this.completion = completion;
        this.kind = kind;
    }

    @Override
    public void run() {
        loader.initialized = true;
        handler.post(completion);
    }
}
