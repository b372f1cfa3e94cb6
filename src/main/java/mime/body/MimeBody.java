/*
 * A body that can write its content to a stream and give a file name.
 */
package mime.body;

import java.io.OutputStream;

public interface MimeBody extends ContentDescriptor {

    void writeTo(OutputStream out);

    String getFilename();
}
