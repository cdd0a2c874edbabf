/*
 * Defines the Vadsrijk network payloads and registers their codecs and handlers. Payloads sent to
 * the client are decoded there and passed to swappable static consumers; the HUD payload is also
 * cached in laatsteHud. Payloads sent to the server (Skill, SieraadShift, SieraadAf) are handed to
 * server-side logic, but only when the sending context holds a ServerPlayer. On the server,
 * stuurHud and stuurParty build snapshots from player, class, level and party data and send them
 * through stuur, which first asks the VOOR_STUUR hook. In every codec the writer and the reader
 * must handle the same fields in the same order.
 */
package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Vaardigheid;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;

/** Pakketten voor Vadsrijk: kernstaat (Hud), vaardigheidsgebruik, scènes en sieraden. */
public final class KernPayloads {

    /** Client-ontvanger voor de Hud; de client zet dit. */
    public static Consumer<Hud> hudOntvanger = h -> {};
    /** Laatste ontvangen Hud. */
    @Nullable
    public static volatile Hud laatsteHud;
    /**
     * Client-side handlers, one per server-to-client payload. Each defaults to a no-op, so packets
     * that arrive before the client assigns a handler are decoded and then dropped.
     */
    public static Consumer<Scene> sceneOntvanger = s -> {};
    public static Consumer<Titel> titelOntvanger = t -> {};
    public static Consumer<Tip> tipOntvanger = t -> {};
    public static Consumer<BaasBalk> baasOntvanger = b -> {};
    public static Consumer<PartyHud> partyOntvanger = p -> {};
    public static Consumer<SieradenSync> sieradenOntvanger = s -> {};

    private KernPayloads() {}

    /**
     * Registers seven client-bound and three server-bound payload types. The client-bound handlers
     * read the static consumer field when a packet arrives, so reassigning a consumer later
     * applies to every packet received after that.
     */
    public static void register(final PayloadRegistrar r) {
        // laatsteHud is assigned before the consumer runs, so a consumer that reads laatsteHud
        // already sees this packet.
        r.playToClient(Hud.TYPE, Hud.STREAM_CODEC, (p, c) -> { laatsteHud = p; hudOntvanger.accept(p); });
        r.playToClient(Scene.TYPE, Scene.STREAM_CODEC, (p, c) -> sceneOntvanger.accept(p));
        r.playToClient(Titel.TYPE, Titel.STREAM_CODEC, (p, c) -> titelOntvanger.accept(p));
        r.playToClient(Tip.TYPE, Tip.STREAM_CODEC, (p, c) -> tipOntvanger.accept(p));
        r.playToClient(BaasBalk.TYPE, BaasBalk.STREAM_CODEC, (p, c) -> baasOntvanger.accept(p));
        r.playToClient(PartyHud.TYPE, PartyHud.STREAM_CODEC, (p, c) -> partyOntvanger.accept(p));
        r.playToServer(Skill.TYPE, Skill.STREAM_CODEC, KernPayloads::opSkill);
        r.playToClient(SieradenSync.TYPE, SieradenSync.STREAM_CODEC, (p, c) -> sieradenOntvanger.accept(p));
        // The index is passed on exactly as received, with no bounds check at this point.
        r.playToServer(SieraadShift.TYPE, SieraadShift.STREAM_CODEC, (p, c) -> {
            if (c.player() instanceof ServerPlayer sp) Sieraden.draagUitInventaris(sp, p.index());
        });
        r.playToServer(SieraadAf.TYPE, SieraadAf.STREAM_CODEC, (p, c) -> {
            // Indices outside Slot.SIERADEN, for example -1 or SIERADEN.length, are ignored and
            // nothing is sent back.
            if (c.player() instanceof ServerPlayer sp && p.i() >= 0 && p.i() < Slot.SIERADEN.length)
                Sieraden.af(sp, Slot.SIERADEN[p.i()]);
        });
    }

    /**
     * Drops the request when the context has no server player. Slot 4 goes to Knuffelsprong,
     * matching the HUD layout; any other value, including negatives or values above 4, goes to
     * Vaardigheden.gebruik unchanged.
     */
    private static void opSkill(final Skill s, final IPayloadContext c) {
        if (!(c.player() instanceof ServerPlayer p)) return;
        if (s.slot() == 4) Knuffelsprong.gebruik(p);
        else Vaardigheden.gebruik(p, s.slot());
    }

    /** Stuur payload, tenzij VOOR_STUUR 'm onderschept. */
    public static boolean stuur(final ServerPlayer p, final CustomPacketPayload payload) {
        // When the hook returns true, nothing is sent and the caller gets false, so callers can
        // tell whether the packet went out.
        if (VOOR_STUUR.test(p, payload)) return false;
        PacketDistributor.sendToPlayer(p, payload);
        return true;
    }

