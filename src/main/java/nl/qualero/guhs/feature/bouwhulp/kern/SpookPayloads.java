package nl.qualero.guhs.feature.bouwhulp.kern;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwkeetBlockEntity;

/**
 * Netwerkberichten over spoken.
 *
 * <p>De server stuurt spoken, voortgang en bedieningsgegevens naar de cliënt; de cliënt stuurt
 * de acties uit het bedieningsscherm terug.</p>
 */
public final class SpookPayloads {

    // ── uitzenden ───────────────────────────────────────────────

    /**
     * Bericht naar de cliënt; {@code soort} zegt welke haak de gegevens krijgt
     * ("spook", "weg", "voortgang" of "bediening").
     */
    public record Data(String soort, CompoundTag data) implements CustomPacketPayload {
        /**
         * Registered for the server-to-client direction only; the matching "spook" id is what ties
         * both sides together.
         */
        public static final CustomPacketPayload.Type<Data> TYPE
                = new CustomPacketPayload.Type<>(Guhs.id("spook"));
        public static final StreamCodec<FriendlyByteBuf, Data> STREAM_CODEC
                = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(16), Data::soort,
                ByteBufCodecs.COMPOUND_TAG, Data::data,
                Data::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Hooks are read at dispatch time, so a hook swapped in later takes effect for the next
         * message.
         */
        static void handle(Data p, IPayloadContext context) {
            switch (p.soort()) {
                case "spook" -> ontvang.accept(p.data());
                case "weg" -> {
                    // "weg" with Alles clears everything; otherwise a missing or unreadable Id
                    // does nothing.
                    if (p.data().getBooleanOr("Alles", false)) allesWegHaak.run();
                    else p.data().read("Id", net.minecraft.core.UUIDUtil.CODEC).ifPresent(wegHaak);
                }
                case "voortgang" -> voortgangHaak.accept(p.data());
                case "bediening" -> bedieningHaak.accept(p.data());
                // Unknown kinds are dropped silently.
                default -> {}
            }
        }
    }

    // ── terugbellen ─────────────────────────────────────────────

    /**
     * Een actie uit het bedieningsscherm, voor één spook, naar de server.
     */
    public record Bedien(UUID id, int actie, int waarde, String tekst) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Bedien> TYPE
                = new CustomPacketPayload.Type<>(Guhs.id("spook_bedien"));
        public static final StreamCodec<FriendlyByteBuf, Bedien> STREAM_CODEC
                = StreamCodec.composite(
                net.minecraft.core.UUIDUtil.STREAM_CODEC, Bedien::id,
                ByteBufCodecs.VAR_INT, Bedien::actie,
                ByteBufCodecs.VAR_INT, Bedien::waarde,
                ByteBufCodecs.stringUtf8(32), Bedien::tekst,
                Bedien::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        static void handle(Bedien p, IPayloadContext context) {
            // Messages from a sender that is not a server player are ignored.
            if (context.player() instanceof ServerPlayer sp)
                Spookbouw.bedien(sp, p.id(), p.actie(), p.waarde(), p.tekst());
        }
    }

    // ── de haken ────────────────────────────────────────────────

    /** Krijgt een binnengekomen spook. */
    public static volatile java.util.function.Consumer<CompoundTag> ontvang = t -> {};
    /** Krijgt de id van een spook dat weg moet. */
    public static volatile java.util.function.Consumer<UUID> wegHaak = id -> {};
    /** Wist alle spoken. */
    public static volatile Runnable allesWegHaak = () -> {};
    /** Krijgt de voortgang van een spook, zonder het hele spook opnieuw te sturen. */
    public static volatile java.util.function.Consumer<CompoundTag> voortgangHaak = t -> {};
    /** Krijgt de gegevens voor het bedieningsscherm. */
    public static volatile java.util.function.Consumer<CompoundTag> bedieningHaak = t -> {};

    // ── de knoppen ──────────────────────────────────────────────

    /** Wat iemand van al die knoppen bedoelde. */
    public enum Actie {
        VERVERS,
        DRAAI,
        SPIEGEL,
        SCHUIF,
        BOUW,
        /** Toch bouwen, ook als er iets tekort is. */
        ALSNOG,
        PAUZE,
        ANNULEER,
        /** De laatste actie van de speler ongedaan maken. */
        TERUG,
        /** Iemand naast je aan hetzelfde spook laten werken. */
        TOEVOEGEN,
        WEGHALEN,
        /** Het verlanglijstje geven. */
        LIJSTJE
    }

    private SpookPayloads() {}

    public static void register(PayloadRegistrar registrar) {
        // Data only travels to the client and Bedien only to the server.
        registrar.playToClient(Data.TYPE, Data.STREAM_CODEC, SpookPayloads.Data::handle);
        registrar.playToServer(Bedien.TYPE, Bedien.STREAM_CODEC, SpookPayloads.Bedien::handle);
    }

    // ── het versturen ───────────────────────────────────────────

