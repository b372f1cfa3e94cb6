/*
 * Keeps header entries in insertion order and also indexes them by name, lowercased with
 * Locale.US, for case-insensitive lookup. Duplicate names keep every entry in both structures.
 */
package headers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HeaderMap implements Iterable {
    private final List entries = new LinkedList();
    private final Map entriesByName = new HashMap();

    /**
     * A null key or unknown name gives null; otherwise the earliest entry added under that name is
     * returned.
     */
    public HeaderEntry getFirst(String key) {
        HeaderEntry headerEntry = null;
        if (key != null) {
            String lowerKey = key.toLowerCase(Locale.US);
            List list = (List) this.entriesByName.get(lowerKey);
            if ((list != null) && (!list.isEmpty())) {
                headerEntry = (HeaderEntry) list.get(0);
            }
        }
        return headerEntry;
    }

    /**
     * A null entry is ignored; the entry's name must be non-null for lowercasing.
     */
    public void add(HeaderEntry headerEntry) {
        if (headerEntry != null) {
            String name = headerEntry.getName().toLowerCase(Locale.US);
            List list = (List) this.entriesByName.get(name);
            if (list == null) {
                list = new LinkedList();
                this.entriesByName.put(name, list);
            }
            list.add(headerEntry);
            this.entries.add(headerEntry);
        }
    }

    @Override
    public Iterator iterator() {
        // The wrapper makes remove on this iterator throw UnsupportedOperationException.
        return Collections.unmodifiableList(this.entries).iterator();
    }

    @Override
    public String toString() {
        return this.entries.toString();
    }

}
