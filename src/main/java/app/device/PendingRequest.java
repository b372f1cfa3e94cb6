/*
 * Tracks one queued request: id, unsent packet, result code, reply buffer and callback.
 */
package app.device;

import java.nio.ByteBuffer;

class PendingRequest {

    int result;
    int requestId;
    final CuiClient owner;
    ByteBuffer response;
    ByteBuffer pendingData;
    Listener callback;

    PendingRequest(CuiClient client) {
        this.owner = client;
        this.requestId = 0;
    }
}
