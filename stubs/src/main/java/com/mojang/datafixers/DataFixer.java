// Stand-in for DataFixerUpper's DataFixer: brings saved data up to the current version. The stand-in's
// data is always current, so it changes nothing.
package com.mojang.datafixers;

/**
 * Declares no methods, unlike DataFixerUpper's DataFixer, which has update and getSchema.
 */
public interface DataFixer {
}
