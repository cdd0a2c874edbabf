// Stand-in for FML's ModContainer: one loaded mod, with its info, its mod bus and its configs.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo modInfo;
    private final IModFileInfo modFile;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(IModInfo modInfo, IModFileInfo modFile, IEventBus eventBus) {
        this.modInfo = modInfo;
        this.modFile = modFile;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modInfo.getModId();
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    public IModFileInfo getModFile() {
        return modFile;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, fileName));
        // Reads the file at once, for every type, from the shared config folder; in NeoForge the
        // config tracker loads the file later, and server configs come from the world's
        // serverconfig folder.
        spec.load(FMLPaths.CONFIGDIR.get().resolve(fileName));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, getModId() + "-" + type.name().toLowerCase(java.util.Locale.ROOT) + ".toml");
    }
}
