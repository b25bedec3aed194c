/*
 * Stand-in of the host platform's business exception: a KDException with a message only.
 */
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(new ErrorCode("", message));
    }
}
