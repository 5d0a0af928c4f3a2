/*
 * Declares an empty public final class with no fields or methods.
 */
package gr.a33.tiguanmfaprobe;

public final class OemMfaWriter$$ExternalSyntheticBackport0 {
}
