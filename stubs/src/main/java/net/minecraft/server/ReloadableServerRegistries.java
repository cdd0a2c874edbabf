// Stand-in for Minecraft's ReloadableServerRegistries: the data-pack registries that reload, here the loot tables.
package net.minecraft.server;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public class ReloadableServerRegistries {
    public static class Holder {
        private final RegistryAccess registries;

        public Holder(RegistryAccess registries) {
            this.registries = registries;
        }

        /** The loot table under the key, or the empty table. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return registries.lookupOrThrow(Registries.LOOT_TABLE).getOptional(key).orElse(LootTable.EMPTY);
        }
    }
}
