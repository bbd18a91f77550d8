package signaling;

/**
 * The signaling channel of a stream call: the WebSocket to the streaming server that carries the
 * call set-up. The client reports its closing to the call screen with one of these reasons.
 */
public class SignalChannel {

    public enum CloseReason {
        CLOSE_NORMAL,
        CANNOT_CONNECT
    }
}
