/*
 * Holds the immutable name of one header line, fixed at construction.
 */
package headers;

/**
 * One header line; HeaderMap files it under its name.
 */
public class HeaderEntry {
    private final String name;

    public HeaderEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
