/*
 * Empty final class that declares no members at all.
 */
package com.selravia.styleable;

public final class Attrs {
}
