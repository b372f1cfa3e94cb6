/*
 * MIME body backed by a byte array in memory. It is written whole to a stream as binary with no
 * charset, and its content length is the array length.
 */
package mime.body;

import java.io.OutputStream;

public class ByteArrayBody extends AbstractMimeBody {
    private final byte[] data;
    private final String filename;

    public ByteArrayBody(byte[] data, String filename) {
        // The type defaults to application/octet-stream.
        this(data, "application/octet-stream", filename);
    }

    public ByteArrayBody(byte[] data, String mimeType, String filename) {
        super(mimeType);
        if (data == null)
            throw new IllegalArgumentException("byte[] may not be null");

        // The array is held as given, so later changes by the caller show up in what writeTo
        // sends.
        this.data = data;
        this.filename = filename;
    }

    public void writeTo(OutputStream out) {
        try {
            // An IOException from the stream passes through rethrow, even though writeTo declares
            // no checked exceptions.
            out.write(this.data);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public String getFilename() {
        return this.filename;
    }

    public String getCharset() {
        return null;
    }

    public String getTransferEncoding() {
        return "binary";
    }

    public long getContentLength() {
        return this.data.length;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
