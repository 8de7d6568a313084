/*
 * Declares an empty public final class with no fields or methods.
 */
package studio.valroto.senses;

public final class AdaptiveLanguage$$ExternalSyntheticBackport1 {
}
