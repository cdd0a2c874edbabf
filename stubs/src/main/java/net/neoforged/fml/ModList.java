// Stand-in for FML's ModList: the mods that the loader found and constructed.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModFileInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** Called by the loader for each mod it finds. */
    public synchronized void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    public synchronized boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public synchronized IModFileInfo getModFileById(String modId) {
        ModContainer c = mods.get(modId);
        return c == null ? null : c.getModFile();
    }

    public synchronized List<ModContainer> getMods() {
        // Gives the containers here, where FML's ModList.getMods gives the mods' IModInfo.
        return List.copyOf(mods.values());
    }

    public synchronized int size() {
        return mods.size();
    }
}
