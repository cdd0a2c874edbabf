package nl.qualero.guhs.feature.vadsrijk.dungeon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/**
 * Netwerk van het dungeon-scherm: actie-pakket client->server, scherm-pakket
 * server->client, plus het lid-pakket met de dungeon-id waar de speler in zit.
 */
public final class DungeonNet {

    private DungeonNet() {
    }

    /** Laatste scherm dat de server per speler heeft gestuurd. */
    public static final Map<UUID, Scherm> LAATSTE = new ConcurrentHashMap<>();

    /** De dungeon-id van de speelsessie waar deze client in zit ("" als geen) —
     * gebruikt voor de verlaat-knop naast het inventarisvenster. */
    public static volatile String LID = "";

    /** Client-ontvanger voor schermen (gezet door het client-scherm). */
    public static Consumer<Scherm> ontvanger = s -> {};

    /**
     * Registers the three payloads. Each TYPE id must be the same on client and server. Actions
     * only travel from client to server; screens and membership only from server to client.
     */
    public static void payloads(PayloadRegistrar r) {
        // client -> server: een knop-druk; de server valideert alles.
        r.playToServer(Actie.TYPE, Actie.STREAM_CODEC, (m, c) -> {
            Player speler = c.player();
            // Actions from anything that is not a ServerPlayer are dropped without a reply.
            if (speler instanceof ServerPlayer sp) {
                // The action runs later through enqueueWork, not inside the network handler
                // itself.
                c.enqueueWork(() -> DungeonRij.actie(sp, m.wat(), m.dungeon()));
            }
        });
        // server -> client: het scherm; openen, bijwerken of sluiten.
        r.playToClient(Scherm.TYPE, Scherm.STREAM_CODEC, (m, c) -> ontvanger.accept(m));
        // server -> client: waar deze speler nu zit (lege id = nergens).
        r.playToClient(Lid.TYPE, Lid.STREAM_CODEC, (m, c) -> LID = m.dungeon());
    }

    /** De server-stap: bewaren en, als er een echte speler met verbinding is,
     * sturen. */
    static void stuur(ServerPlayer p, Scherm s) {
        // The screen is stored before sending, so LAATSTE holds the last screen even for fake
        // players, players without a connection or a failed send.
        LAATSTE.put(p.getUUID(), s);
        // Fake players and players without a connection are sent nothing.
        if (p.connection != null && !(p instanceof FakePlayer)) {
            try {
                // A failed send is swallowed, so the caller cannot tell whether the screen
                // arrived.
                PacketDistributor.sendToPlayer(p, s);
            } catch (RuntimeException ignored) {
                // Versturen mislukt: negeren.
            }
        }
    }

    /** De server-stap: waar deze speler zit — een dungeon-id, of "" voor
     * nergens. */
    static void stuurLid(ServerPlayer p, String dungeon) {
        // Same guard as stuur, but nothing is stored. The client's LID only changes when this
        // packet actually arrives.
        if (p.connection != null && !(p instanceof FakePlayer)) {
            try {
                PacketDistributor.sendToPlayer(p, new Lid(dungeon));
            } catch (RuntimeException ignored) {
                // Versturen mislukt: negeren.
            }
        }
    }

    /** Een scherm dat uit zichzelf sluit — voor wie er niet meer heen mag. */
    static Scherm sluit(String soort) {
        CompoundTag m = new CompoundTag();
        // The client acts on a close only when a screen of this same soort is open, and ignores it
        // otherwise. So soort must match the screen being closed.
        m.putString("soort", soort);
        m.putBoolean("sluit", true);
        // There are no texts, because a closing screen draws nothing.
        return new Scherm(m, List.of());
    }

    /** Een knop-druk, met de dungeon-id waar hij bij hoort. */
    public record Actie(String wat, String dungeon) implements CustomPacketPayload {

