package nl.qualero.guhs.feature.einde2.zij;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.WrittenBookContent;

import nl.qualero.guhs.feature.bibliotheek.Guhboek;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Zes boeken als beloning, één per keer en op volgorde. Zijn ze alle zes uitgedeeld, dan
 * komt er een willekeurig niet-geheim [Guhboek] voor in de plaats.
 */
public final class ZijBoeken {

    private ZijBoeken() {}

    public static final String TAG = "GuhsEinde2Boek";
    /** Bitset: welke van de zes is al uitgedeeld. */
    public static final String GEKREGEN = "guhs_einde2_zij_boeken";

    /**
     * The declaration order matters. Ordinal is both the bit in GEKREGEN and the hand-out order,
     * so inserting or reordering changes which books players count as received.
     */
    public enum Boek {
        VIER_VOLKEREN("vier_volkeren", 4),
        ZON_GING_VADSEN("zon_ging_vadsen", 3),
        LUCHTBIZONS("luchtbizons", 3),
        KNABBELKOOR("knabbelkoor", 3),
        GROTE_ZINGENDE("grote_zingende", 3),
        DE_EERSTE("de_eerste", 4);

        public final String id;
        /**
         * This is the number of page keys. Pages use the suffixes 0 to paginas - 1, so
         * VIER_VOLKEREN reads keys .0 to .3.
         */
        public final int paginas;

        Boek(String id, int paginas) {
            this.id = id;
            this.paginas = paginas;
        }

        public String sleutel() {
            return "book.guhs.einde2_zij." + id;
        }
    }

    public static ItemStack stapel(Boek b) {
        ItemStack stack = new ItemStack(Items.WRITTEN_BOOK);
        List<Filterable<Component>> paginas = new ArrayList<>();
        for (int i = 0; i < b.paginas; i++) {
            paginas.add(Filterable.passThrough(Component.translatable(b.sleutel() + "." + i)));
        }
        // The book title carries ordinal + 1, so DE_EERSTE is titled "Wan Shi Guh 6".
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough("Wan Shi Guh " + (b.ordinal() + 1)), "", 0, paginas, true));
        // Expliciet geen cursief (item-namen zijn standaard cursief).
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(b.sleutel() + ".titel")
                .withStyle(Style.EMPTY.withItalic(false).withColor(TextColor.fromRgb(0xE8C27A))));
        stack.set(DataComponents.LORE,
                new ItemLore(List.of(Component.translatable("gui.guhs.einde2_zij.boek.door")
                        .withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GRAY)))));
        // The id stored under TAG marks the stack as one of these six books.
        CompoundTag tag = new CompoundTag();
        tag.putString(TAG, b.id);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, false);
        return stack;
    }

    public static boolean heeft(ServerPlayer p, Boek b) {
        // Tests this book's bit. For LUCHTBIZONS, with ordinal 2, the mask is 4.
        return (GuhQuests.saved(p).getIntOr(GEKREGEN, 0) & (1 << b.ordinal())) != 0;
    }

    /**
     * De volgende te geven beloning: eerst nog een onuitgedeeld boek, daarna een
     * willekeurig bestaand Guhboek — het kan er ook zomaar eentje zijn dat je al hebt.
     */
    public static ItemStack volgende(ServerPlayer p) {
        Boek b = eerstNieuw(p);
        if (b != null) {
            // The bit is set when the book is chosen, not when it reaches an inventory, so each
            // call moves on to the next book.
            GuhQuests.saved(p).putInt(GEKREGEN, GuhQuests.saved(p).getIntOr(GEKREGEN, 0) | (1 << b.ordinal()));
            return stapel(b);
        }
        RandomSource r = p.getRandom();
        Guhboek g;
        // Rerolls until it finds a non-secret book. This only ends if Guhboek has at least one
        // book that is not secret.
        do {
            g = Guhboek.values()[r.nextInt(Guhboek.values().length)];
        } while (g.secret()); // een geheim boek wordt niet als beloning gegeven
        return g.stack();
    }

    @Nullable
    static Boek eerstNieuw(ServerPlayer p) {
        for (Boek b : Boek.values()) {
            if (!heeft(p, b)) {
                return b;
            }
        }
        return null;
    }
}
