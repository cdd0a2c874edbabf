// Stand-in for NeoForge's BlockSnapshot: only the members that the mod calls.
package net.neoforged.neoforge.common.util;

public class BlockSnapshot {
}
