/**
 * A layer or cache entry that InputRecorder polls: queueCallbackCommand stores its status code in
 * the object, and updateObjects drops the entry once it has expired. RequestWorker ticks it once a
 * second; a tick ends its life.
 */
class HttpLoader {

    boolean expired;
    int statusCode;

    public int getStatusCode() {
        return statusCode;
    }

    public void tick() {
        expired = true;
    }
}
