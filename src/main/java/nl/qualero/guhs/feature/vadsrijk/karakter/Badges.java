package nl.qualero.guhs.feature.vadsrijk.karakter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Badges vóór een spelersnaam in chat en tablijst: een gouden ✦ voor gepensioneerd,
 * gevolgd door het modus-symbool. De server houdt een kaart van codes bij en stuurt
 * die naar de clients; de naam wordt via {@code PlayerEvent.NameFormat} aangevuld.
 */
public final class Badges {
    /**
     * Server-side codes per player UUID. An empty code is stored too, so a later change can be
     * compared against it; only non-empty codes are sent.
     */
    private static final Map<UUID, String> CODES = new ConcurrentHashMap<>();

    private Badges() {}

    /** De server-code: een optionele `p` (gepensioneerd) gevólgd door het modus-id. */
    static String code(Player p) {
        Modus m = Karakter.modus(p);
        return (Karakter.gepensioneerd(p) ? "p" : "") + (m.badge.isEmpty() ? "" : m.id);
    }

    /** De gekleurde badge-component voor een code. {@code ""} = géén symbool. */
    public static MutableComponent badge(String code) {
        MutableComponent c = Component.empty();
        if (code.startsWith("p")) {
            c.append(Component.literal("✦").withStyle(ChatFormatting.GOLD));
            code = code.substring(1);
        }
        if (!code.isEmpty()) {
            Modus m = Modus.van(code);
            c.append(Component.literal(m.badge).withStyle(m.kleur));
        }
        return c;
    }

    /** ✦[symbool] vóór een naam ({@code code}-formaat), of de naam zélf bij {@code ""}. */
    static Component metBadge(Component naam, String code) {
        if (code.isEmpty()) return naam;
        return badge(code).append(Component.literal(" ")).append(naam);
    }

    /** De code van {@code speler} herrekenen, de namen verversen en bij een
     *  verandering naar iedereen uitzenden. */
    public static void ververs(ServerPlayer p) {
        // Buiten Vadsrijk géén badge.
        String code = nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk.in(p) ? code(p) : "";
        // put returns the previous code, or null the first time. null never equals a code, so a
        // player's first refresh always broadcasts, even with an empty code.
        String oud = CODES.put(p.getUUID(), code);
        // Names are refreshed after the map update, because the name-format handlers read CODES.
        p.refreshDisplayName();
        p.refreshTabListName();
        if (!code.equals(oud)) stuurIedereen(p.level().getServer());
    }

    static void vergeet(MinecraftServer s, UUID id) {
        if (CODES.remove(id) != null && s != null) stuurIedereen(s);
    }

    static net.minecraft.nbt.CompoundTag alsTag() {
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        // Empty codes are left out, and the client reads a missing UUID as no badge. Every push
        // holds the whole map, not a delta.
        CODES.forEach((id, c) -> { if (!c.isEmpty()) t.putString(id.toString(), c); });
        return t;
    }

    static void stuurIedereen(MinecraftServer s) {
        if (s != null) net.neoforged.neoforge.network.PacketDistributor.sendToAllPlayers(
                new KarakterPayloads.Badges(alsTag()));
    }

    static void stuur(ServerPlayer p) {
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                new KarakterPayloads.Badges(alsTag()));
    }

    // --- De SPELER-NAAM (chat/tab) ------------------------------------------

    /** De badge vóór de speler-naam. De server leest zijn eigen kaart, de client
     *  die door de pushes. */
    static void naam(net.neoforged.neoforge.event.entity.player.PlayerEvent.NameFormat e) {
        Player p = e.getEntity();
        // A client only shows badges for players in Vadsrijk, taken from its pushed copy; anything
        // else gets no badge.
        String code = p instanceof ServerPlayer
                ? CODES.getOrDefault(p.getUUID(), "")
                : p.level().isClientSide() && nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk.in(p)
                        ? client.getOrDefault(p.getUUID(), "") : "";
        if (!code.isEmpty()) e.setDisplayname(metBadge(e.getDisplayname(), code));
    }

    /** Idem voor de tablijst. Alleen op de SERVER, die de kaart kent. */
    static void tabNaam(net.neoforged.neoforge.event.entity.player.PlayerEvent.TabListNameFormat e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        String code = CODES.getOrDefault(p.getUUID(), "");
        if (code.isEmpty()) return;
        Component basis = e.getDisplayName() != null ? e.getDisplayName() : p.getName();
        e.setDisplayName(metBadge(basis, code));
    }

    /** De client-kopie van de kaart, door de pushes gevuld — dát leest de client-kant
     *  van {@link #naam}. */
    static volatile java.util.Map<UUID, String> client = java.util.Map.of();

    static void ontvang(net.minecraft.nbt.CompoundTag t) {
        java.util.Map<UUID, String> m = new java.util.HashMap<>();
        for (String k : t.keySet()) {
            // Keys that are not UUIDs are skipped; a missing string reads as empty.
            try { m.put(UUID.fromString(k), t.getStringOr(k, "")); }
            catch (IllegalArgumentException ignored) { /* rommel — skip */ }
        }
        // Each push replaces the whole copy. The immutable map is published in one volatile write,
        // so readers see either the old or the new map, never a mix.
        client = java.util.Map.copyOf(m);
    }
}
