// Stand-in for NeoForge's ModList: only the members that the mod calls.
package net.neoforged.fml;

public class ModList {
}
