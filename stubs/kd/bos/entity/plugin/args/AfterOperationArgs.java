/*
 * Stand-in of the host platform's event args after the operation's transaction; no plug-in here
 * reads anything from them.
 */
package kd.bos.entity.plugin.args;

public class AfterOperationArgs {
}
