/*
 * Defines the library's written books as enum constants, each with a page count and a secret flag.
 * stack builds a written book whose name and pages are translation keys derived from the
 * constant's lower-case name, and it stores that same name under TAG in the custom data. of reads
 * the name back to map any stack to its constant, so the two methods must keep using the same TAG
 * and id().
 */
package nl.qualero.guhs.feature.bibliotheek;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * De guhboeken van de bibliotheek: geschreven boeken waarvan de titel en de bladzijden
 * vertaalsleutels zijn. Een geheim boek wordt nooit als beloning gegeven.
 */
public enum Guhboek {
    /**
     * Three pages give the keys book.guhs.guhboek.lieve_guhs.0 to .2, and .titel supplies the item
     * name.
     */
    LIEVE_GUHS(3, false),
    GEHEIM(2, true);

    /** Sleutel in de aangepaste data van het boek. */
    public static final String TAG = "guhs_guhboek";

    private final int paginas;
    private final boolean geheim;

    Guhboek(int paginas, boolean geheim) {
        this.paginas = paginas;
        this.geheim = geheim;
    }

    /**
     * Lower-cases the constant name; for example, LIEVE_GUHS gives lieve_guhs. The result is used
     * both as the stored tag value and inside every translation key.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean secret() {
        return geheim;
    }

    private String sleutel() {
        return "book.guhs.guhboek." + id();
    }

    /** Het boek als stapel: titel, bladzijden en een merkje waaraan {@link #of} het herkent. */
    public ItemStack stack() {
        ItemStack stack = new ItemStack(Items.WRITTEN_BOOK);
        List<Filterable<Component>> bladzijden = new ArrayList<>();
        // Page keys run from 0 to paginas - 1, so GEHEIM gets the keys .0 and .1 under
        // book.guhs.guhboek.geheim.
        for (int i = 0; i < paginas; i++) bladzijden.add(Filterable.passThrough(Component.translatable(sleutel() + "." + i)));
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough(id()), "", 0, bladzijden, true));
        // The custom name is set with italics turned off, so it does not render in the slanted
        // style of a renamed item.
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(sleutel() + ".titel")
                .withStyle(Style.EMPTY.withItalic(false)));
        CompoundTag tag = new CompoundTag();
        tag.putString(TAG, id());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /** Welk guhboek deze stapel is, of null. */
    @Nullable
    public static Guhboek of(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        // A stack with no custom data, no TAG entry, or an id that matches no constant yields
        // null.
        String id = data.copyTag().getStringOr(TAG, "");
        for (Guhboek g : values()) if (g.id().equals(id)) return g;
        return null;
    }
}
