/*
 * Records guide steps per player. Each step id is kept once in a string list stored under KEY in
 * the player's saved quest data. Granting a step also awards the matching guhs advancement and
 * sends a gold chat line that names it.
 */
package nl.qualero.guhs.feature.gids;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Ingangspunt van de gids: wat een speler bereikt heeft, per tabblad ({@code "techniek/..."},
 * {@code "guheinde/..."}). Elke stap is ook de advancement guhs:&lt;id&gt;, en staat daarnaast in de
 * opgeslagen data van de speler, zodat de gids hem kent.
 */
public final class GidsFeature {

    public static final String KEY = "guhs_gids";

    private GidsFeature() {}

    /** Nothing of its own to put on the bus yet. */
    public static void register(IEventBus modBus) {
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }

    /** Heeft de speler deze stap van de gids bereikt? */
    public static boolean heeft(ServerPlayer p, String id) {
        // A missing list reads as empty, so a player with no saved steps gets false.
        ListTag l = GuhQuests.saved(p).getListOrEmpty(KEY);
        for (int i = 0; i < l.size(); i++) if (id.equals(l.getStringOr(i, ""))) return true;
        return false;
    }

    /** Geeft de speler deze stap, één keer, met de advancement en een melding. */
    public static void grant(ServerPlayer p, String id) {
        // The advancement is granted before the duplicate check, so every call awards it even when
        // the step is already stored. Only the list entry and the message happen once.
        GuhAdvancements.grant(p, id);
        if (heeft(p, id)) return;
        ListTag l = GuhQuests.saved(p).getListOrEmpty(KEY);
        l.add(StringTag.valueOf(id));
        // Writing the list back under KEY matters at least for a player's first step, when no list
        // was stored yet.
        GuhQuests.saved(p).put(KEY, l);
        // The title key turns slashes into dots, so the step techniek/start looks up
        // advancements.guhs.techniek.start.title.
        p.sendSystemMessage(Component.translatable("gui.guhs.gids.nieuw",
                Component.translatable("advancements.guhs." + id.replace('/', '.') + ".title"))
                .withStyle(ChatFormatting.GOLD));
    }
}
