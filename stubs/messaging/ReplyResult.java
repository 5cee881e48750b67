// Stand-in for the reply the UI engine sends back: it records success, error or not
// implemented, so that its caller can read it once `kind` is set.
package messaging;

import channel.CallResult;

public final class ReplyResult implements CallResult {
    public Object value;
    public String code;
    public String message;
    public Object details;
    public volatile String kind;

    public void success(Object value) {
        this.value = value;
        kind = "success";
    }

    public void error(String code, String message, Object details) {
        this.code = code;
        this.message = message;
        this.details = details;
        kind = "error";
    }

    public void notImplemented() {
        kind = "notImplemented";
    }
}
