/*
 * Looks up this mod's blocks and items by id in the built-in registries and falls back to a value
 * supplied by the caller when the id is not registered. The class also holds the resource key of
 * the wolkenweide biome.
 */
package nl.qualero.guhs.feature.bio;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

import nl.qualero.guhs.Guhs;

/**
 * Bio: de natuur van de Guhmension. Blokken en voorwerpen van de mod bij naam, met een gewone
 * vervanger als de mod ze (nog) niet heeft, en de sleutels van zijn biomen.
 */
public final class Bio {

    public static final ResourceKey<Biome> WOLKENWEIDE = ResourceKey.create(Registries.BIOME, Guhs.id("wolkenweide"));

    private Bio() {}

    /** Het blok guhs:{@code id}, of {@code standIn} als dat er niet is. */
    public static Block blok(String id, Block standIn) {
        // For example, blok("x", someBlock) returns someBlock when guhs:x has no registered block.
        // The result is therefore never null unless the fallback is null.
        return BuiltInRegistries.BLOCK.getOptional(Guhs.id(id)).orElse(standIn);
    }

    /** Het voorwerp guhs:{@code id}, of {@code standIn} als dat er niet is. */
    public static Item item(String id, Item standIn) {
        return BuiltInRegistries.ITEM.getOptional(Guhs.id(id)).orElse(standIn);
    }
}
