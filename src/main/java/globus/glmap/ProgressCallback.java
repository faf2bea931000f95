/*
 * Receives progress reports as a double through one method.
 */
package globus.glmap;

public interface ProgressCallback {
    void progress(double progress);
}
