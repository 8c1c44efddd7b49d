package rs.lib.mp;

/**
 * Work handed to a thread controller: Controller.post and queueEvent run it later on the
 * controller's thread.
 */
public interface RsRunnable {
    void run();
}
