// Stand-in for the UI engine's callback run when the first frame has been drawn.
package support;

public interface DoneRunnable extends Runnable {
}
