package nl.qualero.guhs.feature.erfenis.sherlock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.erfenis.Afwerking;
import nl.qualero.guhs.feature.erfenis.Base;
import nl.qualero.guhs.feature.erfenis.ErfenisData;
import nl.qualero.guhs.feature.erfenis.ErfenisDeco;
import nl.qualero.guhs.feature.erfenis.ErfenisEconomie;
import nl.qualero.guhs.feature.erfenis.Gebouw;
import nl.qualero.guhs.feature.erfenis.GebouwType;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.network.ModNetworking;

/**
 * De hoofdloop van de Sherlock-zaken: starten, gesprekken met getuigen en Vadson, het glas,
 * het detectivebord en het oplossen en belonen van zaken. De voortgang leeft server-side in
 * {@link SherlockData}; het bord krijgt alleen wat de speler al ontdekte via een NBT-pakket.
 */
public final class Sherlock {

    // haken voor de plek en kijkrichting van het bureau; standaard onbekend
    public static BiFunction<MinecraftServer, UUID, BlockPos> bureauPlek = (s, u) -> null;
    public static BiFunction<MinecraftServer, UUID, Direction> bureauUit = (s, u) -> null;

    private Sherlock() {
    }

    // ---------- topics en knoppen ----------
    static final String GETUIGE = "sherlock_getuige";
    static final String VADSON = "sherlock_vadson";
    static final String TERUG_NAAR_BORD = "sherlock_terugbord";

    /**
     * Option numbers sent back by Praat; DOEI closes every dialog in this class.
     */
    private static final int GEZIEN = 1;
    private static final int WAAR = 2;
    private static final int TOON = 3;
    private static final int BORD = 4;
    private static final int DOEI = 9;

    // laatste speur-tick per speler, om snel achter elkaar klikken te negeren
    private static final Map<UUID, Long> GESPEURD = new ConcurrentHashMap<>();

    /**
     * Start of hervat een zaak, afhankelijk van de status: een opgeloste of lopende zaak opent
     * het bord (of de rechtbank bij de finale), een wachtende zaak geeft een melding en een
     * klaarstaande zaak wordt actief gezet met zijn intro.
     */
    public static void start(ServerPlayer p, String zaakId) {
        Zaak z = Zaken.van(zaakId);
        if (z == null) {
            return;
        }
        MinecraftServer server = p.level().getServer();
        Voortgang v = SherlockData.van(server, p.getUUID());
        switch (v.status(z)) {
            case OPGELOST -> stuurBord(p, z);
            case BEZIG -> {
                if (z.finale()) {
                    Rechtbank.begin(p);
                } else {
                    stuurBord(p, z);
                }
            }
            case WACHT -> p.sendSystemMessage(Component.translatable("sherlock.bericht.wacht",
                    titel(z), Component.translatable("sherlock.zaak." + z.id() + ".wacht"))
                    .withStyle(ChatFormatting.GRAY));
            case KLAAR -> {
                // The previous case state is cleared before the new case is set active, and clues
                // cached for this player are dropped.
                v.wisZaak();
                v.actief = z.id();
                SherlockData.veranderd(server);
                Sporen.vergeet(p.getUUID());
                geefGlas(p, v);
                // The finale goes straight to court and skips the intro scene and sound.
                if (z.finale()) {
                    Rechtbank.begin(p);
                    return;
                }
                Gesprek.scene(p, "zaak." + z.id() + ".intro");
                p.level().playSound(null, p.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0F,
                        1.0F);
            }
            default -> {
            }
        }
    }

    /** Het bureau openen: het glas geven als het ontbreekt en het boekje sturen. */
    public static void openBureau(ServerPlayer p) {
        Voortgang v = SherlockData.van(p.level().getServer(), p.getUUID());
        geefGlas(p, v);
        stuurBoekje(p);
    }

    /** Of de volgende zaak van de speler klaarstaat om te beginnen. */
    public static boolean zaakKlaar(MinecraftServer server, UUID speler) {
        Voortgang v = SherlockData.van(server, speler);
        Zaak h = v.huidige();
        return h != null && v.status(h) == Voortgang.Status.KLAAR;
    }

    public static Set<String> beloningen(MinecraftServer server, UUID speler) {
        // A copy, so callers cannot change the stored rewards.
        return Set.copyOf(SherlockData.van(server, speler).beloningen);
    }

    public static boolean opgelost(MinecraftServer server, UUID speler, String zaakId) {
        return SherlockData.van(server, speler).isOpgelost(zaakId);
    }

    // ---------- momenten in de wereld ----------

