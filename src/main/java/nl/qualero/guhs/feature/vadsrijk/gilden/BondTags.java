package nl.qualero.guhs.feature.vadsrijk.gilden;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * Gilde-labels achter spelernamen, in de kleur van de gilde-banier.
 *
 * De kleur reist in de tag mee — als `TAG|rgbgetal`. De server houdt alle tags bij en stuurt ze
 * met `stuur` naar de clients, die ze in [client] bewaren.
 */
public final class BondTags {
    /**
     * Server-side source of truth; ververs writes it, and the stuur methods and the name events
     * read it.
     */
    private static final Map<UUID, String> SERVER = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole and never changed in place, so a reader always sees one complete
     * snapshot.
     */
    static volatile Map<UUID, String> client = Map.of();

    /** Vuurt bij ontvangst van nieuwe tags op de client. */
    public static Runnable ontvangen = () -> { };

    private BondTags() { }

    /** Een momentopname van álle gilde-tags, per speler-UUID. */
    public record Tags(CompoundTag codes) implements CustomPacketPayload {
        public static final Type<Tags> TYPE = new Type<>(Guhs.id("vr_gilden_tags"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Tags> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, Tags::codes, Tags::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    static void payloads(PayloadRegistrar r) {
        // Each packet is a full snapshot: the received map replaces the old one, so players
        // missing from it lose their tag.
        r.playToClient(Tags.TYPE, Tags.STREAM_CODEC, (payload, ctx) -> {
            Map<UUID, String> m = new HashMap<>();
            for (String k : payload.codes().keySet()) {
                try {
                    // Keys that are not valid UUIDs are skipped one by one, and a missing value
                    // reads as "".
                    m.put(UUID.fromString(k), payload.codes().getStringOr(k, ""));
                } catch (IllegalArgumentException ignored) {
                    // geen geldige UUID — overslaan
                }
            }
            client = m;
            // Runs only after the new map is in place, so listeners already read the new tags.
            ontvangen.run();
        });
    }

    // ── server ───────────────────────────────────────────────────────────────────

    /** De tag-code voor een speler, of null als die er geen draagt. Het formaat is `TAG|rgb`. */
    @Nullable
    static String code(ServerPlayer player) {
        // Null outside Vadsrijk or without a bond. Otherwise, for example, "ABC|16711680": the rgb
        // is written as a decimal int.
        if (!Vadsrijk.in(player)) return null;
        Bond bond = Bonden.van(player);
        return bond == null ? null : bond.tag + "|" + Banier.rgb(bond.basis);
    }

    /** Ververst elke tag en verstuurt ze in één bundel als er iets wisselde. */
    public static void ververs(@Nullable MinecraftServer server) {
        if (server == null) return;
        boolean anders = false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            String code = code(player);
            // put and remove both return the previous value, so one call both updates the entry
            // and tells whether it changed.
            String oud = code == null
                    ? SERVER.remove(player.getUUID())
                    : SERVER.put(player.getUUID(), code);
            if (!Objects.equals(code, oud)) {
                anders = true;
                // naam én tablijst opnieuw laten opbouwen
                player.refreshDisplayName();
                player.refreshTabListName();
            }
        }
        // tags van spelers die niet meer online zijn opruimen
        SERVER.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
        // A single bundle for all changes; if nothing changed, nothing is sent.
        if (anders) stuur(server);
    }

    static void stuur(MinecraftServer server) {
        CompoundTag t = new CompoundTag();
        SERVER.forEach((id, code) -> t.putString(id.toString(), code));
        PacketDistributor.sendToAllPlayers(new Tags(t));
    }

    /**
     * The same full snapshot as the broadcast, but sent to one player only.
     */
    static void stuur(ServerPlayer player) {
        CompoundTag t = new CompoundTag();
        SERVER.forEach((id, code) -> t.putString(id.toString(), code));
        PacketDistributor.sendToPlayer(player, new Tags(t));
    }

    static void vergeet(UUID id) { SERVER.remove(id); }

    // ── client & weergave ────────────────────────────────────────────────────────

    /** De gilde-tag als kleurig onderdeel, klaar om achter de naam te plakken. */
    public static MutableComponent badge(String code) {
        int sep = code.indexOf('|');
        String tag = sep < 0 ? code : code.substring(0, sep);
        // Default colour, kept when there is no separator or the part after it is not a number.
        int rgb = 0xFF9AD5;
        // For example "ABC|16711680" gives tag ABC in 0xFF0000; "ABC" alone gives the default
        // colour.
        try { rgb = sep < 0 ? rgb : Integer.parseInt(code.substring(sep + 1)); }
        catch (NumberFormatException ignored) { } // ongeldige kleur — standaardkleur houden
        // A copy into a final local, because the lambda cannot capture rgb, which is reassigned.
        int kleur = rgb;
        return Component.literal("⟨" + tag + "⟩")
                .withStyle((UnaryOperator<Style>) s -> s.withColor(TextColor.fromRgb(kleur)));
    }

    static void naam(PlayerEvent.NameFormat event) {
        Player player = event.getEntity();
        // server leest zijn eigen lijst, de client de ontvangen tags (alleen binnen Vadsrijk)
        String code = player instanceof ServerPlayer sp
                ? SERVER.get(sp.getUUID())
                : player.level().isClientSide() && Vadsrijk.in(player)
                        ? client.get(player.getUUID()) : null;
        // An empty code from the client map counts as no tag.
        if (code == null || code.isEmpty()) return;
        event.setDisplayname(event.getDisplayname().copy().append(Component.literal(" ")).append(badge(code)));
    }

    /** Plakt de gilde-tag achter de naam in de tablijst. */
    static void tabNaam(PlayerEvent.TabListNameFormat event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        String code = SERVER.get(sp.getUUID());
        if (code == null) return;
        // Falls back to the plain name when no other handler has set a tab name.
        Component basis = event.getDisplayName() != null ? event.getDisplayName() : sp.getName();
        event.setDisplayName(basis.copy().append(Component.literal(" ")).append(badge(code)));
    }
}
