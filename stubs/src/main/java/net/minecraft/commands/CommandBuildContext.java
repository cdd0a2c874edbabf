// Stand-in for Minecraft's CommandBuildContext: the registries that command arguments look things up in.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public class CommandBuildContext implements HolderLookup.Provider {
    private final HolderLookup.Provider registries;

    public CommandBuildContext(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    @Override
    public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return registries.lookupOrThrow(key);
    }
}
