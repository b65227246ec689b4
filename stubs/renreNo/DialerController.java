/*
 * Stand-in for the callback type of the Go engine's binding (see RenreNo): the engine hands each
 * socket it opens to protectFd before use.
 */
package renreNo;

public interface DialerController {
    boolean protectFd(long descriptor);
}
