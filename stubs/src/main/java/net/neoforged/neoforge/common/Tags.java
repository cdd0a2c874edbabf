// Stand-in for NeoForge's Tags: only the members that the mod calls.
package net.neoforged.neoforge.common;

public class Tags {
}
