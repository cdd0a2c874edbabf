// Stand-in for Brigadier's Command: only the members that the mod calls.
package com.mojang.brigadier;

public interface Command {
}