        public static final Type<Actie> TYPE = new Type<>(Guhs.id("vr_dungeon_actie"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Actie> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, Actie::wat,
                        ByteBufCodecs.STRING_UTF8, Actie::dungeon,
                        Actie::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Het scherm: teksten als componenten (de client splitst op de breedte),
     * de opbouw als nbt (zie
     * {@link nl.qualero.guhs.feature.vadsrijk.dungeon.client.DungeonScherm} voor de sleutels).
     */
    public record Scherm(CompoundTag meta, List<Component> teksten) implements CustomPacketPayload {

        public static final Type<Scherm> TYPE = new Type<>(Guhs.id("vr_dungeon_scherm"));
        /**
         * Components go over the wire as a list using the trusted codec. The layout keys the
         * client reads travel in meta.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Scherm> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.COMPOUND_TAG, Scherm::meta,
                        ComponentSerialization.TRUSTED_STREAM_CODEC.apply(ByteBufCodecs.list()), Scherm::teksten,
                        Scherm::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Waar je nu zit — de id van je speelsessie, of "" als je nergens bent. De
     * client gebruikt 'm voor de verlaat-knop naast je inventaris.
     */
    public record Lid(String dungeon) implements CustomPacketPayload {

        public static final Type<Lid> TYPE = new Type<>(Guhs.id("vr_dungeon_lid"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Lid> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, Lid::dungeon,
                        Lid::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Bouwer voor het scherm: teksten krijgen een nummer, lijnen en knoppen
     * verwijzen naar dat nummer.
     */
    public static final class Bouw {

        /**
         * Text 0 is always the title and text 1 the subtitle, and the client reads them by those
         * numbers.
         */
        public final CompoundTag meta = new CompoundTag();
        final List<Component> teksten = new ArrayList<>();
        final ListTag lijnen = new ListTag();
        final ListTag knoppen = new ListTag();

        Bouw(String soort, String dungeon, boolean open, Component titel, Component onder) {
            meta.putString("soort", soort);
            meta.putString("dungeon", dungeon);
            meta.putBoolean("open", open);
            teksten.add(titel);
            teksten.add(onder);
        }

        /** Voegt een tekst toe en geeft het nummer terug. */
        public int tekst(Component c) {
            teksten.add(c);
            // Numbers follow insertion order, so the first call after the constructor returns 2.
            return teksten.size() - 1;
        }

        /** Een tekstregel in de hoofd-kolom. */
        public Bouw lijn(Component c, int kleur) {
            return lijn(c, kleur, false, false);
        }

        /** Kop: vet, met een scheidingsregel erboven. */
        public Bouw kop(Component c) {
            // This is the same colour as the client's ROZE_DONKER border.
            return lijn(c, 0xFFC0287C, true, true);
        }

        public Bouw lijn(Component c, int kleur, boolean vet, boolean kop) {
            CompoundTag t = new CompoundTag();
            // The short keys t, k, v and h are the ones DungeonScherm reads: text number, colour,
            // bold and heading.
            t.putInt("t", tekst(c));
            t.putInt("k", kleur);
            t.putBoolean("v", vet);
            t.putBoolean("h", kop);
            lijnen.add(t);
            return this;
        }

        /** Knop: actief of dof, met een optionele tip (null als er geen is). */
        public Bouw knop(String id, Component c, boolean aan, Component tip) {
            CompoundTag t = new CompoundTag();
            t.putString("id", id);
            t.putInt("t", tekst(c));
            t.putBoolean("aan", aan);
            // A value of -1 means no tip. If there is a tip, its text gets the number right after
            // the button label.
            t.putInt("tip", tip == null ? -1 : tekst(tip));
            knoppen.add(t);
            return this;
        }

        public Scherm klaar() {
            // Calling klaar again puts the same lists in again. The texts are copied, so later
            // tekst calls never reach the returned screen.
            meta.put("lijnen", lijnen);
            meta.put("knoppen", knoppen);
            return new Scherm(meta, List.copyOf(teksten));
        }
    }
}
