// Stand-in for Brigadier's CommandSyntaxException: only the members that the mod calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
