/*
 * Declares an empty final class with no fields or methods.
 */
package app.unused;

public final class EmptyMarkerU {
}
