/*
 * Declares an empty final class with no fields or methods.
 */
package jp.co.gallarix.hybridapp.appbase;

public final class EmptyMarker {
}
