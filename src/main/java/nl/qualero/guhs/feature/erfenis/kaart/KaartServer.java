package nl.qualero.guhs.feature.erfenis.kaart;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.feature.erfenis.Erfenis;
import nl.qualero.guhs.network.ModNetworking;

/**
 * De serverkant van de kaart: bouwt het beeld, handelt knoppen af en laat de buren groeien.
 *
 * <p>Het rekenwerk staat in {@link KaartLeven} en {@link NpcBouwer}.</p>
 */
public final class KaartServer {

    private KaartServer() {}

    /** Tijd tussen twee groeistappen. */
    public static final long GROEI_MS = 240000L;

    /** Tijd tussen twee groeistappen als de wereld op snel staat. */
    public static final long SNEL_MS = 15_000L;

    /** Wanneer de volgende groeistap valt; 0 als die nog niet gepland is. */
    private static long volgende;

    /** Het laatst geziene aantal spelers, om bij een verandering de buren bij te werken. */
    private static int spelersGezien = -1;

    /** De spelerdorpen van de server, als spelers voor het buren-leven. */
    static List<KaartLeven.Speler> spelers(MinecraftServer server) {
        List<KaartLeven.Speler> l = new ArrayList<>();
        for (KaartDorp d : KaartFeature.BRON.spelerDorpen(server, System.currentTimeMillis())) {
            l.add(new KaartLeven.Speler(d.id(), d.naam(), d.cx(), d.cz(), d.hoeve()));
        }
        return l;
    }

    /** Zorg dat de buren bij de huidige spelers passen. */
    static KaartData zorg(MinecraftServer server) {
        KaartData data = KaartData.get(server);
        List<KaartLeven.Speler> spelers = spelers(server);
        // Only the player count is compared, so swapping one player for another does not trigger
        // this. spelersGezien starts at -1, so the first call always updates.
        boolean nodig = data.versie < 2 || spelers.size() != spelersGezien;
        if (nodig) {
            // Buren bijwerken; wat weg moet of veranderd is, gaat ook naar de bron.
            KaartLeven.Uitkomst u = KaartLeven.zorgBuren(data, spelers, spelerCellen(server),
                    System.currentTimeMillis());
            for (NpcDorp d : u.weg()) KaartFeature.BRON.npcWeg(server, d);
            for (NpcDorp d : u.veranderd()) KaartFeature.BRON.npcVeranderd(server, d);
            spelersGezien = spelers.size();
        }
        return data;
    }

    /** De cellen van het raster die al bezet zijn. */
    static java.util.Set<Long> spelerCellen(MinecraftServer server) {
        return new java.util.HashSet<>(KaartFeature.BRON.bezetteCellen(server));
    }

    /** Alles wat op de kaart staat: spelerdorpen en NPC-dorpen. */
    public static List<KaartDorp> alleDorpen(MinecraftServer server) {
        KaartData data = zorg(server);
        long nu = System.currentTimeMillis();
        List<KaartDorp> l = new ArrayList<>(KaartFeature.BRON.spelerDorpen(server, nu));
        for (NpcDorp d : data.npcs()) {
            // The later of founding and growth counts.
            long sinds = Math.max(d.gesticht, d.gegroeid);
            // nieuw: in de laatste tien minuten gesticht of gegroeid
            boolean nieuw = sinds > 0 && nu - sinds < 600000L;
            l.add(new KaartDorp(d.id, d.naam, d.eigenaar, true, d.cx, d.cz,
                    d.hoeveLevel(), d.punten(), d.kleur, nieuw));
        }
        return l;
    }

    /**
     * Bouw het beeld voor een speler en stuur het heen.
     *
     * <p>Alleen voor spelers die {@link Erfenis#magErfenis} toestaat.</p>
     */
    public static void stuur(ServerPlayer p, boolean open) {
        MinecraftServer server = p.level().getServer();
        // A player who is not allowed gets the message only when the screen was asked to open; a
        // background refresh stays silent.
        if (!Erfenis.magErfenis(p)) {
            if (open) p.sendSystemMessage(Component.translatable("erfenis.cmd.nog_geen_erfenis"), true);
            return;
        }
        UUID eigen = KaartFeature.BRON.eigenDorp(p);
        List<KaartDorp> dorpen = alleDorpen(server);
        // This is read after alleDorpen, which already ran zorg on the same data.
        KaartData data = KaartData.get(server);
        ModNetworking.sendTo(p, new KaartPayloads.Kaart(data.seed, eigen, open,
                System.currentTimeMillis(), dorpen, new ArrayList<>(data.nieuws()),
                Bestellingen.kaartExtra(server, p.getUUID())));
    }

    /** Handel een knop af. */
    static void actie(ServerPlayer p, int soort, UUID dorp) {
        MinecraftServer server = p.level().getServer();
        KaartData data = zorg(server);
        NpcDorp npc = data.npc(dorp);
        boolean bestaat = npc != null;
        if (!bestaat) {
            // misschien een dorp van een speler
            for (KaartDorp d : KaartFeature.BRON.spelerDorpen(server, System.currentTimeMillis())) {
                if (d.id().equals(dorp)) { bestaat = true; break; }
            }
        }
        // An id that is neither an NPC nor a player village only gets a message.
        if (!bestaat) { p.sendSystemMessage(Component.translatable("erfenis.kaart.weg")); return; }

        switch (soort) {
            // npc is null here for a player village.
            case KaartPayloads.Actie.BEZOEK, KaartPayloads.Actie.BOVENAANZICHT ->
                    KaartFeature.BRON.bezoek(p, dorp, npc, soort == KaartPayloads.Actie.BOVENAANZICHT);
            case KaartPayloads.Actie.BESTELLINGEN -> Bestellingen.open(p);
            // After helping, the map is resent without opening it.
            case KaartPayloads.Actie.HULP_BOUW -> { Handje.help(p, dorp, 0); stuur(p, false); }
            case KaartPayloads.Actie.HULP_BESTELLING -> { Handje.help(p, dorp, 1); stuur(p, false); }
            default -> { }
        }
    }

    /** Doe nu een groeistap en geef de dorpen terug die veranderd zijn. */
    public static List<NpcDorp> groeiNu(MinecraftServer server) {
        KaartData data = zorg(server);
        long nu = System.currentTimeMillis();
        // contains uses equals, so a village both followed and grown is reported once.
        List<NpcDorp> veranderd = new ArrayList<>(KaartLeven.volg(data, spelers(server), nu));
        for (NpcDorp d : KaartLeven.groei(data, nu)) {
            if (!veranderd.contains(d)) veranderd.add(d);
        }
        for (NpcDorp d : veranderd) KaartFeature.BRON.npcVeranderd(server, d);
        return veranderd;
    }

    /** De servertik: bestellingen, buren en groei. */
    static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int t = server.getTickCount();

        // eens per seconde
        if (t % 20 != 11) return;

        Bestellingen.tick(server);

        // eens per vijf seconden
        if (t % 100 == 11) zorg(server);

        KaartData data = KaartData.get(server);

        long nu = System.currentTimeMillis();
        long interval = data.snel ? SNEL_MS : GROEI_MS;
        // Niet gepland of te ver vooruit (bijv. na een klokwijziging): opnieuw plannen.
        if (volgende == 0 || volgende > nu + interval) {
            volgende = nu + interval;
            return;
        }
        if (nu < volgende) return;
        volgende = nu + interval;

        groeiNu(server);
    }

    /** Zet de planning terug. */
    static void herstart() {
        // The next tick replans, and the next zorg rebuilds the neighbours.
        volgende = 0;
        spelersGezien = -1;
    }
}
