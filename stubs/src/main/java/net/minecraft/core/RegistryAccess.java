// Stand-in for Minecraft's RegistryAccess: all registries of a server, as maps. The built-in ones
// are those of BuiltInRegistries; a data-driven one (biomes, structures...) is made empty when first asked for.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess implements HolderLookup.Provider {
    /** Registries that no longer change: the server's. */
    public static class Frozen extends RegistryAccess {
    }

    /**
     * EMPTY here still serves every built-in registry and makes data-driven ones when asked, all
     * its users sharing them, whereas Minecraft's EMPTY holds no registries, so its lookupOrThrow
     * throws.
     */
    public static final Frozen EMPTY = new Frozen();

    private final Map<ResourceKey<?>, Registry<?>> dynamic = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> builtIn = BuiltInRegistries.REGISTRIES.get(key);
        if (builtIn != null) return (Registry<T>) builtIn;
        Registry<?> made = dynamic.get(key);
        if (made != null) return (Registry<T>) made;
        // A registry whose files name entries of another (a dimension type its timelines, a timeline its clock) comes after that one.
        if (key.equals(net.minecraft.core.registries.Registries.DIMENSION_TYPE)) lookupOrThrow(net.minecraft.core.registries.Registries.TIMELINE);
        if (key.equals(net.minecraft.core.registries.Registries.TIMELINE)) lookupOrThrow(net.minecraft.core.registries.Registries.WORLD_CLOCK);
        // and a biome its placed features, a placed feature its configured feature.
        if (key.equals(net.minecraft.core.registries.Registries.BIOME)) lookupOrThrow(net.minecraft.core.registries.Registries.PLACED_FEATURE);
        if (key.equals(net.minecraft.core.registries.Registries.PLACED_FEATURE)) lookupOrThrow(net.minecraft.core.registries.Registries.CONFIGURED_FEATURE);
        return (Registry<T>) dynamic.computeIfAbsent(key, k -> {
            MappedRegistry registry = new MappedRegistry(key);
            // The game's own data that every world has: the overworld's clock.
            if (key.equals(net.minecraft.core.registries.Registries.WORLD_CLOCK)) {
                registry.register(net.minecraft.world.clock.WorldClocks.OVERWORLD, new net.minecraft.world.clock.WorldClock());
                // and the mods' own clocks: one for each data/<namespace>/world_clock/<name>.json.
                for (net.minecraft.resources.Identifier id : new net.minecraft.server.packs.resources.ResourceManager().jsonIds("world_clock")) {
                    registry.register(ResourceKey.create(net.minecraft.core.registries.Registries.WORLD_CLOCK, id), new net.minecraft.world.clock.WorldClock());
                }
            }
            // The data packs' dimension types and timelines: one for each data/<namespace>/<dimension_type|timeline>/<name>.json.
            if (key.equals(net.minecraft.core.registries.Registries.DIMENSION_TYPE)) load(registry, net.minecraft.world.level.dimension.DimensionType.DIRECT_CODEC);
            if (key.equals(net.minecraft.core.registries.Registries.TIMELINE)) load(registry, net.minecraft.world.timeline.Timeline.DIRECT_CODEC);
            // The game's own plains, which flat levels name, and the data packs' biomes, placed and configured features (data/<namespace>/worldgen/...).
            if (key.equals(net.minecraft.core.registries.Registries.BIOME)) {
                registry.register(ResourceKey.create(net.minecraft.core.registries.Registries.BIOME, net.minecraft.resources.Identifier.withDefaultNamespace("plains")), new net.minecraft.world.level.biome.Biome());
                load(registry, net.minecraft.world.level.biome.Biome.DIRECT_CODEC);
            }
            if (key.equals(net.minecraft.core.registries.Registries.PLACED_FEATURE)) load(registry, net.minecraft.world.level.levelgen.placement.PlacedFeature.DIRECT_CODEC);
            if (key.equals(net.minecraft.core.registries.Registries.CONFIGURED_FEATURE)) load(registry, net.minecraft.world.level.levelgen.feature.ConfiguredFeature.DIRECT_CODEC);
            return registry;
        });
    }

    /** Reads each JSON file of the registry's folder with the codec, ids and entries named in it resolving against these registries. */
    private <E> void load(MappedRegistry<E> registry, com.mojang.serialization.Codec<E> codec) {
        String folder = registry.key().identifier().getPath();
        var ops = net.minecraft.resources.RegistryOps.create(com.mojang.serialization.JsonOps.INSTANCE, this);
        for (var file : new net.minecraft.server.packs.resources.ResourceManager().jsonFiles(folder).entrySet()) {
            registry.register(ResourceKey.create(registry.key(), file.getKey()), codec.parse(ops, file.getValue())
                    .getOrThrow(e -> new IllegalStateException(folder + "/" + file.getKey() + ": " + e)));
        }
    }

    /**
     * Never empty here, since lookupOrThrow makes any registry it lacks; Minecraft's lookup gives
     * an empty Optional for a registry it does not hold.
     */
    public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return Optional.of(lookupOrThrow(key));
    }

    /** The holder of one element, found in the registry that the key names. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        Registry registry = lookupOrThrow(ResourceKey.createRegistryKey(key.registry()));
        return registry.get(key);
    }
}
