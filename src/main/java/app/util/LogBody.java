package app.util;

/**
 * Body carried by a Result and handed to a LogEncoderFactory.
 */
public interface LogBody {
}