    /** Stuurt het spook naar alle spelers in deze wereld. */
    static void stuur(ServerLevel level, Spook s) {
        // Packed once and shared by every send to this level.
        var t = pak(level, s);
        for (ServerPlayer p : level.players()) {
            PacketDistributor.sendToPlayer(p, new Data("spook", t));
        }
    }

    /** Wist eerst alles bij de speler en stuurt dan alle spoken van zijn wereld. */
    public static void stuurAlles(ServerPlayer p) {
        // The clear goes first so nothing left over from another world survives the full resend.
        CompoundTag leeg = new CompoundTag();
        leeg.putBoolean("Alles", true);
        PacketDistributor.sendToPlayer(p, new Data("weg", leeg));
        for (Spook s : Spoken.van(p.level()).alle()) {
            PacketDistributor.sendToPlayer(p, new Data("spook", pak(p.level(), s)));
        }
    }

    static void weg(ServerLevel level, UUID id) {
        CompoundTag t = new CompoundTag();
        // One tag is built and the same tag goes to every player.
        t.store("Id", net.minecraft.core.UUIDUtil.CODEC, id);
        for (ServerPlayer p : level.players()) {
            PacketDistributor.sendToPlayer(p, new Data("weg", t));
        }
    }

    /** Voortgang van een spook, alleen naar spelers binnen 160 blokken van de oorsprong. */
    static void voortgang(ServerLevel level, Spook s) {
        var t = new CompoundTag();
        t.store("Id", net.minecraft.core.UUIDUtil.CODEC, s.id);
        t.putInt("Gedaan", s.gedaan);
        t.putInt("Rest", s.nogTeGaan());
        t.putInt("Mist", s.mist.size());
        t.putInt("Status", s.status.ordinal());
        for (ServerPlayer p : level.players()) {
            // Players 160 or more blocks from the origin get no progress updates.
            if (p.blockPosition().closerThan(s.oorsprong, 160))
                PacketDistributor.sendToPlayer(p, new Data("voortgang", t));
        }
    }

    /** Wat het bedieningsscherm van de speler over dit spook moet weten. */
    public static void bediening(ServerPlayer p, Spook s, Map<Item, Integer> tekort, boolean vraagAlsnog) {
        bediening(p, s, tekort, vraagAlsnog, null);
    }

    public static void bediening(ServerPlayer p, Spook s, Map<Item, Integer> tekort,
                                 boolean vraagAlsnog, @Nullable Spoken.Bouwen b) {
        var level = p.level();
        var t = new CompoundTag();
        t.store("Id", net.minecraft.core.UUIDUtil.CODEC, s.id);
        t.putString("Naam", s.naam);
        t.putString("Eigenaar", s.eigenaarNaam);
        t.putBoolean("Mag", s.mag(p));
        t.putInt("Status", s.status.ordinal());
        t.putInt("Blokken", s.totaal());
        t.putInt("Gedaan", s.gedaan);
        t.putInt("Rest", s.nogTeGaan());
        t.putInt("Mist", s.mist.size());
        var g = s.ontwerp.grootte();
        t.putIntArray("Grootte", new int[]{g.getX(), g.getY(), g.getZ()});
        t.putLong("Oorsprong", s.oorsprong.asLong());
        t.putInt("Draai", s.draai.ordinal());
        t.putInt("Spiegel", s.spiegel.ordinal());
        t.putBoolean("Keet", s.bouwerPos != null);
        bereik(level, s, t);
        t.putBoolean("VraagAlsnog", vraagAlsnog);
        // dekking van de voorraad, alleen als de bouwpoging die kent
        if (b != null && b.dekking() >= 0) {
            t.putInt("Dekking", b.dekking());
            t.putInt("Open", b.open());
            t.putBoolean("TeWeinig", b.teWeinig());
            t.putInt("MinDekking", 80);
        }
        t.putInt("Ongedaan", Spoken.van(level).ongedaanTeMaken(p.getUUID()));
        t.put("Tekort", items(tekort));
        t.put("Nodig", items(Spoken.van(level).nogNodig(level, s)));
        // wie er mee aan hetzelfde klust, bij naam.
        net.minecraft.nbt.ListTag h = new net.minecraft.nbt.ListTag();
        for (UUID u : s.helpers) {
            ServerPlayer hp = level.getServer().getPlayerList().getPlayer(u);
            h.add(net.minecraft.nbt.StringTag.valueOf(
                    hp != null ? hp.getGameProfile().name() : u.toString().substring(0, 8)));
        }
        t.put("Helpers", h);
        PacketDistributor.sendToPlayer(p, new Data("bediening", t));
    }

    static net.minecraft.nbt.ListTag items(Map<Item, Integer> items) {
        var l = new net.minecraft.nbt.ListTag();
        // aflopend op aantal
        var lijst = new java.util.ArrayList<>(items.entrySet());
        // Highest count first; the sort is stable, so ties keep the map's order.
        lijst.sort(Map.Entry.<Item, Integer>comparingByValue().reversed());
        for (var e : lijst) {
            var c = new CompoundTag();
            c.putString("Id", BuiltInRegistries.ITEM.getKey(e.getKey()).toString());
            c.putInt("N", e.getValue());
            l.add(c);
        }
        return l;
    }

