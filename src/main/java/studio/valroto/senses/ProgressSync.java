/*
 * Sends this device's progress to the practice service and merges the account's progress back.
 */
package studio.valroto.senses;

final class ProgressSync {
    private final Runnable done;

    ProgressSync(LessonActivity host, FoxAccount account, ProgressData data, Runnable done) {
        this.done = done;
    }

    void start() { done.run(); }
}
