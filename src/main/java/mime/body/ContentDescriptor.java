/*
 * Describes a body's MIME type, charset, transfer encoding and length in bytes.
 */
package mime.body;

public interface ContentDescriptor {
    String getMimeType();

    String getCharset();

    String getTransferEncoding();

    long getContentLength();
}
