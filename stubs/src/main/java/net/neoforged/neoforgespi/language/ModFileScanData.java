// Stand-in for NeoForge's ModFileScanData: only the members that the mod calls.
package net.neoforged.neoforgespi.language;

public class ModFileScanData {
}
