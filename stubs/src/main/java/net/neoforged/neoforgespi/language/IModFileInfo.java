// Stand-in for NeoForge's IModFileInfo: the file (jar or folder) that holds a mod.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
