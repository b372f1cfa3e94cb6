/*
 * Stores a MIME type string and splits it at the first slash into a media type and a subtype.
 * Without a slash, the whole string is the media type and the subtype is null.
 */
package mime.body;

public abstract class AbstractMimeBody implements MimeBody {
    private final String mimeType;
    private final String mediaType;
    private final String subType;

    public AbstractMimeBody(String mimeType) {
        if (mimeType == null)
            throw new IllegalArgumentException("MIME type may not be null");

        this.mimeType = mimeType;

        // For example, "text/plain" gives "text" and "plain".
        int index = mimeType.indexOf('/');
        if (index != -1) {
            this.mediaType = mimeType.substring(0, index);
            this.subType = mimeType.substring(index + 1);
        } else {
            this.mediaType = mimeType;
            this.subType = null;
        }
    }

    public String getMimeType() {
        return this.mimeType;
    }
}