    /** Zet het bereik van de gekoppelde bouwer in {@code t}, als er een bouwer met een bereik is. */
    public static void bereik(ServerLevel level, Spook s, CompoundTag t) {
        var b = Spoken.van(level).bouwerVan(level, s);
        // MAX_VALUE means unlimited range, and then no range keys are written at all.
        if (b == null || s.bouwerPos == null || b.bereik(level) == Integer.MAX_VALUE) {
            return;
        }
        t.putInt("Bereik", b.bereik(level));
        t.putInt("Buiten", Spoken.buiten(level, s, b));
        // het bereik van het volgende niveau van de keet, als dat er is
        if (b instanceof BouwkeetBlockEntity keet && keet.werkNiveau().volgende() != null)
            t.putInt("BereikVolgend", keet.werkNiveau().volgende().bereik);
    }

    static CompoundTag pak(ServerLevel level, Spook s) {
        var t = new CompoundTag();
        t.store("Id", net.minecraft.core.UUIDUtil.CODEC, s.id);
        t.store("EigenaarId", net.minecraft.core.UUIDUtil.CODEC, s.eigenaar);
        t.putString("Eigenaar", s.eigenaarNaam);
        t.putString("Naam", s.naam);
        t.putLong("Oorsprong", s.oorsprong.asLong());
        t.putInt("Draai", s.draai.ordinal());
        t.putInt("Spiegel", s.spiegel.ordinal());
        t.putInt("Status", s.status.ordinal());
        t.putInt("Gedaan", s.gedaan);
        t.putInt("Rest", s.nogTeGaan());
        if (s.bouwerPos != null) {
            t.putLong("Bouwer", s.bouwerPos.asLong());
            bereik(level, s, t);
        }
        net.minecraft.nbt.ListTag helpers = new net.minecraft.nbt.ListTag();
        // Unlike the control screen, helpers go out here as full UUID strings.
        s.helpers.forEach(u -> helpers.add(net.minecraft.nbt.StringTag.valueOf(u.toString())));
        t.put("Helpers", helpers);

        // De tekening: een palet van blokstaten, en een raster met per cel de paletindex + 1.
        Vec3i g = s.ontwerp.grootte();
        Map<BlockState, Integer> index = new LinkedHashMap<>();
        // LinkedHashMap keeps first-seen order, so each state's index equals its position in the
        // Palet array.
        for (BlockState st : s.ontwerp.blokken().values()) index.computeIfAbsent(st, k -> index.size());
        // past het palet niet meer in één byte per cel, dan twee bytes per cel
        boolean breed = index.size() > 254;
        int cellen = g.getX() * g.getY() * g.getZ();
        // Cells with no block stay 0.
        byte[] raster = new byte[cellen * (breed ? 2 : 1)];
        for (var e : s.ontwerp.blokken().entrySet()) {
            var p = e.getKey();
            // X-major, then Y, then Z: in a 4x3x5 design, cell (1,2,3) lands at (1*3+2)*5+3 = 28.
            int i = (p.getX() * g.getY() + p.getY()) * g.getZ() + p.getZ();
            // Adding 1 keeps 0 free for "empty", so palette index 0 is stored as 1.
            int v = index.get(e.getValue()) + 1; // nul betekent: hier niets
            if (breed) {
                raster[i * 2] = (byte) (v >> 8);
                raster[i * 2 + 1] = (byte) v;
            } else {
                raster[i] = (byte) v;
            }
        }
        // State ids, in palette order; the client has to resolve them with the same id mapping.
        t.putIntArray("Palet", index.keySet().stream().mapToInt(Block::getId).toArray());
        t.putIntArray("Grootte", new int[]{g.getX(), g.getY(), g.getZ()});
        t.putBoolean("Breed", breed);
        t.putByteArray("Raster", raster);
        return t;
    }

    // ── gereedschap ─────────────────────────────────────────────

    public static Rotation draai(int i) {
        // floorMod wraps any int, including negatives: -1 gives the last rotation.
        return Rotation.values()[Math.floorMod(i, Rotation.values().length)];
    }

    public static Mirror spiegel(int i) {
        return Mirror.values()[Math.floorMod(i, Mirror.values().length)];
    }

    /** Een richting uit een getal, rond genomen over de zes richtingen. */
    public static Direction richting(int i) {
        // Six directions, so 7 gives the same result as 1 and -1 the same as 5.
        return Direction.values()[Math.floorMod(i, 6)];
    }

    /** De weergavenaam van een item, of de id zelf als het item niet bestaat. */
    public static net.minecraft.network.chat.Component itemNaam(String id) {
        // An id that is not registered comes back as a literal of the id itself.
        return net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getOptional(net.minecraft.resources.Identifier.parse(id))
                .map(i -> i.getDefaultInstance().getHoverName())
                .orElse(net.minecraft.network.chat.Component.literal(id));
    }
}
