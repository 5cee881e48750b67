// Stand-in for the UI engine's method-call result type; callers here cast it to ReplyResult.
package channel;

public interface CallResult {
}
