package nl.qualero.guhs.feature.einde2.audio;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.WrittenBookContent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Het muziekboekje: een geschreven boek dat de speler eenmaal krijgt zodra de finale klaar is.
 */
public final class Muziekboekje {
    private Muziekboekje() {
    }

    /** Het aantal pagina's. */
    public static final int PAGINAS = 18;

    /** Vlag in de opgeslagen gegevens: het boek is al gegeven. */
    public static final String GEGEVEN = "guhs_einde2_audio_boek";

    /**
     * The custom-data key that identifies this book among other items.
     */
    public static final String TAG = "GuhsMuziekboekje";

    /** Registreert de tick-luisteraar. */
    static void register() {
        NeoForge.EVENT_BUS.addListener(Muziekboekje::onPlayerTick);
    }

    /** Eens per 100 ticks: geeft het boek als de finale klaar is en het nog niet gegeven is. */
    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Adding the entity id spreads the check over different ticks per player. For example,
        // tickCount 37 and id 63 give 100, so that tick checks. The cheap saved flag is tested
        // before the finale.
        if ((p.tickCount + p.getId()) % 100 != 0
                || GuhQuests.saved(p).getBooleanOr(GEGEVEN, false)
                || !E2Verhaal.finaleKlaar(p)) {
            return;
        }
        geefEenmaal(p);
    }

    /** Geeft het boek eenmaal; true als het nu gegeven is. */
    public static boolean geefEenmaal(ServerPlayer p) {
        var saved = GuhQuests.saved(p);
        if (saved.getBooleanOr(GEGEVEN, false)) {
            return false;
        }
        // The flag is set before the item is handed over, so any later call returns false.
        saved.putBoolean(GEGEVEN, true);
        Minigames.give(p, stack());
        p.sendSystemMessage(Component.translatable("gui.guhs.einde2_audio.boek.gekregen")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** Het boek zelf, als geschreven boek. */
    public static ItemStack stack() {
        // Pages use the translation keys "gui.guhs.einde2_audio.boek.0" up to ".17", one for each
        // of the PAGINAS pages.
        var stack = new ItemStack(Items.WRITTEN_BOOK);

        List<Filterable<Component>> pages = new ArrayList<>();
        for (int i = 0; i < PAGINAS; i++) {
            pages.add(Filterable.passThrough(Component.translatable("gui.guhs.einde2_audio.boek." + i)));
        }
        // Title "Muziek", empty author, generation 0, with the content marked as resolved.
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough("Muziek"), "", 0, pages, true));

        stack.set(DataComponents.CUSTOM_NAME,
                Component.translatable("gui.guhs.einde2_audio.boek.titel").copy()
                        .withStyle(Style.EMPTY.withItalic(false).withColor(TextColor.fromRgb(0xf7b6cb))));
        stack.set(DataComponents.LORE, new ItemLore(List.of(
                Component.translatable("gui.guhs.einde2_audio.boek.lore").withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GRAY)))));

        // De vlag waaraan het boek te herkennen is.
        var tag = new CompoundTag();
        tag.putBoolean(TAG, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

        // This turns off the glint that a written book would otherwise show.
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, false);
        return stack;
    }

    private static final String T = "gui.guhs.einde2_audio.boek.";
}
