/*
 * Resource kinds, each constant carrying a single mutable enabled flag, initially false.
 */
package app.dispatch;

public enum MediaType {
    IV,
    IA,
    GPS,
    OA;
    public boolean enabled = false;
}
