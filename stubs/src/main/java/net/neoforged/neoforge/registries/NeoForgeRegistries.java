// Stand-in for NeoForge's NeoForgeRegistries: the registries NeoForge adds, as maps.
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.fluids.FluidType;

public class NeoForgeRegistries {
    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES = add(Keys.ATTACHMENT_TYPES);
    public static final Registry<FluidType> FLUID_TYPES = add(Keys.FLUID_TYPES);
    public static final Registry<net.minecraft.network.syncher.EntityDataSerializer<?>> ENTITY_DATA_SERIALIZERS = add(Keys.ENTITY_DATA_SERIALIZERS);

    private static <T> Registry<T> add(ResourceKey<Registry<T>> key) {
        // Here each registry is a plain MappedRegistry added when the class loads; NeoForge builds
        // them with RegistryBuilder and adds them at registry setup.
        Registry<T> registry = new MappedRegistry<>(key);
        BuiltInRegistries.REGISTRIES.put(key, registry);
        return registry;
    }

    public static class Keys {
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES = key("attachment_types");
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES = key("fluid_type");
        public static final ResourceKey<Registry<net.minecraft.network.syncher.EntityDataSerializer<?>>> ENTITY_DATA_SERIALIZERS = key("entity_data_serializers");

        private static <T> ResourceKey<Registry<T>> key(String name) {
            return ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", name));
        }
    }
}