    /**
     * Verwerkt een moment in de wereld: een vondst, een gebouw gebouwd, een bestelling
     * geleverd, de hoeve opgewaardeerd. Onbekende momenten doen niks. Komt de volgende zaak
     * daardoor klaar te staan, dan krijgt de speler een melding.
     */
    static void opMoment(ServerPlayer p, String moment) {
        MinecraftServer server = p.level().getServer();
        Voortgang v = SherlockData.van(server, p.getUUID());
        Zaak z = v.huidige();
        // The status is taken before this moment changes anything. That way the ready message
        // fires only on the transition into KLAAR, not on every later moment while the case is
        // already ready.
        Voortgang.Status was = z == null ? null : v.status(z);
        String[] d = moment.split(":");

        switch (d[0]) {
            case "vondst" -> {
                if (!v.sleuteltje) {
                    v.sleuteltje = true;
                    Gesprek.scene(p, "proloog");
                }
            }
            case "gebouw_gebouwd" -> {
                // Without a value after the colon nothing is added, but the data is still marked
                // changed below.
                if (d.length > 1) {
                    v.gebouwd.add(d[1]);
                    if (d[1].equals("detectivebureau") && !v.bureau) {
                        v.bureau = true;
                        geefGlas(p, v);
                        Gesprek.scene(p, "welkom");
                    }
                }
            }
            // Math.max keeps the counters from going down on repeated or out-of-order moments. A
            // missing or unparsable number becomes 0 and so changes nothing.
            case "hoeve_level" -> v.hoeve = Math.max(v.hoeve, getal(d, 1));
            case "bestelling_geleverd" -> v.bestellingen = Math.max(v.bestellingen, getal(d, 1));
            default -> {
                // Unknown moments return before veranderd, so they never mark the data as changed.
                return;
            }
        }
        SherlockData.veranderd(server);
        if (z != null && was != Voortgang.Status.KLAAR && v.status(z) == Voortgang.Status.KLAAR) {
            meldKlaar(p, z);
        }
    }