    /**
     * Public, replaceable send filter. The default never intercepts.
     */
    public static BiPredicate<ServerPlayer, CustomPacketPayload> VOOR_STUUR = (s, pay) -> false;

    /** Stuur de kernstaat naar één speler. */
    public static void stuurHud(final ServerPlayer p) {
        // lvl and xp belong to the player's current class. The argument-less level() gives gl,
        // which is paired below with generiekXp and the generic XP formulas.
        SpelerData d = Spelers.data(p);
        Klasse k = Spelers.klasse(p);
        int lvl = d.level(k.id());
        long xp = d.xp(k.id());
        int gl = d.level();
        // levels per klasse
        Map<String, Integer> klasseLv = new LinkedHashMap<>();
        // LinkedHashMap keeps the order of Klassen.alle() when the map is written to the buffer.
        for (Klasse x : Klassen.alle()) klasseLv.put(x.id(), d.level(x.id()));
        // Six slots: 0 to 3 hold class skills, 4 holds the Knuffelsprong cooldown and 5 holds its
        // charges.
        int[] cd = new int[6];
        int[] cdMax = new int[6];
        List<String> skills = new ArrayList<>();
        long nu = p.level().getGameTime();
        for (int i = 0; i < 4; i++) {
            // Only the class's first four skills are shown. With two skills, skills becomes
            // ["a","b","",""] and cd[2], cd[3], cdMax[2] and cdMax[3] stay 0.
            Vaardigheid v = i < k.vaardigheden().size() ? k.vaardigheden().get(i) : null;
            skills.add(v == null ? "" : v.naamKey());
            if (v != null) { cd[i] = (int) Vaardigheden.rest(p, v); cdMax[i] = Vaardigheden.cooldown(p, v); }
        }
        // Knuffelsprong: cooldown in slot 4, ladingen in slot 5
        int ladMax = Knuffelsprong.maxLadingen(p);
        // Ticks until the stored ready time. A missing entry counts as 0, so at game time 1000
        // ladRest is -1000, which is fully in the past.
        long ladRest = d.klaarOp.getOrDefault("knuffelsprong", 0L) - nu;
        cd[4] = Knuffelsprong.volgende(ladRest, ladMax);
        // The Knuffelsprong bar scale is fixed at 100, whatever the charge count.
        cdMax[4] = 100;
        cd[5] = Knuffelsprong.ladingen(ladRest, ladMax);
        cdMax[5] = ladMax;
        // Added as the fifth name, so skills index 4 lines up with cd[4].
        skills.add("vadsrijk.kern.skill.knuffelsprong");
        // Remaining dizziness ticks, clamped so a past end time yields 0.
        int duiz = (int) Math.max(0, d.duizeligTot - nu);
        // maximum of plafond bereikt -> geen XP meer tonen
        int cap = ZonePoort.plafond(p);
        boolean kVol = lvl >= 100 || (cap > 0 && lvl >= cap);
        boolean gVol = gl >= 100 || (cap > 0 && gl >= cap);
        // grijs is true when no weapon class is active. knopen copies the tree set for the current
        // class, or is empty when there is none.
        stuur(p, new Hud(Vadsrijk.in(p),
                (float) Spelers.vads(p), (float) Spelers.maxVads(p),
                (float) Spelers.energie(p), (float) Spelers.maxEnergie(p), (float) d.ultLading,
                lvl, kVol ? 0 : Levels.restXp(xp), kVol ? 0 : Levels.xpVoor(lvl),
                Spelers.titelKey(p), cd, cdMax, d.munten, duiz, d.opgevrolijkt,
                d.gebied == null ? "" : d.gebied, skills,
                Statussen.ticks(p, Status.BEVROREN), gl, gVol ? 0 : Levels.restXpGeneriek(d.generiekXp),
                gVol ? 0 : Levels.xpVoorGeneriek(gl), Spelers.actieveWapenKlasse(p) == null, klasseLv,
                List.copyOf(d.boom.getOrDefault(k.id(), Set.of()))));
    }

    /** Stuur de party-ledenlijst naar de speler. */
    public static void stuurParty(final ServerPlayer p) {
        // One Lid per member. The leader flag is true only when a party exists and its leader UUID
        // matches that member.
        List<Lid> l = new ArrayList<>();
        Partijen.Party party = Partijen.party(p);
        for (ServerPlayer m : Partijen.leden(p))
            l.add(new Lid(m.getGameProfile().name(), (float) Spelers.vads(m),
                    (float) Spelers.maxVads(m), Spelers.level(m),
                    party != null && party.leider.equals(m.getUUID())));
        stuur(p, new PartyHud(l));
    }

