/*
 * A Runnable that carries one of two kinds of deferred work: synthesizing a key event through
 * KeySynthesizer, or finishing engine-loader initialization. The first constructor stores a
 * caller-chosen kind for the key path. The second always sets kind 2, which run handles in its
 * default branch. The fields are untyped and cast back in run, so kind must agree with the
 * constructor that was used.
 */
package app.platform;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import global.AppContext;
import loader.EngineLoader;
import loader.InitTask;
import startup.StartupHandler;
import support.InitCompletion;
import support.KeyMapping;

public final class DeferredTask implements Runnable {
    public final Object owner;
    public final Object target;
    public final Object extra;
    public final long timestamp;
    public final int kind;

    /**
     * extra holds the KeyEvent whose event time is forwarded to synthesize together with
     * timestamp.
     */
    public DeferredTask(KeySynthesizer owner, KeyMapping target, long timestamp, KeyEvent event, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
        this.timestamp = timestamp;
        this.extra = event;
    }

    public DeferredTask(StartupHandler owner, EngineLoader target, Handler extra, long timestamp) {
        this.kind = 2;
        this.owner = owner;
        this.target = target;
        this.extra = extra;
        this.timestamp = timestamp;
    }

    // kinds 0 and 1 synthesize a key event; any other kind finishes loader initialization
    @Override
    public void run() {
        switch (kind) {
            case 1:
                ((KeySynthesizer) owner).synthesize(false, ((KeyMapping) target).keyId, timestamp, ((KeyEvent) extra).getEventTime());
                break;
            default: {
                StartupHandler owner = (StartupHandler) this.owner;
                EngineLoader loader = (EngineLoader) this.target;

                Handler handler = (Handler) extra;
                // initialize is called before the checks below, which then require the main thread
                // and settings already created by startInitialization.
                loader.initialize(AppContext.context);

                InitCompletion task = new InitCompletion(owner, loader, timestamp, 1);

                if (Looper.myLooper() != Looper.getMainLooper()) {
                    throw new IllegalStateException("ensureInitializationComplete must be called on the main thread");
                }

                if (loader.settings == null) {
                    throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
                }

                // When the loader has already finished, the completion is posted to the handler;
                // otherwise an InitTask on the loader's executor gets the handler and the
                // completion.
                if (loader.initialized) {
                    handler.post(task);
                } else {
                    loader.executor.execute(new InitTask(loader, AppContext.context, handler, task, 0));
                }
                break;
            }
            case 0:
                ((KeySynthesizer) owner).synthesize(false, ((KeyMapping) target).keyId, timestamp, ((KeyEvent) extra).getEventTime());
                break;
        }
    }
}
