/*
 * Stand-in of the host platform's exception: an unchecked exception whose message is its error
 * code's message.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }
}
