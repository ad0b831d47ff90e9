/*
 * Completion callback for ad display; AdManager always passes 0, 0.
 */
package app.ads;

public interface ResultListener {
    void onResult(Object result, int requestCode);
}
