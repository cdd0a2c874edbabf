package nl.qualero.guhs.feature.bouwhulp.keet;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.bouwhulp.BouwhulpFeature;
import nl.qualero.guhs.feature.bouwhulp.kern.Spoken;
import nl.qualero.guhs.feature.bouwhulp.kern.Spook;
import nl.qualero.guhs.feature.bouwhulp.kern.SpookPayloads;
import nl.qualero.guhs.feature.bouwhulp.kern.Spookbouw;
import nl.qualero.guhs.feature.bouwhulp.kern.Werkplan;

/**
 * De pakketten van het keetscherm: {@link Open} stuurt de gegevens naar de client,
 * {@link Doe} stuurt een actie terug. Met een lege tab is de actie een {@link Actie},
 * anders gaat ze naar die tab.
 *
 * <p>Wat mag, bepaalt de server: bewerken alleen met toestemming, en tabacties alleen als
 * het werkniveau van de keet de tab toelaat.
 */
public final class BouwkeetPayloads {

    /** De acties zonder tab; de volgorde is het nummer in het pakket. */
    public enum Actie {
        /**
         * The ordinal is the number sent on the wire. Add new actions at the end, or older clients
         * will trigger other actions.
         */
        KIES,        // naar de tab in 'tekst'
        AAN,         // waarde 0 = uit, anders aan
        BEDIENING,
        BOUW,
        ALSNOG,
        PAUZE,
        TERUG,
        LOSLATEN,
        ANNULEER,
        LIJSTJE
    }

    /** Opent het keetscherm aan de clientkant; wordt daar ingesteld. */
    public static volatile java.util.function.Consumer<net.minecraft.nbt.CompoundTag> opener = t -> { };

    /** Opent het keetscherm bij de client met de meegestuurde gegevens. */
    public record Open(CompoundTag data) implements CustomPacketPayload {
        public static final Type<Open> TYPE = new Type<>(Guhs.id("bouwkeet_open"));
        public static final StreamCodec<FriendlyByteBuf, Open> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, Open::data, Open::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        static void handle(Open p, IPayloadContext context) {
            opener.accept(p.data());
        }
    }

    /** Een actie vanuit het keetscherm: lege tab voor een {@link Actie}, anders voor die tab. */
    public record Doe(BlockPos pos, String tab, int actie, int waarde, String tekst) implements CustomPacketPayload {
        public static final Type<Doe> TYPE = new Type<>(Guhs.id("bouwkeet_doe"));
        /**
         * A tab is at most 32 characters and tekst at most 256. Longer strings fail to encode or
         * decode.
         */
        public static final StreamCodec<FriendlyByteBuf, Doe> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Doe::pos,
                ByteBufCodecs.stringUtf8(32), Doe::tab,
                ByteBufCodecs.VAR_INT, Doe::actie,
                ByteBufCodecs.VAR_INT, Doe::waarde,
                ByteBufCodecs.stringUtf8(256), Doe::tekst,
                Doe::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        static void handle(Doe p, IPayloadContext context) {
            if (context.player() instanceof ServerPlayer sp) {
                doe(sp, p);
            }
        }
    }

