package co.ab180.airbridge.internal.util.reflection;

/**
 * A reflective call that failed, with its cause or a message.
 */
public class ReflectionException extends Exception {
    /**
     * Keeps the reflective call's own failure as the cause.
     */
    public ReflectionException(Throwable cause) {
        super(cause);
    }

    public ReflectionException(String message) {
        super(message);
    }
}
