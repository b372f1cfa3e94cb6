/*
 * Receives notification packets; receive delivers them only while isReady returns true.
 */
package app.device;

public interface ResponseHandler {

    void onResponse(byte[] data, int offset, int length, int requestId);

    boolean isReady();
}
