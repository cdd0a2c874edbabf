// Stand-in for NeoForge's IModFile: a mod's file and the classes found in it.
package net.neoforged.neoforgespi.locating;

import net.neoforged.neoforgespi.language.ModFileScanData;

public interface IModFile {
    ModFileScanData getScanResult();
}
