/*
 * Stand-in of the host platform's log, written through slf4j (see LogFactory).
 */
package kd.bos.logging;

public interface Log {

    void info(String format, Object... args);
}
