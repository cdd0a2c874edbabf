/*
 * Immutable record of one crafting result and its ingredient stacks. A codec serialises it with
 * the fields resultaat and ingredienten.
 */
package nl.qualero.guhs.feature.techmachine;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStack;

/**
 * Wat er in een knutselmachine is ingetekend: het {@link #resultaat} van één beurt en de
 * {@link #ingredienten} (met hun aantal) die daarvoor nodig zijn.
 */
public record Bouwtekening(ItemStack resultaat, List<ItemStack> ingredienten) {
    public static final Codec<Bouwtekening> CODEC = RecordCodecBuilder.create(i -> i.group(
            ItemStack.CODEC.fieldOf("resultaat").forGetter(Bouwtekening::resultaat),
            ItemStack.CODEC.listOf().fieldOf("ingredienten").forGetter(Bouwtekening::ingredienten))
            .apply(i, Bouwtekening::new));

    /**
     * Copies every stack on construction, and toList gives an unmodifiable list. Later changes to
     * the caller's stacks or list therefore do not reach the record.
     */
    public Bouwtekening {
        resultaat = resultaat.copy();
        ingredienten = ingredienten.stream().map(ItemStack::copy).toList();
    }
}