    // De party-HUD: leden, los van de kernstaat.
    public record Lid(String naam, float vads, float max, int level, boolean leider) {}

    /**
     * Each member is written as name, current and max vads, level as VarInt, then the leader flag;
     * the reader reads them back in that same order.
     */
    public record PartyHud(List<Lid> leden) implements CustomPacketPayload {
        public static final Type<PartyHud> TYPE = new Type<>(Guhs.id("vr_kern_party"));
        public static final StreamCodec<RegistryFriendlyByteBuf, PartyHud> STREAM_CODEC = StreamCodec.ofMember(
                (t, b) -> b.writeCollection(t.leden, (bb, l) -> {
                    bb.writeUtf(l.naam()); bb.writeFloat(l.vads()); bb.writeFloat(l.max());
                    bb.writeVarInt(l.level()); bb.writeBoolean(l.leider()); }),
                b -> new PartyHud(b.readList(bb -> new Lid(bb.readUtf(), bb.readFloat(),
                        bb.readFloat(), bb.readVarInt(), bb.readBoolean()))));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // De baas-balk.
    public record BaasBalk(int entityId, Component naam, int fase, float vads, float max,
                           String muziek) implements CustomPacketPayload {
        public static final Type<BaasBalk> TYPE = new Type<>(Guhs.id("vr_kern_baas"));
        /**
         * The TRUSTED component codec carries the boss name. The reader subtracts one again, so
         * the original id comes back.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BaasBalk> STREAM_CODEC = StreamCodec.ofMember(
                (t, b) -> { b.writeVarInt(t.entityId + 1); // +1 zodat -1 als 0 over de draad gaat
                    ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, t.naam);
                    b.writeVarInt(t.fase); b.writeFloat(t.vads); b.writeFloat(t.max); b.writeUtf(t.muziek); },
                b -> new BaasBalk(b.readVarInt() - 1, ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b),
                        b.readVarInt(), b.readFloat(), b.readFloat(), b.readUtf()));
        /** Vorm zonder muziek. */
        public BaasBalk(final int entityId, final Component naam, final int fase,
                        final float vads, final float max) { this(entityId, naam, fase, vads, max, ""); }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // De gedragen sieraden-slots naar de client.
    public record SieradenSync(List<ItemStack> items) implements CustomPacketPayload {
        /**
         * Uses the optional ItemStack codec so empty stacks can appear in the list and every slot
         * keeps its position.
         */
        public static final Type<SieradenSync> TYPE = new Type<>(Guhs.id("vr_kern_sieraden"));
        /**
         * The element lambdas receive the buffer typed as FriendlyByteBuf. The cast restores the
         * registry-aware type that the ItemStack codec needs.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SieradenSync> STREAM_CODEC = StreamCodec.ofMember(
                (t, b) -> b.writeCollection(t.items,
                        (bb, s) -> ItemStack.OPTIONAL_STREAM_CODEC.encode((RegistryFriendlyByteBuf) bb, s)),
                b -> new SieradenSync(b.readList(
                        bb -> ItemStack.OPTIONAL_STREAM_CODEC.decode((RegistryFriendlyByteBuf) bb))));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // Client→server: een inventaris-sieraad dragen.
    public record SieraadShift(int index) implements CustomPacketPayload {
        /**
         * A single VarInt index; what it refers to is decided by Sieraden.draagUitInventaris.
         */
        public static final Type<SieraadShift> TYPE = new Type<>(Guhs.id("vr_kern_sieraad_shift"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SieraadShift> STREAM_CODEC = StreamCodec.ofMember(
                (t, b) -> b.writeVarInt(t.index), b -> new SieraadShift(b.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // Client→server: een gedragen sieraad ('haal af'). i = index in Slot.SIERADEN.
    public record SieraadAf(int i) implements CustomPacketPayload {
        public static final Type<SieraadAf> TYPE = new Type<>(Guhs.id("vr_kern_sieraad_af"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SieraadAf> STREAM_CODEC = StreamCodec.ofMember(
                (t, b) -> b.writeVarInt(t.i), b -> new SieraadAf(b.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // Een titel + ondertitel met duur en kleur.
    public record Titel(Component titel, Component onder, int ticks, int kleur) implements CustomPacketPayload {
        /**
         * ticks is a VarInt, but kleur is written as a fixed four-byte int, so every 32-bit value,
         * including negatives, keeps a constant size.
         */
        public static final Type<Titel> TYPE = new Type<>(Guhs.id("vr_kern_titel"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Titel> STREAM_CODEC = StreamCodec.ofMember(
                (t, b) -> { ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, t.titel);
                    ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, t.onder);
                    b.writeVarInt(t.ticks); b.writeInt(t.kleur); },
                b -> new Titel(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b),
                        ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b), b.readVarInt(), b.readInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // Een tip als taalsleutel.
    public record Tip(String key) implements CustomPacketPayload {
        public static final Type<Tip> TYPE = new Type<>(Guhs.id("vr_kern_tip"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Tip> STREAM_CODEC = StreamCodec.ofMember(
                (t, b) -> b.writeUtf(t.key), b -> new Tip(b.readUtf()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // Server → client: een scène.
    public record Scene(RijkScene scene) implements CustomPacketPayload {
        /**
         * Serialization is fully delegated to RijkScene, so schrijf and lees must mirror each
         * other.
         */
        public static final Type<Scene> TYPE = new Type<>(Guhs.id("vr_kern_scene"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Scene> STREAM_CODEC = StreamCodec.ofMember(
                (t, b) -> t.scene.schrijf(b), b -> new Scene(RijkScene.lees(b)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // Client -> server: vaardigheid in 'slot' gebruiken (4 = knuffelsprong).
    public record Skill(int slot) implements CustomPacketPayload {
        /**
         * slot is sent as a VarInt and interpreted by opSkill.
         */
        public static final Type<Skill> TYPE = new Type<>(Guhs.id("vr_kern_skill"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Skill> STREAM_CODEC = StreamCodec.ofMember(
                (t, b) -> b.writeVarInt(t.slot), b -> new Skill(b.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Full HUD snapshot from stuurHud. cd and cdMax are arrays, so the record's generated equals
     * and hashCode compare them by reference, not by content.
     */
    public record Hud(boolean binnen, float vads, float maxVads, float energie, float maxEnergie,
                      float ult, int level, long xpIn, long xpNodig, String klasse, int[] cd, int[] cdMax,
                      long munten, int duizelig, int opgevrolijkt, String gebied, List<String> skills,
                      int bevroren, int generiek, long gXpIn, long gXpNodig, boolean grijs,
                      Map<String, Integer> klasseLv, List<String> knopen) implements CustomPacketPayload {
        public static final Type<Hud> TYPE = new Type<>(Guhs.id("vr_kern_hud"));
        /**
         * The reader builds the record straight from constructor arguments. That works because
         * Java evaluates arguments left to right, so each read must sit in the same position as
         * its matching write.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Hud> STREAM_CODEC = StreamCodec.ofMember(
                (t, b) -> {
                    b.writeBoolean(t.binnen); b.writeFloat(t.vads); b.writeFloat(t.maxVads);
                    b.writeFloat(t.energie); b.writeFloat(t.maxEnergie);
                    b.writeFloat(t.ult); b.writeVarInt(t.level); b.writeVarLong(t.xpIn); b.writeVarLong(t.xpNodig);
                    // Arrays go out as length plus elements, so cd and cdMax can differ in length
                    // from the six slots stuurHud uses.
                    b.writeUtf(t.klasse); b.writeVarIntArray(t.cd); b.writeVarIntArray(t.cdMax);
                    b.writeVarLong(t.munten); b.writeVarInt(t.duizelig); b.writeVarInt(t.opgevrolijkt);
                    b.writeUtf(t.gebied);
                    b.writeCollection(t.skills, (bb, s) -> bb.writeUtf(s));
                    b.writeVarInt(t.bevroren);
                    b.writeVarInt(t.generiek); b.writeVarLong(t.gXpIn); b.writeVarLong(t.gXpNodig);
                    b.writeBoolean(t.grijs);
                    // The map goes out as its size followed by key and value pairs, class id first
                    // and level second.
                    b.writeMap(t.klasseLv, (bb, k) -> bb.writeUtf(k), (bb, v) -> bb.writeVarInt(v));
                    b.writeCollection(t.knopen, (bb, s) -> bb.writeUtf(s));
                },
                b -> new Hud(b.readBoolean(), b.readFloat(), b.readFloat(), b.readFloat(),
                        b.readFloat(), b.readFloat(), b.readVarInt(),
                        b.readVarLong(), b.readVarLong(), b.readUtf(),
                        b.readVarIntArray(), b.readVarIntArray(),
                        b.readVarLong(), b.readVarInt(), b.readVarInt(), b.readUtf(),
                        b.readList(bb -> bb.readUtf()), b.readVarInt(),
                        b.readVarInt(), b.readVarLong(), b.readVarLong(), b.readBoolean(),
                        b.readMap(bb -> bb.readUtf(), bb -> bb.readVarInt()),
                        b.readList(bb -> bb.readUtf())));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
