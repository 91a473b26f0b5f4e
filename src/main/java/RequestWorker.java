/**
 * Thread that sleeps a second and then calls loader.tick, repeating until requestStop. The flag is
 * checked after each tick, so at least one tick runs.
 */
class RequestWorker extends Thread {

    private volatile boolean stopped;
    private final HttpLoader loader;

    RequestWorker(HttpLoader loader) {
        this.loader = loader;
    }

    public void requestStop() {
        stopped = true;
    }

    public void run() {
        do {
            try {
                Thread.sleep(1000L);
                loader.tick();
            } catch (InterruptedException e) {
            }
        }
        while (!stopped);
    }
}