    /** Registreert beide payloads. */
    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(Open.TYPE, Open.STREAM_CODEC, Open::handle);
        registrar.playToServer(Doe.TYPE, Doe.STREAM_CODEC, Doe::handle);
    }

    /** Verzamelt de gegevens van de keet en stuurt het scherm naar de speler. */
    public static void open(ServerPlayer p, BouwkeetBlockEntity keet, @Nullable String tab) {
        ServerLevel level = p.level();
        CompoundTag t = new CompoundTag();
        net.minecraft.core.BlockPos pos = keet.getBlockPos();
        t.putLong("Pos", pos.asLong());
        // An empty string when the keet has no owner.
        t.putString("Eigenaar", keet.eigenaar() == null ? "" : naam(level, keet.eigenaar()));
        t.putBoolean("Mag", BouwkeetBlock.magBewerken(keet, p));
        t.putInt("Niveau", keet.niveau().nummer());
        t.putInt("WerkNiveau", keet.werkNiveau().nummer());   // het niveau waarop hij nu werkt
        t.putBoolean("Aan", keet.aanGezet());
        t.putBoolean("Kracht", keet.heeftKracht());
        t.putBoolean("Bank", keet.bank() != null);

        Spook s = keet.project();
        if (s != null) {
            CompoundTag pr = new CompoundTag();
            pr.putString("Naam", s.naam());
            // Sent as an ordinal, so the client must use the same Spook.Status order.
            pr.putInt("Status", s.status().ordinal());
            pr.putInt("Gedaan", s.gedaan());
            pr.putInt("Totaal", s.totaal());
            pr.putInt("Rest", s.nogTeGaan());
            Vec3i g = s.ontwerp().grootte();
            pr.putIntArray("Grootte", new int[]{g.getX(), g.getY(), g.getZ()});
            // Materiaal: wat er tekortkomt en hoeveel procent gedekt is.
            Werkplan plan = Spookbouw.plan(p, s);
            pr.put("Tekort", items(plan.tekort()));
            pr.putInt("Dekking", Spookbouw.dekkingProcent(p, s, plan));
            // Counts the player's own undoable actions, not those of the keet.
            pr.putInt("Ongedaan", Spoken.van(level).ongedaanTeMaken(p.getUUID()));
            pr.putBoolean("Pof", keet.werkNiveau().pof());
            SpookPayloads.bereik(level, s, pr);
            // Computed now, so it reflects the guhs and sjouwers present at this moment.
            pr.putDouble("Tempo", keet.tempo(level, s));
            t.put("Project", pr);
        }

        // Alle tabs met het niveau waarvanaf ze werken.
        net.minecraft.nbt.ListTag tabs = new net.minecraft.nbt.ListTag();
        String open = tab;
        for (BouwkeetTabs.Tab x : BouwkeetTabs.lijst()) {
            CompoundTag c = new CompoundTag();
            c.putString("Id", x.id());
            c.putInt("Vanaf", x.vanaf().nummer());
            tabs.add(c);
            // Set only once, so without a chosen tab the lowest volgorde opens.
            if (open == null) { open = x.id(); }   // zonder gekozen tab opent de eerste
        }
        t.put("Tabs", tabs);

        // De pagina van de open tab.
        BouwkeetTabs.Tab x = open == null ? null : BouwkeetTabs.get(open);
        if (x != null) {
            t.putString("Open", x.id());
            CompoundTag pagina = new CompoundTag();
            x.schrijf(p, level, keet, pagina);
            t.put("Tab", pagina);
        }

        PacketDistributor.sendToPlayer(p, new Open(t));
    }

    /** Voert een actie uit het keetscherm uit en stuurt het scherm daarna opnieuw. */
    static void doe(ServerPlayer p, Doe d) {
        ServerLevel level = p.level();
        // Checked on the server. A position more than 12 blocks away, or one without a keet, is
        // ignored and no screen is sent back.
        if (!d.pos().closerThan(p.blockPosition(), 12) || !(level.getBlockEntity(d.pos()) instanceof BouwkeetBlockEntity keet)) {
            return;   // te ver weg of geen keet
        }
        boolean mag = BouwkeetBlock.magBewerken(keet, p);
        String naarTab = d.tab().isEmpty() ? null : d.tab();
        if (d.tab().isEmpty()) {
            // floorMod maps any int onto a valid action. With 10 actions, 12 becomes BEDIENING and
            // -1 becomes LIJSTJE.
            Actie a = Actie.values()[Math.floorMod(d.actie(), Actie.values().length)];
            Spook s = keet.project();
            switch (a) {
                // The tab id is not checked here. open skips an unknown id and sends no page.
                case KIES -> naarTab = d.tekst();
                case AAN -> { if (mag) { keet.zetAan(d.waarde() != 0); } }
                // Needs no edit permission. It returns without reopening the keet screen because
                // the control screen is shown instead.
                case BEDIENING -> { if (s != null) { Spookbouw.toonBediening(p, s); return; } }
                // ALSNOG bouwt ook als er materiaal tekortkomt.
                case BOUW, ALSNOG -> { if (mag && s != null) {
                    Spoken.Bouwen b = Spookbouw.bouw(p, s, a == Actie.ALSNOG);
                    // If building did not start, the control screen with the shortage replaces the
                    // keet screen.
                    if (!b.begonnen()) { SpookPayloads.bediening(p, s, b.tekort(), true, b); return; }
                } }
                case PAUZE -> { if (mag && s != null) { Spookbouw.pauzeer(level, s); } }
                case TERUG -> {
                    // Needs no edit permission; it undoes the player's own last action.
                    if (!Spookbouw.ongedaan(p)) { p.sendOverlayMessage(Component.translatable("gui.guhs.bouwhulp.terug.niets")); }
                }
                case LOSLATEN -> { if (mag) { keet.laatProjectLos(level); } }
                // Cancelling needs both edit permission on the keet and the project's own
                // permission.
                case ANNULEER -> { if (mag && s != null && s.mag(p)) { Spookbouw.annuleer(level, s); } }
                case LIJSTJE -> { if (s != null) { Spookbouw.lijstje(p, s); } }
            }
        } else {
            BouwkeetTabs.Tab tab = BouwkeetTabs.get(d.tab());
            // Alleen als het werkniveau van de keet de tab toelaat.
            if (tab != null && mag && keet.werkNiveau().compareTo(tab.vanaf()) >= 0) {
                tab.doe(p, level, keet, d.actie(), d.waarde(), d.tekst());
            }
        }
        open(p, keet, naarTab);
    }

    /** Zet een lijst items met aantallen om, grootste aantal eerst. */
    public static net.minecraft.nbt.ListTag items(Map<Item, Integer> items) {
        net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
        items.entrySet().stream()
                .sorted(Map.Entry.<Item, Integer>comparingByValue().reversed())
                .forEach(e -> {
                    CompoundTag c = new CompoundTag();
                    c.putString("Id", net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(e.getKey()).toString());
                    c.putInt("N", e.getValue());
                    l.add(c);
                });
        return l;
    }

    /** De naam van een speler: online uit de spelerslijst, anders via de bouwhulp. */
    static String naam(ServerLevel level, UUID id) {
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
        // Offline players are looked up through BouwhulpFeature.
        return p != null ? p.getGameProfile().name() : BouwhulpFeature.naamVan(level.getServer(), id);
    }

    private BouwkeetPayloads() { }
}
