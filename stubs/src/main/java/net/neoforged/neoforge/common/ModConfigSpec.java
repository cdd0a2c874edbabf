// Stand-in for NeoForge's ModConfigSpec: only the members that the mod calls.
package net.neoforged.neoforge.common;

public class ModConfigSpec {
}
