package net.dorrilin.common.util.location;

/**
 * Called when LocationUtil could not get a location.
 */
public interface ILocationUtilFailureCallback {
    /**
     * No reason is passed; the caller cannot tell failures apart.
     */
    void run();
}
