package nl.qualero.guhs.feature.toveren;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import nl.qualero.guhs.Guhs;

/**
 * Een *spreukjesboekje*: een gewoon vanille-betoverd boek met een eigen naam en model. Het is puur
 * uiterlijk; onder de zaak is 't een {@code minecraft:enchanted_book} met de spreuk erin.
 */
public final class Spreukjesboekje {

    private Spreukjesboekje() {}

    public static final String NAAM = "item.guhs.spreukjesboekje";

    /** Een spreukjesboekje dat {@code enchantment} op sterkte {@code level} voert, fleurig opgemaakt. */
    public static ItemStack maak(Holder<Enchantment> enchantment, int level) {
        ItemStack boek = new ItemStack(Items.ENCHANTED_BOOK);
        // A fresh list holding only this spell, stored as on a book rather than applied, so it can
        // be moved onto an item later.
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        m.set(enchantment, level);
        boek.set(DataComponents.STORED_ENCHANTMENTS, m.toImmutable());
        kleed(boek);
        return boek;
    }

    public static ItemStack maak(EnchantmentInstance instance) {
        return maak(instance.enchantment(), instance.level());
    }

    /** Geef een betoverd boek de naam en het model van een spreukjesboekje. */
    public static void kleed(ItemStack boek) {
        boek.set(DataComponents.ITEM_NAME, Component.translatable(NAAM));
        boek.set(DataComponents.ITEM_MODEL, Guhs.id("spreukjesboekje"));
    }

    /**
     * Kleed een betoverd boek als spreukjesboekje, mits er een spreuk uit de tag
     * {@code spreukjes/alle} in zit.
     */
    public static void kleedAan(ItemStack stack) {
        // Other books, and enchanted books without a guh spell, keep their vanilla look.
        if (stack.is(Items.ENCHANTED_BOOK) && heeftGuhSpreuk(stack)) kleed(stack);
    }

    /** Is deze stapel een betoverd boek met het spreukjesboekje-model, ongeacht z'n inhoud? */
    public static boolean isSpreukjesboekje(ItemStack stack) {
        // Recognition goes by model alone, so a book counts even if its stored spells are not guh
        // spells.
        return stack.is(Items.ENCHANTED_BOOK)
                && Guhs.id("spreukjesboekje").equals(stack.get(DataComponents.ITEM_MODEL));
    }

    /** Bevat het boek een opgeslagen spreuk uit de tag {@code spreukjes/alle}? */
    static boolean heeftGuhSpreuk(ItemStack stack) {
        // A book without stored enchantments falls back to the empty list and returns false.
        for (Holder<Enchantment> h : stack.getOrDefault(
                DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY).keySet()) {
            if (h.is(Spreuken.ALLE)) return true;
        }
        return false;
    }

}
