package nl.qualero.guhs.feature.vadsrijk.gilden;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.ServerChatEvent;

/**
 * De bondchat: een privé-kanaal voor wie in dezelfde bond zit. In bondsmodus gaat
 * alle chat de bond in; een bericht dat met `!` begint gaat dan publiek.
 */
public final class BondChat {
    /** Wie in bondsmodus praat. */
    private static final Set<UUID> MODUS = ConcurrentHashMap.newKeySet();

    private BondChat() {
    }

    /** De spelers van de bond die nu op de server zijn: lid zijn is alles, rang doet er niet toe. */
    public static List<ServerPlayer> online(MinecraftServer s, Bond b) {
        // Membership alone decides; rank is not consulted.
        List<ServerPlayer> l = new ArrayList<>();
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            if (b.leden.containsKey(Bonden.sleutel(p))) l.add(p);
        }
        return l;
    }

    /** De tag voor chatregels, in de kleur van het banier. */
    public static MutableComponent tag(Bond b) {
        return Component.literal("[" + b.tag + "] ")
            .withStyle(s -> s.withColor(TextColor.fromRgb(Banier.rgb(b.basis))).withBold(true));
    }

    /** Een systeemregel naar alle online leden van de bond. */
    public static void meld(MinecraftServer s, Bond b, Component c) {
        // The tag is bold, so the message copy switches bold off to stop it inheriting.
        Component regel = tag(b).append(c.copy().withStyle(st -> st.withBold(false)));
        for (ServerPlayer p : online(s, b)) {
            p.sendSystemMessage(regel);
        }
    }

    /** Stuurt {@code tekst} naar de eigen bond; {@code false} als de speler in geen bond zit. */
    public static boolean zeg(ServerPlayer p, String tekst) {
        Bond b = Bonden.van(p);
        if (b == null) {
            p.sendSystemMessage(Component.translatable("vadsrijk.gilden.fout.geen_bond").withStyle(ChatFormatting.RED));
            return false;
        }
        Bond.Lid l = b.lid(Bonden.sleutel(p));
        Component naam = Component.literal(p.getGameProfile().name())
            .withStyle(l == null ? ChatFormatting.WHITE : l.rang.kleur);
        Component regel = tag(b)
            .append(naam.copy().withStyle(st -> st.withBold(false)))
            .append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
            .append(Component.literal(tekst).withStyle(ChatFormatting.WHITE));
        for (ServerPlayer o : online(p.level().getServer(), b)) {
            o.sendSystemMessage(regel);
        }
        return true;
    }

    /** Zet de bondsmodus om; {@code true} is aan. */
    public static boolean wissel(ServerPlayer p) {
        // remove returning true means the mode was on and is now off; otherwise it is added.
        if (!MODUS.remove(p.getUUID())) {
            MODUS.add(p.getUUID());
            return true;
        }
        return false;
    }

    public static boolean modus(ServerPlayer p) {
        return MODUS.contains(p.getUUID());
    }

    static void opChat(ServerChatEvent e) {
        ServerPlayer p = e.getPlayer();
        if (!MODUS.contains(p.getUUID())) return;
        String t = e.getRawText();
        // Only the first character is dropped, so a lone "!" sends an empty public message.
        if (t.startsWith("!")) {
            // uitstapje naar publiek, zonder het uitroepteken
            e.setMessage(Component.literal(t.substring(1)));
            return;
        }
        // Without a bond the mode is cleared and this message stays public.
        if (Bonden.van(p) == null) {
            // geen bond meer: modus uit en gewoon publiek praten
            MODUS.remove(p.getUUID());
            return;
        }
        // Public delivery is cancelled, and the bond message is queued as a task on the server
        // thread instead of being sent inside the event.
        e.setCanceled(true);
        p.level().getServer().execute(() -> zeg(p, t));
    }

    /** Vergeet de bondsmodus van deze speler. */
    static void vergeet(java.util.UUID id) {
        // Removing an id that is not in the set has no effect.
        MODUS.remove(id);
    }
}
