/*
 * Shapeless recipe whose crafted item inherits the enchantments and the highest repair cost of its
 * inputs. MAP_CODEC and STREAM_CODEC read the same four parts, and SERIALIZER pairs them. assemble
 * builds the normal result, gathers the non-empty grid stacks with paxels first, and passes them
 * to voegSamen for the merge.
 */
package nl.qualero.guhs.feature.mijnhulp;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import nl.qualero.guhs.item.PaxelItem;

/**
 * Shapeless recept waarvan de uitkomst de enchantments en herstelkosten van de ingrediënten overneemt.
 */
public class VadsknakkerRecept extends ShapelessRecipe {
    /**
     * Decoding fails when the ingredient list has fewer than 1 or more than 9 entries.
     */
    public static final MapCodec<VadsknakkerRecept> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Recipe.CommonInfo.MAP_CODEC.forGetter(o -> o.commonInfo),
            CraftingRecipe.CraftingBookInfo.MAP_CODEC.forGetter(o -> o.bookInfo),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(o -> o.uitkomst),
            Ingredient.CODEC.listOf(1, 9).fieldOf("ingredients").forGetter(o -> o.delen)
    ).apply(i, VadsknakkerRecept::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, VadsknakkerRecept> STREAM_CODEC = StreamCodec.composite(
            Recipe.CommonInfo.STREAM_CODEC, o -> o.commonInfo,
            CraftingRecipe.CraftingBookInfo.STREAM_CODEC, o -> o.bookInfo,
            ItemStackTemplate.STREAM_CODEC, o -> o.uitkomst,
            Ingredient.CONTENTS_STREAM_CODEC.apply(ByteBufCodecs.list()), o -> o.delen,
            VadsknakkerRecept::new
    );
    public static final RecipeSerializer<VadsknakkerRecept> SERIALIZER = new RecipeSerializer<>(MAP_CODEC, STREAM_CODEC);

    /**
     * Own copies of the result and ingredients, read back by the codec getters when encoding.
     */
    private final ItemStackTemplate uitkomst;
    private final List<Ingredient> delen;

    public VadsknakkerRecept(Recipe.CommonInfo common, CraftingRecipe.CraftingBookInfo book, ItemStackTemplate uitkomst, List<Ingredient> delen) {
        super(common, book, uitkomst, delen);
        this.uitkomst = uitkomst;
        this.delen = delen;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        // Enchantments already on the template result are the starting point of the merge.
        ItemStack uit = super.assemble(input);
        List<ItemStack> stukken = new ArrayList<>();
        for (ItemStack s : input.items()) {
            if (!s.isEmpty()) stukken.add(s);
        }
        /* Stabiel: paxels vooraan, verder blijft de volgorde van het rooster. */
        stukken.sort(Comparator.comparingInt(st -> st.getItem() instanceof PaxelItem ? 0 : 1));
        // Because the merge keeps whichever enchantment arrives first and skips later incompatible
        // ones, sorting paxels first lets their enchantments win conflicts.
        voegSamen(uit, stukken);
        return uit;
    }

    /** Voegt de enchantments van de stukken samen op de uitkomst, zoals bij een aambeeld. */
    public static void voegSamen(ItemStack uit, List<ItemStack> stukken) {
        // The mutable set starts from the output's own enchantments and collects everything
        // merged.
        ItemEnchantments.Mutable samen = new ItemEnchantments.Mutable(EnchantmentHelper.getEnchantmentsForCrafting(uit));
        int kosten = 0;
        for (ItemStack stuk : stukken) {
            // Repair cost takes the maximum over the pieces, not the sum.
            kosten = Math.max(kosten, stuk.getOrDefault(DataComponents.REPAIR_COST, 0));
            for (Object2IntMap.Entry<Holder<Enchantment>> e : EnchantmentHelper.getEnchantmentsForCrafting(stuk).entrySet()) {
                Holder<Enchantment> h = e.getKey();
                // Enchantments the output item cannot hold are dropped.
                if (!uit.supportsEnchantment(h)) continue;
                boolean past = true;
                // A new enchantment must be compatible with every one already merged; finding
                // itself does not count as a conflict.
                for (Holder<Enchantment> ander : samen.keySet()) {
                    if (!ander.equals(h) && !Enchantment.areCompatible(h, ander)) {
                        past = false;
                        break;
                    }
                }
                if (!past) continue;
                int nu = samen.getLevel(h);
                int lvl = e.getIntValue();
                // Equal levels go up by one, otherwise the higher level is kept. Examples: held 2
                // and new 2 gives 3; held 3 and new 1 gives 3; absent (level 0) and new 1 gives 1.
                int nieuw = (nu == lvl) ? lvl + 1 : Math.max(lvl, nu);
                // Capped at the enchantment's maximum, so two pieces at a maximum of 5 give 6,
                // which is clamped to 5.
                samen.set(h, Math.min(nieuw, h.value().getMaxLevel()));
            }
        }
        EnchantmentHelper.setEnchantments(uit, samen.toImmutable());
        /* De hoogste herstelkosten van de stukken blijven behouden. */
        if (kosten > 0) {
            uit.set(DataComponents.REPAIR_COST, kosten);
        }
    }

    /**
     * The double cast is needed because generics are invariant; the serializer object itself is
     * the same at runtime.
     */
    public RecipeSerializer<ShapelessRecipe> getSerializer() {
        return (RecipeSerializer<ShapelessRecipe>) (RecipeSerializer<?>) SERIALIZER;
    }
}
