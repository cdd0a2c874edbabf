// Stand-in for Minecraft's WorldClock: only the members that the mod calls.
package net.minecraft.world.clock;

public class WorldClock {
    /** A clock by its id; with registry ops it is the registry's own holder, so that it is the same holder again. */
    public static final com.mojang.serialization.Codec<net.minecraft.core.Holder<WorldClock>> CODEC = new com.mojang.serialization.Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<T> encode(net.minecraft.core.Holder<WorldClock> clock, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            return clock.unwrapKey()
                    .map(k -> com.mojang.serialization.DataResult.success(ops.createString(k.identifier().toString())))
                    .orElseGet(() -> com.mojang.serialization.DataResult.error(() -> "An unregistered clock has no id"));
        }

        @Override
        public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<net.minecraft.core.Holder<WorldClock>, T>> decode(
                com.mojang.serialization.DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).flatMap(s -> {
                net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(s);
                if (id == null) return com.mojang.serialization.DataResult.error(() -> "Not a clock id: " + s);
                net.minecraft.resources.ResourceKey<WorldClock> key =
                        net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.WORLD_CLOCK, id);
                net.minecraft.core.Holder<WorldClock> clock = ops instanceof net.minecraft.resources.RegistryOps<T> r
                        ? r.lookupProvider().lookupOrThrow(net.minecraft.core.registries.Registries.WORLD_CLOCK).get(key).orElse(null)
                        : new net.minecraft.core.Holder.Reference<>(key, null);
                if (clock == null) return com.mojang.serialization.DataResult.error(() -> "Unknown clock " + id);
                return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(clock, ops.empty()));
            });
        }
    };
}