    private static int getal(String[] d, int i) {
        try {
            return d.length > i ? Integer.parseInt(d[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Meldt dat een zaak klaarstaat, met een klikbare link naar het bureau. */
    static void meldKlaar(ServerPlayer p, Zaak z) {
        MutableComponent klik = Component.translatable("sherlock.bericht.klaar.klik")
                .withStyle(s -> s.withColor(ChatFormatting.AQUA).withUnderlined(true)
                        .withClickEvent(new ClickEvent.RunCommand("/guhs erfenis sherlock bureau")));
        p.sendSystemMessage(
                Component.translatable("sherlock.bericht.klaar", titel(z), klik).withStyle(ChatFormatting.LIGHT_PURPLE));
        p.level().playSound(null, p.blockPosition(), SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS, 0.8F,
                1.4F);
    }

    static Component titel(Zaak z) {
        return Component.translatable("sherlock.zaak." + z.id() + ".titel");
    }

    private static void geefGlas(ServerPlayer p, Voortgang v) {
        // The glass is given only once the bureau exists and the player has none. With a full
        // inventory it is dropped at the player's feet.
        if (!v.bureau || Vergrootglas.heeft(p)) {
            return;
        }
        ItemStack glas = new ItemStack(SherlockFeature.VERGROOTGLAS.get());
        if (!p.getInventory().add(glas)) {
            p.drop(glas, false);
        }
        p.sendSystemMessage(Component.translatable("sherlock.bericht.glas").withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    // ---------- het glas in de hand ----------

    /**
     * Speuren met het glas: op het eigen plot een spoor in zicht vinden, of anders een hint
     * hoe dichtbij het volgende spoor ligt. Zonder lopende zaak of in de finale een grapje.
     */
    static void speur(ServerPlayer p) {
        long nu = p.level().getGameTime();
        // The tick is stored before the check, so every click resets the window. A steady stream
        // of clicks less than 4 ticks apart stays ignored until the player pauses.
        Long vorig = GESPEURD.put(p.getUUID(), nu);
        if (vorig != null && nu - vorig < 4) {
            return; // een rij rechtermuisklikken is geen onderzoek
        }

        MinecraftServer server = p.level().getServer();
        Voortgang v = SherlockData.van(server, p.getUUID());
        Zaak z = v.actief == null ? null : Zaken.van(v.actief);
        if (z == null || z.finale()) {
            // geen zaak met sporen: alleen een grapje
            p.sendSystemMessage(Component.translatable("sherlock.glas.grap." + p.getRandom().nextInt(6))
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        BlockPos o = Sporen.eigenPlot(p);
        if (o == null) {
            p.sendSystemMessage(Component.translatable("sherlock.glas.niet_hier").withStyle(ChatFormatting.GRAY));
            return;
        }
        Zaak.Kaart k = Sporen.gezien(p, v);
        if (k != null) {
            vondst(p, z, v, k);
            return;
        }
        double d = Sporen.dichtstbij(p, v);
        // A negative distance means no clue is left; otherwise under 6 is hot and under 14 is
        // warm.
        String key = d < 0 ? "sherlock.glas.alles" : d < 6 ? "sherlock.glas.heet"
                : d < 14 ? "sherlock.glas.warm" : "sherlock.glas.koud";
        p.sendSystemMessage(Component.translatable(key).withStyle(ChatFormatting.GRAY));
    }

    /** De bling op het moment dat een spoor gevonden wordt — en of het het laatste was. */
    static void vondst(ServerPlayer p, Zaak z, Voortgang v, Zaak.Kaart k) {
        // Set.add returns false for a card already found, so finding it again gives no sound or
        // message.
        if (!v.gevonden.add(k.id())) {
            return;
        }
        SherlockData.veranderd(p.level().getServer());

        p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F,
                1.3F);
        // Particles appear only when the plot and the clue's spot are known.
        Map<String, BlockPos> plekken = Sporen.eigenPlot(p) == null ? Map.of()
                : Sporen.plekken(p, Sporen.eigenPlot(p), z);
        BlockPos b = plekken.get(k.id());
        if (b != null) {
            p.level().sendParticles(p, ParticleTypes.HAPPY_VILLAGER, true, false, b.getX() + 0.5, b.getY() + 0.3,
                    b.getZ() + 0.5, 8, 0.3, 0.2, 0.3, 0.0);
        }

        kaartBericht(p, z, k);
        Sporen.hud(p, z, v);
        if (alleKaarten(z, v)) {
            p.sendSystemMessage(Component.translatable(z.verzamelZaak() ? "sherlock.bericht.alles_verzameld"
                    : "sherlock.bericht.alles_gevonden").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    private static void kaartBericht(ServerPlayer p, Zaak z, Zaak.Kaart k) {
        String b = "sherlock.zaak." + z.id() + ".kaart." + k.id();
        p.sendSystemMessage(Component.translatable("sherlock.bericht.kaartje",
                Component.translatable(b).withStyle(ChatFormatting.GOLD),
                Component.translatable(b + ".tekst")).withStyle(ChatFormatting.WHITE));
    }

    static boolean alleKaarten(Zaak z, Voortgang v) {
        return z.kaarten().stream().allMatch(k -> v.gevonden.contains(k.id()));
    }

    // ---------- de tick ----------

    /** Elke tien ticks: sporen laten glinsteren, de hud bijwerken en getuigen neerzetten. */
    static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int t = server.getTickCount();
        // Everything below runs every 10 ticks. The inner checks on 20 and 40 are therefore
        // multiples of this gate.
        if (t % 10 != 0) {
            return;
        }
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Uses als, which can give null; such players are skipped.
            Voortgang v = SherlockData.als(server, p.getUUID());
            Zaak z = v == null || v.actief == null ? null : Zaken.van(v.actief);
            if (z == null || z.finale()) {
                continue;
            }
            if (Vergrootglas.vast(p) && !z.glasKaarten().isEmpty()) {
                Sporen.glinster(p, v, t);
                // The HUD is refreshed only on the player's own plot.
                if (t % 20 == 0 && Sporen.eigenPlot(p) != null) {
                    Sporen.hud(p, z, v);
                }
            }
            if (t % 40 == 0) {
                getuigen(p, z);
            }
        }
    }

    // ---------- de getuigen ----------

    /**
     * Zet elke getuige van de lopende zaak die er nog niet staat als NPC op het eigen plot:
     * naast een passend gebouw als dat er is, anders op zijn vaste plek uit de zaak.
     */
    static void getuigen(ServerPlayer p, Zaak z) {
        BlockPos o = Sporen.eigenPlot(p);
        if (o == null) {
            return;
        }
        Base dorp = ErfenisData.get(p.level().getServer()).van(p.getUUID());
        int i = 0;
        for (Zaak.Getuige g : z.getuigen()) {
            i++;
            // Witnesses already present are skipped, so the call every 40 ticks places only the
            // missing ones. The counter i still advances for them, so each witness keeps the side
            // offset of its place in the list.
            if (Cast.van(p.level().getServer(), p.getUUID(), "getuige:" + g.id()) != null) {
                continue;
            }
            int[] tegel = bijGebouw(dorp, g.id(), i);
            BlockPos b = Sporen.plek(p.level(), o, tegel == null ? g.x() : tegel[0],
                    tegel == null ? g.z() : tegel[1]);
            Vec3 pos = Vec3.atBottomCenterOf(b);
            // Figures with a fixed Kind get no name key; all others get "sherlock.wie.<id>".
            String naam = kindVan(g.id()) == null ? "sherlock.wie." + g.id() : null;
            var e = Cast.zet(p.level(), p.getUUID(), "getuige:" + g.id(), "getuige", g.kind(),
                    pos, Cast.kijkNaar(pos, p.position()), naam, false);
            if (e != null) {
                // A GuhNpcEntity keeps the tags in its roleData; any other entity keeps them in
                // its persistent data.
                var data = e instanceof GuhNpcEntity n ? n.roleData : e.getPersistentData();
                data.putString("SherlockGetuige", g.id());
                data.putString("SherlockZaak", z.id());
            }
        }
    }

    /** Bij welke gebouwsoorten een getuige thuishoort, in volgorde van voorkeur. */
    private static final Map<String, List<GebouwType>> GETUIGE_GEBOUW = Map.of(
            "bonnie", List.of(GebouwType.KIPPENHOK, GebouwType.HOEVE),
            "meelmuts", List.of(GebouwType.BAKKERIJ, GebouwType.MOLEN),
            "bouwer", List.of(GebouwType.TIMMERSCHUUR, GebouwType.HOUTZAGERIJ),
            "wolletje", List.of(GebouwType.SCHAAPSKOOI, GebouwType.WEVERIJ),
            "oehoe", List.of(GebouwType.BOSJE, GebouwType.BOOMGAARD, GebouwType.HOEVE),
            "koos", List.of(GebouwType.DORPSCAFE, GebouwType.MARKTPLEIN),
            "pim", List.of(GebouwType.AKKER),
            "oma", List.of(GebouwType.WEVERIJ, GebouwType.GUHHUTJE),
            "hendrik", List.of(GebouwType.KIPPENHOK),
            "guhrrit", List.of(GebouwType.MARKTPLEIN, GebouwType.HOEVE));

    /**
     * De tegel voor de voorkant van het eerste gebouwde passende gebouw, met de {@code n}de
     * getuige wat opzij geschoven en binnen het plot van 104 tegels gehouden; of {@code null}.
     */
    @Nullable
    static int[] bijGebouw(@Nullable Base dorp, String getuige, int n) {
        List<GebouwType> soorten = GETUIGE_GEBOUW.get(getuige);
        if (dorp == null || soorten == null) {
            return null;
        }
        for (GebouwType t : soorten) {
            for (Gebouw g : dorp.gebouwen) {
                if (g.type != t || g.level <= 0) {
                    continue;
                }
                // Outward direction per rotation: 0 is +z, 1 is -x, 2 is -z, 3 is +x. The mask rot
                // & 3 keeps the index in 0..3 even for negative or larger rot values.
                int[][] uit = {{0, 1}, {-1, 0}, {0, -1}, {1, 0}};
                int[] u = uit[g.rot & 3];
                // Sideways spread for the n-th witness at the same building: n % 3 - 1 gives -1, 0
                // or 1, times 2 gives -2, 0 or 2. With n counting from 1, the first witness stands
                // centred, the second two tiles to one side and the third two tiles to the other.
                // The pattern repeats, so witnesses 1 and 4 share a tile.
                int zij = (n % 3 - 1) * 2;
                double mx = g.x + g.b() / 2.0;
                double mz = g.z + g.d() / 2.0;
                double hx = g.b() / 2.0 + 1.0;
                double hz = g.d() / 2.0 + 1.0;
                // The offset is applied only along the axis parallel to the front. Example: x=10,
                // z=20, b=4, d=6, rot 0 gives mx=12, mz=23, hz=4, so the tile is (12+zij, 27), one
                // tile past the footprint's far edge at z=26.
                int tx = (int) Math.floor(mx + u[0] * hx + (u[0] == 0 ? zij : 0));
                int tz = (int) Math.floor(mz + u[1] * hz + (u[1] == 0 ? zij : 0));
                int m = 104;
                // Clamped to 1..102 (m - 2), so a building near the plot border never puts a
                // witness on or past the outermost tile row of the 104-tile plot.
                return new int[] {Math.max(1, Math.min(m - 2, tx)), Math.max(1, Math.min(m - 2, tz))};
            }
        }
        return null;
    }

    // ---------- het klikken ----------

    /** Vangt de klik op entiteiten met de tag {@code guhs_sherlock} af en handelt hem hier af. */
    static void opInteractie(PlayerInteractEvent.EntityInteract event) {
        Entity e = event.getTarget();
        if (!e.entityTags().contains("guhs_sherlock")) {
            return;
        }
        // The click is cancelled for both hands so no vanilla interaction runs. It is handled only
        // for the main hand, because the event fires once per hand.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getHand() == InteractionHand.MAIN_HAND && event.getEntity() instanceof ServerPlayer p) {
            klik(p, e);
        }
    }

    /**
     * Een klik op een Sherlock-figurant: bij andermans figurant alleen een korte zin, anders
     * het gesprek dat bij zijn rol hoort.
     */
    static void klik(ServerPlayer p, Entity e) {
        UUID eigenaar = Cast.eigenaar(e);
        String rol = Cast.rol(e);
        // A figure without an owner, or one owned by IEDEREEN, counts as the player's own.
        boolean eigen = eigenaar == null || eigenaar.equals(p.getUUID()) || eigenaar.equals(Cast.IEDEREEN);
        if (!eigen) {
            Praat.open(p, e, "sherlock_verhaal", "sherlock.klik.ander", new Object[0],
                    new Praat.Optie(DOEI, "sherlock.optie.doei"));
            return;
        }
        switch (rol) {
            case "sherlock" -> openBureau(p);
            case "vadson" -> vadson(p, e);
            case "getuige" -> ondervraag(p, e);
            case "rechtbank" -> Rechtbank.klik(p, e);
            case "guhrrit" -> Guhrrit.klik(p, e);
            // An empty role falls back to the "iemand" line.
            default -> Praat.open(p, e, "sherlock_verhaal", "sherlock.klik." + (rol.isEmpty() ? "iemand" : rol),
                    new Object[0], new Praat.Optie(DOEI, "sherlock.optie.doei"));
        }
    }

    /** De NPC-rol voor een vaste figurant: Sherlock, Vadson, Guhrrit of een korte zin. */
    static NpcRole rol(String wie) {
        return new NpcRole() {
            @Override
            public void talk(GuhNpcEntity npc, ServerPlayer player) {
                switch (wie) {
                    case "sherlock" -> openBureau(player);
                    case "vadson" -> vadson(player, npc);
                    case "guhrrit" -> Guhrrit.klik(player, npc);
                    default -> Praat.open(player, npc, "sherlock_verhaal", "sherlock.klik." + wie, new Object[0],
                            new Praat.Optie(DOEI, "sherlock.optie.doei"));
                }
            }
        };
    }

    /** De getuige aanspreken: zijn vragen bij de lopende zaak, of anders een afsluitende zin. */
    static void ondervraag(ServerPlayer p, Entity npc) {
        Voortgang v = SherlockData.van(p.level().getServer(), p.getUUID());
        Zaak z = v.actief == null ? null : Zaken.van(v.actief);
        String g = Cast.getuige(npc);
        if (z == null || z.getuige(g) == null) {
            Praat.open(p, npc, GETUIGE, "sherlock.getuige.klaar", new Object[0],
                    new Praat.Optie(DOEI, "sherlock.optie.doei"));
            return;
        }
        Praat.open(p, npc, GETUIGE, "sherlock.zaak." + z.id() + ".getuige." + g + ".hallo", new Object[0],
                vraagOpties(z, v));
    }

    private static Praat.Optie[] vraagOpties(Zaak z, Voortgang v) {
        List<Praat.Optie> o = new ArrayList<>();
        o.add(new Praat.Optie(GEZIEN, "sherlock.optie.gezien"));
        o.add(new Praat.Optie(WAAR, "sherlock.optie.waar"));
        // Showing is offered only in a case with glass cards where at least one of them has been
        // found.
        if (!z.verzamelZaak() && z.glasKaarten().stream().anyMatch(k -> v.gevonden.contains(k.id()))) {
            o.add(new Praat.Optie(TOON, "sherlock.optie.toon"));
        }
        o.add(new Praat.Optie(DOEI, "sherlock.optie.doei"));
        return o.toArray(new Praat.Optie[0]);
    }

    /** Het antwoord van een getuige op een vraag. */
    static void opGetuigeAntwoord(ServerPlayer p, @Nullable Entity npc, int optie) {
        // A negative option or a vanished NPC ends here without closing the dialog.
        if (optie < 0 || npc == null) {
            return;
        }
        if (optie == DOEI) {
            Praat.sluit(p);
            return;
        }
        Voortgang v = SherlockData.van(p.level().getServer(), p.getUUID());
        Zaak z = v.actief == null ? null : Zaken.van(v.actief);
        String g = Cast.getuige(npc);
        if (z == null || z.getuige(g) == null) {
            Praat.sluit(p);
            return;
        }
        String basis = "sherlock.zaak." + z.id() + ".getuige." + g + ".";
        String key = switch (optie) {
            case GEZIEN -> basis + "gezien";
            case WAAR -> basis + "waar";
            // Every option other than GEZIEN and WAAR is answered as showing.
            default -> basis + "toon";
        };
        Praat.open(p, npc, GETUIGE, key, new Object[0], vraagOpties(z, v));
        // Asking what was seen hands over all of this witness's unfound cards at once. In a
        // collection case the last one solves the case on the spot.
        if (optie == GEZIEN) {
            // wat de getuige gezien heeft, levert zijn nog niet gevonden kaartjes op
            for (Zaak.Kaart k : z.kaarten()) {
                if (g.equals(k.getuige()) && !v.gevonden.contains(k.id())) {
                    v.gevonden.add(k.id());
                    SherlockData.veranderd(p.level().getServer());
                    kaartBericht(p, z, k);
                    p.level().playSound(null, p.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0F,
                            1.2F);
                    if (z.verzamelZaak() && alleKaarten(z, v)) {
                        losOp(p, z);
                    } else if (alleKaarten(z, v)) {
                        p.sendSystemMessage(Component.translatable("sherlock.bericht.alles_gevonden")
                                .withStyle(ChatFormatting.LIGHT_PURPLE));
                    }
                }
            }
        }
    }

    /**
     * Vadson geeft bij een lopende zaak een tip: eerst nog te vinden sporen, dan een getuige
     * die nog iets weet, anders het bord. Zonder lopende zaak meldt hij of er een nieuwe
     * klaarstaat en biedt hij het boekje aan.
     */
    static void vadson(ServerPlayer p, Entity npc) {
        Voortgang v = SherlockData.van(p.level().getServer(), p.getUUID());
        Zaak z = v.actief == null ? null : Zaken.van(v.actief);
        if (z == null || z.finale()) {
            Zaak h = v.huidige();
            boolean klaar = h != null && v.status(h) == Voortgang.Status.KLAAR;
            String key = klaar ? "sherlock.vadson.klaar" : "sherlock.vadson.rust";
            Praat.open(p, npc, VADSON, key, new Object[0], new Praat.Optie(BORD, "sherlock.optie.boekje"),
                    new Praat.Optie(DOEI, "sherlock.optie.doei"));
            return;
        }
        // Tips go in a fixed order: unfound glass clues first, then a witness who still holds
        // cards, then the board.
        long glas = z.glasKaarten().stream().filter(k -> !v.gevonden.contains(k.id())).count();
        List<String> nogGetuigen = new ArrayList<>();
        for (Zaak.Kaart k : z.kaarten()) {
            if (k.getuige() != null && !v.gevonden.contains(k.id())) {
                nogGetuigen.add(k.getuige());
            }
        }
        String key;
        Object[] args;
        if (glas > 0) {
            key = "sherlock.vadson.tip.sporen";
            args = new Object[] {glas};
        } else if (!nogGetuigen.isEmpty()) {
            key = "sherlock.vadson.tip.getuige";
            // This names the witness of the first unfound card in the case's card order.
            args = new Object[] {Component.translatable("sherlock.wie." + nogGetuigen.get(0))};
        } else {
            // alles gevonden: dan verwijst hij naar het bord
            key = "sherlock.vadson.tip.bord";
            args = new Object[0];
        }
        Praat.open(p, npc, VADSON, key, args, new Praat.Optie(BORD, "sherlock.optie.bord"),
                new Praat.Optie(DOEI, "sherlock.optie.doei"));
    }

    static void opVadsonAntwoord(ServerPlayer p, @Nullable Entity npc, int optie) {
        if (optie == BORD) {
            Voortgang v = SherlockData.van(p.level().getServer(), p.getUUID());
            Zaak z = v.actief == null ? null : Zaken.van(v.actief);
            if (z != null && !z.finale()) {
                stuurBord(p, z);
            } else {
                stuurBoekje(p);
            }
        } else if (optie == DOEI) {
            Praat.sluit(p);
        }
    }

    // ---------- het bord in actie ----------

    /** Alle knoppen voor en op het detectivebord. */
    static void bordActie(ServerPlayer p, String soort, String eerste, String tweede) {
        MinecraftServer server = p.level().getServer();
        Voortgang v = SherlockData.van(server, p.getUUID());
        Zaak z = v.actief == null ? null : Zaken.van(v.actief);
        switch (soort) {
            case "start" -> start(p, eerste);
            case "bord" -> {                               // een oud bord terughalen
                Zaak w = Zaken.van(eerste);
                // Only boards of solved cases or the running case can be fetched back.
                if (w != null && (v.isOpgelost(w.id()) || w.id().equals(v.actief))) {
                    stuurBord(p, w);
                }
            }
            case "boekje" -> stuurBoekje(p);
            case "pin" -> {                                // een spoor aan een verdachte knopen
                if (z != null && v.gevonden.contains(eerste) && z.verdachten().contains(tweede)) {
                    // put replaces any earlier thread of this card, so each card hangs on at most
                    // one suspect.
                    v.draadjes.put(eerste, tweede);
                    // Re-pinning the red card clears the red mark so the player can try again.
                    if (eerste.equals(v.rood)) {
                        v.rood = null;
                    }
                    SherlockData.veranderd(server);
                }
                // The board is always resent, even when the action was refused, so the client
                // matches the server again. With no case this becomes the booklet.
                stuurBord(p, z);
            }
            case "los" -> {
                // Only a card that actually had a thread counts; otherwise nothing is marked
                // changed.
                if (z != null && v.draadjes.remove(eerste) != null) {
                    if (eerste.equals(v.rood)) {
                        v.rood = null;
                    }
                    SherlockData.veranderd(server);
                }
                stuurBord(p, z);
            }
            case "wijs" -> {                               // een verdachte aanwijzen
                if (z != null && z.verdachten().contains(eerste)) {
                    wijsAan(p, z, v, eerste);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Een verdachte aanwijzen. Eerst de eis: aan hem moeten minstens drie draadjes hangen.
     * Is hij niet de dader, dan reageert hij zelf en telt het als fout geraden. Is hij het wel
     * maar hangt er een verkeerd kaartje aan hem, dan wordt dat kaartje rood gemaakt. Alleen
     * bij een volledig juiste aanklacht wordt de zaak opgelost (zie {@link #losOp}).
     */
    static void wijsAan(ServerPlayer p, Zaak z, Voortgang v, String verdachte) {
        List<String> aanHem = new ArrayList<>();
        v.draadjes.forEach((kaartId, wie) -> {
            if (wie.equals(verdachte)) {
                aanHem.add(kaartId);
            }
        });
        // At least three threads must hang on the accused before the accusation counts. Otherwise
        // nothing is recorded and no wrong guess is counted.
        if (aanHem.size() < 3) {
            Praat.scene(p, TERUG_NAAR_BORD, List.of(new Praat.Regel(
                    Cast.bijSpeler(p, "vadson", 1), "", "sherlock.bord.te_weinig",
                    Component.translatable("sherlock.wie." + verdachte))));
            return;
        }
        if (!verdachte.equals(z.dader())) {
            v.foutGeraden = true;
            SherlockData.veranderd(p.level().getServer());
            Entity hij = Cast.van(p.level().getServer(), p.getUUID(), "getuige:" + verdachte);
            // If no placed witness exists, a fixed figure with its own Kind is fetched near the
            // player.
            if (hij == null && kindVan(verdachte) != null) {
                hij = Cast.bijSpeler(p, verdachte, 3);
            }
            Praat.scene(p, TERUG_NAAR_BORD, List.of(
                    new Praat.Regel(hij, hij == null ? "sherlock.wie." + verdachte : "",
                            "sherlock.zaak." + z.id() + ".fout." + verdachte),
                    new Praat.Regel(Cast.bijSpeler(p, "vadson", 1), "",
                            "sherlock.bord.fout." + p.getRandom().nextInt(3))));
            return;
        }
        // juiste verdachte: elk kaartje aan hem moet ook echt bij hem horen
        for (String kaart : aanHem) {
            Zaak.Kaart k = z.kaart(kaart);
            if (k != null && !k.goed()) {
                v.rood = kaart;
                v.foutGeraden = true;
                SherlockData.veranderd(p.level().getServer());
                Praat.scene(p, TERUG_NAAR_BORD, List.of(new Praat.Regel(
                        Cast.bijSpeler(p, "vadson", 1), "", "sherlock.bord.haring",
                        Component.translatable("sherlock.zaak." + z.id() + ".kaart." + kaart))));
                return;
            }
        }
        losOp(p, z);
    }

    /**
     * De zaak zit in de boeken: het bord wordt bewaard, de getuigen en sporen verdwijnen, de
     * speler wordt beloond en krijgt een sticker als hij nooit fout geraden heeft. Staat
     * daarna de volgende zaak klaar, dan volgt die melding.
     */
    static void losOp(ServerPlayer p, Zaak z) {
        MinecraftServer server = p.level().getServer();
        Voortgang v = SherlockData.van(server, p.getUUID());
        // Solving twice is a no-op, because both the witness path and the board can lead here.
        if (v.isOpgelost(z.id())) {
            return;
        }
        // Copied so the saved board stays as it was when the live threads are later changed or
        // cleared.
        Map<String, String> bord = new LinkedHashMap<>(v.draadjes);
        if (z.verzamelZaak()) {
            z.kaarten().forEach(k -> bord.put(k.id(), "testament")); // alles knoopt aan het testament
        }
        v.borden.put(z.id(), bord);
        v.opgelost.add(z.id());
        // The sticker goes only to a case solved without any wrong guess, and never to a
        // collection case or the finale.
        boolean eersteKeer = !v.foutGeraden && !z.verzamelZaak() && !z.finale();
        if (eersteKeer) {
            v.eersteKeer.add(z.id());
        }
        v.wisZaak();
        Cast.weg(server, p.getUUID(), "getuige:");
        Sporen.vergeet(p.getUUID());

        // Rewards are added before veranderd, so they are saved together with the solved case.
        beloon(p, z, v);
        SherlockData.veranderd(server);
        if (!z.finale()) {
            Gesprek.scene(p, "zaak." + z.id() + ".oplossing");
        }

        p.level().playSound(null, p.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS,
                0.7F, 1.2F);
        p.sendSystemMessage(Component.translatable("sherlock.bericht.opgelost", titel(z), z.guhlden())
                .withStyle(ChatFormatting.GOLD));
        if (eersteKeer) {
            p.sendSystemMessage(Component.translatable("sherlock.bericht.sticker")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // sommige zaken leveren een titel op
        String titel = Zaken.TITELS.get(z.id());
        if (titel != null) {
            p.sendSystemMessage(Component.translatable("sherlock.bericht.titel",
                    Component.translatable("gui.guhs.titels.naam." + titel)).withStyle(ChatFormatting.AQUA));
        }

        // Solving can make the next case ready, so that is checked only after the state is
        // updated.
        Zaak n = v.huidige();
        if (n != null && v.status(n) == Voortgang.Status.KLAAR) {
            meldKlaar(p, n);
        }
    }

    /** De beloning van een zaak: guhlden, en elke nog niet ontvangen beloning (deco, het huisdier, overig). */
    private static void beloon(ServerPlayer p, Zaak z, Voortgang v) {
        MinecraftServer server = p.level().getServer();
        ErfenisEconomie.geef(server, p.getUUID(), "guhlden", z.guhlden());
        for (String b : z.beloningen()) {
            // Set.add returns false for a reward already received, so a reward shared by several
            // cases is given only once.
            if (!v.beloningen.add(b)) {
                continue;
            }
            Afwerking.beloning(p, b);
            if (Zaken.DECO.contains(b)) {
                ErfenisDeco.geef(server, p.getUUID(), b);
                p.sendSystemMessage(Component.translatable("sherlock.bericht.deco",
                        Component.translatable("sherlock.deco." + b)).withStyle(ChatFormatting.GREEN));
            } else if (b.equals("detective_pet")) {
                Item pet = BuiltInRegistries.ITEM.getValue(Identifier.parse("guhs:detective_pet"));
                // The item lookup returns air for an unregistered id; the pet is then skipped
                // without a message.
                if (pet != Items.AIR) {
                    ItemStack s = new ItemStack(pet);
                    if (!p.getInventory().add(s)) {
                        p.drop(s, false);
                    }
                    p.sendSystemMessage(Component.translatable("sherlock.bericht.pet").withStyle(ChatFormatting.GREEN));
                }
            } else {
                p.sendSystemMessage(
                        Component.translatable("sherlock.beloning." + b).withStyle(ChatFormatting.GREEN));
            }
        }
    }

    // ---------- het bord naar de speler ----------

    static void stuurBoekje(ServerPlayer p) {
        stuur(p, "boekje", null);
    }

    static void stuurBord(ServerPlayer p, @Nullable Zaak z) {
        stuur(p, z == null ? "boekje" : "bord", z);
    }

    /**
     * De bron van waarheid voor het bord: wat de speler al weet, en nooit meer dan dat
     * (de dader pas als de zaak opgelost is).
     */
    static CompoundTag staat(MinecraftServer server, UUID speler, String modus, @Nullable Zaak z) {
        Voortgang v = SherlockData.van(server, speler);
        CompoundTag t = new CompoundTag();
        t.putString("Modus", modus);
        t.putBoolean("Sleuteltje", v.sleuteltje);
        t.putBoolean("Bureau", v.bureau);

        ListTag zaken = new ListTag();
        for (Zaak w : Zaken.ALLE) {
            CompoundTag c = new CompoundTag();
            c.putString("Id", w.id());
            c.putInt("Nr", w.nr());
            c.putString("Status", v.status(w).name());
            c.putBoolean("EersteKeer", v.eersteKeer.contains(w.id()));
            c.putBoolean("Finale", w.finale());
            zaken.add(c);
        }
        t.put("Zaken", zaken);

        if (z != null) {
            // een opgelost bord toont het bewaarde bord met alle kaartjes en de dader
            boolean klaar = v.isOpgelost(z.id());
            // A solved case shows its saved board and every card, whether or not it was found. A
            // running case shows only the live threads and what was found.
            Map<String, String> draadjes = klaar ? v.borden.getOrDefault(z.id(), Map.of()) : v.draadjes;
            // This is a fresh set for a solved case, because cards are added to it next. For a
            // running case it is the live set itself, and nothing is added to it.
            Set<String> gevonden = klaar ? new LinkedHashSet<>(draadjes.keySet()) : v.gevonden;
            if (klaar) {
                z.kaarten().forEach(k -> gevonden.add(k.id()));
            }

            CompoundTag b = new CompoundTag();
            b.putString("Zaak", z.id());
            b.putBoolean("Opgelost", klaar);
            b.putBoolean("Verzamel", z.verzamelZaak());
            b.putInt("Totaal", z.kaarten().size());

            ListTag kaarten = new ListTag();
            for (Zaak.Kaart k : z.kaarten()) {
                if (!gevonden.contains(k.id())) {
                    continue;
                }
                CompoundTag c = new CompoundTag();
                c.putString("Id", k.id());
                c.putString("Icoon", k.icoon());
                c.putBoolean("Getuige", k.getuige() != null);
                kaarten.add(c);
            }
            b.put("Kaarten", kaarten);

            ListTag verdachten = new ListTag();
            for (String w : z.verdachten()) {
                CompoundTag c = new CompoundTag();
                c.putString("Id", w);
                // Suspects without a known icon show as paper.
                c.putString("Icoon", Zaken.WIE.getOrDefault(w, "minecraft:paper"));
                verdachten.add(c);
            }
            b.put("Verdachten", verdachten);

            CompoundTag d = new CompoundTag();
            draadjes.forEach(d::putString);
            b.put("Draadjes", d);
            // The red card is sent only while unsolved, and the culprit only once solved, so the
            // client never learns the answer early.
            if (!klaar && v.rood != null) {
                b.putString("Rood", v.rood); // rode draden alleen als je nog moet schuiven
            }
            if (klaar && z.dader() != null) {
                b.putString("Dader", z.dader());
            }
            t.put("Bord", b);
        }
        return t;
    }

    private static void stuur(ServerPlayer p, String modus, @Nullable Zaak z) {
        ModNetworking.sendTo(p, new SherlockPayloads.Bord(staat(p.level().getServer(), p.getUUID(), modus, z)));
    }

    /** De vaste {@code Kind} voor een figurant-naam, of {@code null} als die er geen heeft. */
    @Nullable
    public static GuhNpcEntity.Kind kindVan(String wie) {
        return switch (wie) {
            case "sherlock" -> GuhNpcEntity.Kind.SHERLOCK_GUH;
            case "vadson" -> GuhNpcEntity.Kind.DOKTER_VADSON;
            case "guhrrit", "makelaar" -> GuhNpcEntity.Kind.MAKELAAR_GUHRRIT;
            case "guhrrit_vakantie" -> GuhNpcEntity.Kind.GUHRRIT_VAKANTIE;
            case "morris" -> GuhNpcEntity.Kind.MORRIS_MIKA;
            case "pim" -> GuhNpcEntity.Kind.PIM_MIKA;
            case "oehoe" -> GuhNpcEntity.Kind.OEHOE;
            case "knabbelhamer" -> GuhNpcEntity.Kind.KNABBELHAMER;
            default -> null;
        };
    }

    // ---------- beheer en testen ----------

    /** Lost de lopende (of anders de volgende) zaak in een keer op; {@code false} als er geen is. */
    static boolean losHuidigeOp(ServerPlayer p) {
        Voortgang v = SherlockData.van(p.level().getServer(), p.getUUID());
        // The running case comes first, otherwise the next one in line.
        Zaak z = v.actief != null ? Zaken.van(v.actief) : v.huidige();
        if (z == null) {
            return false;
        }
        if (z.finale()) {
            Rechtbank.klaar(p, false);
        } else {
            losOp(p, z);
        }
        return true;
    }

    /** Wist alle Sherlock-voortgang, figuranten en sporen van de speler. */
    static void reset(ServerPlayer p) {
        SherlockData.get(p.level().getServer()).vergeet(p.getUUID());
        Cast.vergeet(p.level().getServer(), p.getUUID());
        Sporen.vergeet(p.getUUID());
    }

    /**
     * Voldoet alvast aan de voorwaarden van de zaak, markeert alle eerdere zaken als opgelost,
     * wist deze en latere voortgang en start de zaak.
     */
    static void forceer(ServerPlayer p, Zaak z) {
        Voortgang v = SherlockData.van(p.level().getServer(), p.getUUID());
        v.bureau = true;
        v.sleuteltje = true;
        v.gebouwd.addAll(List.of("detectivebureau", "bakkerij", "weverij", "muziektent", "kaarsenmakerij"));
        v.bestellingen = Math.max(v.bestellingen, 10);
        v.hoeve = Math.max(v.hoeve, 3);
        // The farm level is raised one step at a time until the case trigger passes, capped at 10.
        while (!z.trigger().test(v) && v.hoeve < 10) {
            v.hoeve++;
        }
        v.wisZaak();
        Cast.weg(p.level().getServer(), p.getUUID(), "getuige:");
        // Every case before z in the order of Zaken.ALLE is marked solved.
        for (Zaak w : Zaken.ALLE) {
            if (w == z) {
                break;
            }
            v.opgelost.add(w.id());
        }
        v.opgelost.remove(z.id());
        // z and every later case are unmarked, so the order of ALLE decides what counts as
        // earlier.
        for (Zaak w : Zaken.ALLE.subList(Zaken.ALLE.indexOf(z), Zaken.ALLE.size())) {
            v.opgelost.remove(w.id());
        }
        SherlockData.veranderd(p.level().getServer());
        start(p, z.id());
    }

}
