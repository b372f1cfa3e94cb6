/*
 * Holds host, port and error code parsed from a redirect reply.
 */
package app.device;

class ParseResult {

    String host;
    int port;
    int errorCode;
    final CuiClient owner;

    ParseResult(CuiClient client) {
        this.owner = client;
        this.errorCode = 0;
    }
}
