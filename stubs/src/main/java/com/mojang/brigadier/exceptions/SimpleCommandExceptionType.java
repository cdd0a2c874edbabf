// Stand-in for Brigadier's SimpleCommandExceptionType: only the members that the mod calls.
package com.mojang.brigadier.exceptions;

public class SimpleCommandExceptionType {
}
