package nl.qualero.guhs.feature.einde2.h2water;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.einde2.geestspel.GeestToegang;
import nl.qualero.guhs.feature.einde2.geestwezens.KohEntity;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.verhaal.VerhaalSync;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;

// De reis naar de geestenwereld op H2 (stappen 11 tot 13): vertrek met de
// reis-scène, aankomst, Koh's gezichtenproef en de hemelvijver.
public final class Geestreis {

    private Geestreis() {}

    /** Proefduur in ticks; daarna is de proef gehaald. */
    public static final int PROEF_TICKS = 240;
    public static final int VOORAF = 40; // ticks voordat de proef begint
    public static final int WISSEL = 40;
    public static final int BLANCO_TICKS = 200;

    // Maximale horizontale beweging tijdens de proef.
    public static final double STIL = 0.45;

    /** Gezichtenreeks: het gezicht van Koh per wissel. */
    static final int[] GEZICHTEN = {1, 2, 3, 4, 1, 2};

    // ---------------- groepsreis ----------------

    /** Start de reis-scène voor de speler en wie vlak bij hem staat. */
    static boolean vertrek(ServerPlayer p) {
        if (!E2H2Water.aanZet(p, 11)) return false;
        boolean gestart = E2H2Water.speel(p, E2H2WaterScenes.GEEST_REIS,
                "yue_maan",
                Geestreis::naReis);
        // Zonder oord gaat de reis direct door zonder scène.
        if (!gestart) {
            // If the scene fails while an oord exists, the journey does not continue and false is
            // returned.
            if (E2H2Water.oord(p.level().getServer()) == null) {
                naReis(p);
                return true;
            }
            return false;
        }
        // Wie vlak bij hem staat, reist mee.
        for (ServerPlayer gast : gastenBij(p)) {
            E2H2Water.speel(gast, E2H2WaterScenes.GEEST_REIS,
                    "yue_maan", null);
        }
        return true;
    }

    /** Spelers binnen 5 blokken van de gids; toeschouwers en wie in een
     * cutscene zit, doen niet mee. */
    static java.util.List<ServerPlayer> gastenBij(ServerPlayer gids) {
        java.util.List<ServerPlayer> uit = new java.util.ArrayList<>();
        for (ServerPlayer q : gids.level().getEntitiesOfClass(ServerPlayer.class,
                gids.getBoundingBox().inflate(5))) {
            if (q == gids || q.isSpectator()) continue;
            // The box from inflate(5) has corners up to about 8.7 blocks away; 25 = 5² trims it to
            // a 5-block sphere.
            if (q.distanceToSqr(gids) > 25) continue;
            if (nl.qualero.guhs.feature.verhaal.Cutscenes.bezig(q)) continue;
            uit.add(q);
        }
        return uit;
    }

    /** Na de reis: stap 11 af, de geest-vlag aan en het vertrek naar de
     * geestenwereld klaarzetten. */
    static void naReis(ServerPlayer p) {
        Verhaallijn l = E2H2Water.lijn();
        if (!l.verder(p, 11)) return;
        l.vlag(p, "geest", true);
        VerhaalSync.sync(p);

        // Hooguit WACHT_MAX ticks wachten op cutscenes van spelers in de buurt.
        VERTREK.put(p.getUUID(), p.level().getGameTime() + WACHT_MAX);
        stuurAlsKlaar(p);
    }

    // ---------------- geestenwereld-faze ----------------

    static final int WACHT_MAX = 800; // 40s, daarna begint toch de reis
    static volatile boolean OVERAL; // de proef mag ook buiten de geestenwereld lopen

    private static final Map<UUID, Long> VERTREK = new ConcurrentHashMap<>();

    private static void stuurAlsKlaar(ServerPlayer p) {
        Long tot = VERTREK.get(p.getUUID());
        if (tot == null) return;
        boolean wacht = false;
        for (ServerPlayer q : p.level().getEntitiesOfClass(ServerPlayer.class,
                p.getBoundingBox().inflate(8))) {
            if (q != p && nl.qualero.guhs.feature.verhaal.Cutscenes.bezig(q)) {
                wacht = true;
                break;
            }
        }
        // The departure only waits while another player within 8 blocks is in a cutscene, and
        // never past the deadline set in naReis.
        if (wacht && p.level().getGameTime() < tot) return;
        // Removed before sending, so the departure runs once; if sending fails it is reported and
        // not retried.
        VERTREK.remove(p.getUUID());
        if (!GeestToegang.stuur(p, "aankomst_speler")) {
            // Geen geestenwereld: melden in plaats van stil te staan.
            E2H2Water.verteller(p, "quest.guhs.einde2_h2_water.geest.geen_wereld");
            return;
        }
        // Kort wachten, dan de aankomst-scène; lukt die niet, dan de regel
        // van Aang.
        StapHint.later(p, 30, s -> {
            BlockPos aankomst = plek("aankomst_speler");
            // Checked again inside the delayed callback because the step may have moved on during
            // the 30 ticks.
            if (!E2H2Water.aanZet(s, 12)) return;
            if (aankomst == null
                    || !Geestenwereld.in(s)
                    || !nl.qualero.guhs.feature.verhaal.Cutscenes.speel(s,
                            E2H2WaterScenes.GEEST_AANKOMST,
                            aankomst,
                            net.minecraft.world.level.block.Rotation.NONE,
                            null)) {
                E2H2Water.zeg(s, nl.qualero.guhs.entity.GuhNpcEntity.Kind.AANG_GUH,
                        "scene.guhs.einde2_h2_water_geest_aankomst.echt");
            }
        });
        toonHint(p);
    }

    /** Stuurt de speler opnieuw naar de geestenwereld. */
    static void terugIn(ServerPlayer p) {
        if (!GeestToegang.stuur(p, "aankomst_speler")) return;
        E2H2Water.balk(p, "quest.guhs.einde2_h2_water.geest.weer");
        toonHint(p);
    }

    static void toonHint(ServerPlayer p) {
        H2Hints.naScene(p, 40, s -> StapHint.toon(s, "guhvatar_water"));
    }

    @Nullable
    static BlockPos plek(String id) {
        return Geestenwereld.wereld(id);
    }

    /** Staat de speler in een zone van de geestenwereld (met rand)? */
    static boolean inZone(ServerPlayer p, String zone, double rand) {
        nl.qualero.guhs.feature.einde2.Plekken.Plek z =
                nl.qualero.guhs.feature.einde2.Plekken.plek("geestenwereld", zone);
        if (z == null) return false;
        BlockPos a = Geestenwereld.OORSPRONG.offset(z.pos());
        // Without tot, the zone is just the single block at pos.
        BlockPos b = Geestenwereld.OORSPRONG.offset(z.tot() == null ? z.pos() : z.tot());
        net.minecraft.world.phys.AABB doos = new net.minecraft.world.phys.AABB(
                Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()),
                Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()) + 1,
                Math.max(a.getY(), b.getY()) + 1,
                Math.max(a.getZ(), b.getZ()) + 1).inflate(rand);
        return doos.contains(p.position());
    }

    /** Elke seconde: bij stap 12 naar Koh, bij stap 13 naar de hemelvijver. */
    static void seconde(ServerPlayer p, int stap) {
        stuurAlsKlaar(p);
        if (stap == 12) {
            // Niet opnieuw beginnen tijdens een proef of een cutscene.
            if (PROEVEN.containsKey(p.getUUID())) return;
            if (nl.qualero.guhs.feature.verhaal.Cutscenes.bezig(p)) return;
            if (inZone(p, "koh_kamer", 0)) {
                BlockPos koh = plek("koh");
                if (nl.qualero.guhs.feature.verhaal.Cutscenes.gezien(p,
                        E2H2WaterScenes.KOH.id()) || koh == null) {
                    // Scène al gezien: direct de proef.
                    E2H2Water.zegAls(p, "quest.guhs.einde2_h2_water.naam.koh",
                            "quest.guhs.einde2_h2_water.koh.weer");
                    // Without the scene, the run-up is VOORAF (40 ticks); after the Koh scene it
                    // is 20.
                    start(p, VOORAF);
                } else {
                    // Eerst de Koh-scène, daarna de proef.
                    nl.qualero.guhs.feature.verhaal.Cutscenes.speel(p,
                            E2H2WaterScenes.KOH, koh,
                            net.minecraft.world.level.block.Rotation.NONE,
                            speler -> start(speler, 20));
                }
            } else {
                wijsNaar(p, "koh");
                H2Hints.geestRichting(p, "grot_ingang",
                        "quest.guhs.einde2_h2_water.doel.koh");
            }
        } else if (stap == 13) {
            // Dicht bij de vijver of bij de plek van Tui en La start de scène.
            BlockPos vijver = plek("plek_hemelvijver");
            if (vijver == null) return;
            // 196 = 14², so within 14 blocks of the pond; 100 = 10², within 10 blocks of Tui and
            // La's spot.
            boolean bij = net.minecraft.world.phys.Vec3.atBottomCenterOf(vijver).distanceToSqr(p.position()) < 196
                    || inZone(p, "vijver", 4)
                    || (plek("tui_la_speler") != null
                            && net.minecraft.world.phys.Vec3.atBottomCenterOf(plek("tui_la_speler")).distanceToSqr(p.position()) < 100);
            if (bij) {
                nl.qualero.guhs.feature.verhaal.Cutscenes.speel(p,
                        E2H2WaterScenes.LA_WOEDE, vijver,
                        net.minecraft.world.level.block.Rotation.NONE,
                        Geestreis::naLaWoede);
            } else {
                wijsNaar(p, "plek_hemelvijver");
                H2Hints.geestRichting(p, "plek_hemelvijver",
                        "quest.guhs.einde2_h2_water.doel.hemelvijver");
            }
        }
    }

    static void wijsNaar(ServerPlayer p, String id) {
        BlockPos b = plek(id);
        // The marker only shows within 64 blocks of the place.
        if (b != null && b.distToCenterSqr(p.position()) < 64 * 64) {
            Schijn.deeltjes(p, net.minecraft.core.particles.ParticleTypes.END_ROD,
                    net.minecraft.world.phys.Vec3.atBottomCenterOf(b).add(0, 3, 0),
                    3, 0.3D, 0.01D);
        }
    }

    /** Na La's woede: stap 13 af, Aang spreekt en de speler gaat terug uit
     * de geestenwereld. */
    static void naLaWoede(ServerPlayer p) {
        if (!E2H2Water.lijn().verder(p, 13)) return;
        E2H2Water.zeg(p, nl.qualero.guhs.entity.GuhNpcEntity.Kind.AANG_GUH,
                "quest.guhs.einde2_h2_water.la.aang");
        Geestenwereld.terug(p);
    }

    // ---------------- Koh: de gezichtenproef ----------------
    // Stilstaan terwijl Koh van gezicht wisselt; bewegen of een emotie
    // laat de proef mislukken.

    static final class Proef {
        final long begin;
        Vec3 plek;
        int gezicht;

        Proef(long begin, Vec3 plek) {
            this.begin = begin;
            this.plek = plek;
        }
    }

    private static final java.util.Map<java.util.UUID, Proef> PROEVEN =
            new java.util.concurrent.ConcurrentHashMap<>();

    static void start(ServerPlayer p, int vooraf) {
        if (!E2H2Water.aanZet(p, 12)) return;
        // The trial starts vooraf ticks from now; until then tick moves the reference point along.
        PROEVEN.put(p.getUUID(), new Proef(p.level().getGameTime() + vooraf,
                p.position()));
        KohEntity koh = koh(p);
        if (koh != null) {
            koh.kijkStrak(p);
            kijkNaar(p, koh);
        }
        titel(p, "quest.guhs.einde2_h2_water.koh.titel",
                "quest.guhs.einde2_h2_water.koh.ondertitel");
        nl.qualero.guhs.feature.einde2.audio.E2Audio.stinger(p,
                "geest.koh_stilte");
    }

    /** Draait de speler naar Koh's hoofd; de pitch blijft binnen 40 graden. */
    static void kijkNaar(ServerPlayer p, KohEntity koh) {
        Vec3 oog = p.getEyePosition();
        Vec3 hoofd = koh.getEyePosition();
        double dx = hoofd.x - oog.x, dy = hoofd.y - oog.y, dz = hoofd.z - oog.z;
        double vlak = Math.sqrt(dx * dx + dz * dz);
        if (vlak < 0.5) return; // te dichtbij voor een zinnige richting
        // Minecraft yaw 0 faces +Z, so 90 degrees is subtracted from atan2: Koh straight along +Z
        // gives atan2 = 90 and yaw 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        // Pitch is negative when looking up, so a head above the eyes gives a negative angle,
        // clamped to between -40 and 40.
        float pitch = (float) Math.max(-40, Math.min(40,
                -Math.toDegrees(Math.atan2(dy, vlak))));
        // A teleport to the player's own position with no relative flags only sets the view
        // direction.
        p.teleportTo(p.level(), p.getX(), p.getY(), p.getZ(),
                java.util.Set.of(), yaw, pitch, false);
    }

    /** Laat Koh de speler niet langer strak aankijken. */
    static void laatKohLos(ServerPlayer p) {
        KohEntity koh = koh(p);
        if (koh != null && koh.kijktStrak()) {
            koh.kijkStrak(null);
        }
    }

    static boolean bezig(ServerPlayer p) {
        return PROEVEN.containsKey(p.getUUID());
    }

    static void tick(ServerPlayer p) {
        Proef proef = PROEVEN.get(p.getUUID());
        if (proef == null) return;
        // Niet meer op stap 12 of buiten de geestenwereld: de proef vervalt.
        if (!E2H2Water.aanZet(p, 12) || (!Geestenwereld.in(p) && !OVERAL)) {
            PROEVEN.remove(p.getUUID());
            laatKohLos(p);
            return;
        }
        long nu = p.level().getGameTime();
        if (nu < proef.begin) {
            // Voor het begin mag de speler nog bewegen; het ijkpunt schuift mee.
            proef.plek = p.position();
            return;
        }
        Vec3 d = p.position().subtract(proef.plek);
        // The reference point is fixed from the start tick on, so drift adds up: more than 0.45
        // blocks horizontally or 0.6 vertically fails.
        if (d.horizontalDistance() > STIL || Math.abs(d.y) > 0.6) {
            faal(p, "beweeg");
            return;
        }
        long t = nu - proef.begin;
        // Elke WISSEL ticks een nieuw gezicht.
        if (t % WISSEL == 0) {
            // At t = 240, t / WISSEL is 6, so the index is clamped to 5, the last entry of
            // GEZICHTEN.
            int i = (int) Math.min(GEZICHTEN.length - 1, t / WISSEL);
            proef.gezicht = GEZICHTEN[i];
            KohEntity koh = koh(p);
            if (koh != null) koh.wissel(proef.gezicht);
            nl.qualero.guhs.feature.einde2.audio.E2Audio.stinger(p,
                    "geest.koh_kraak");
            E2H2Water.balk(p, "quest.guhs.einde2_h2_water.koh.gezicht." + i);
        }
        // 240 ticks is six changes of 40, one for each entry in GEZICHTEN.
        if (t >= PROEF_TICKS) geslaagd(p);
    }

    /** Een emotie tijdens (of vlak voor) de proef laat hem mislukken. */
    static void emotie(ServerPlayer p, String wat) {
        Proef proef = PROEVEN.get(p.getUUID());
        if (proef == null) return;
        // Emotions count from 20 ticks before the start, so with VOORAF 40 only the first 20 ticks
        // of the run-up are free.
        if (p.level().getGameTime() < proef.begin - 20) return; // nog te vroeg
        faal(p, wat);
    }

    @Nullable
    static KohEntity koh(ServerPlayer p) {
        List<KohEntity> k = p.level().getEntitiesOfClass(KohEntity.class,
                p.getBoundingBox().inflate(32));
        // With several Koh entities within 32 blocks, the first found is used.
        return k.isEmpty() ? null : k.get(0);
    }

    static void geslaagd(ServerPlayer p) {
        // Removed first so later ticks cannot pass or fail the same trial again.
        PROEVEN.remove(p.getUUID());
        KohEntity koh = koh(p);
        if (koh != null) koh.wissel(0);
        laatKohLos(p);
        // Koh's advice only comes when step 12 really moves forward.
        if (E2H2Water.lijn().verder(p, 12)) {
            H2Hints.gehaald(p, "koh");
            p.level().playSound(null, p.blockPosition(),
                    net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 0.7F);
            // Koh's raad als scène, of anders als losse regels.
            BlockPos plek = plek("koh");
            if (plek == null
                    || !Geestenwereld.in(p)
                    || !nl.qualero.guhs.feature.verhaal.Cutscenes.speel(p,
                            E2H2WaterScenes.KOH_RAAD, plek,
                            net.minecraft.world.level.block.Rotation.NONE,
                            null)) {
                String naam = "quest.guhs.einde2_h2_water.naam.koh";
                E2H2Water.zegAls(p, naam, "scene.guhs.einde2_h2_water_koh_raad.rimpel");
                E2H2Water.zegAls(p, naam, "scene.guhs.einde2_h2_water_koh_raad.evenwicht");
                E2H2Water.zegAls(p, naam, "scene.guhs.einde2_h2_water_koh_raad.vijver");
            }
        }
    }

    static void faal(ServerPlayer p, String wat) {
        // Only the call that actually removes the trial goes on, so a second failure in the same
        // trial does nothing.
        if (PROEVEN.remove(p.getUUID()) == null) return;
        KohEntity koh = koh(p);
        if (koh != null) {
            koh.zetAnimatie("steel");
            koh.wissel(5);
            koh.kijkStrak(null);
        }
        p.level().playSound(null, p.blockPosition(),
                net.minecraft.sounds.SoundEvents.ALLAY_ITEM_TAKEN,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 0.6F);
        E2H2Water.zegAls(p, "quest.guhs.einde2_h2_water.naam.koh",
                "quest.guhs.einde2_h2_water.koh.fout." + wat);
        E2H2WaterPayloads.blanco(p, BLANCO_TICKS);
        p.sendSystemMessage(Component
                .translatable("quest.guhs.einde2_h2_water.koh.fout")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        if (Geestenwereld.in(p)) {
            // Terug naar de grot-ingang, of anders naar de aankomstplek.
            BlockPos ingang = plek("grot_ingang");
            Vec3 a = ingang != null ? Vec3.atBottomCenterOf(ingang)
                    : Geestenwereld.aankomst(p.level(), p.getX(), p.getZ());
            nl.qualero.guhs.feature.verhaal.Duwtje.terug(p, p.level().dimension(),
                    a, 180F);
        }
    }

    private static void titel(ServerPlayer p, String titel, String onder) {
        if (p.connection == null) return;
        p.connection.send(new net.minecraft.network.protocol.game
                .ClientboundSetTitlesAnimationPacket(10, 50, 15));
        // The subtitle is sent before the title so it is already set when the title appears.
        p.connection.send(new net.minecraft.network.protocol.game
                .ClientboundSetSubtitleTextPacket(
                        Component.translatable(onder)
                                .withStyle(ChatFormatting.GRAY)));
        p.connection.send(new net.minecraft.network.protocol.game
                .ClientboundSetTitleTextPacket(
                        Component.translatable(titel)
                                .withStyle(ChatFormatting.DARK_AQUA)));
    }

    /** Vergeet de proef en het vertrek van de speler. */
    static void vergeet(ServerPlayer p) {
        // Koh only lets go when a trial was actually running.
        if (PROEVEN.remove(p.getUUID()) != null) laatKohLos(p);
        VERTREK.remove(p.getUUID());
    }

    /** Zet een proef met een eigen begintijd. */
    static void zetProef(ServerPlayer p, long begin) {
        // The reference point is the current position; before begin, tick moves it along anyway.
        PROEVEN.put(p.getUUID(), new Proef(begin, p.position()));
    }

    @Nullable
    static ServerLevel wereld(ServerPlayer p) {
        return Geestenwereld.level(p.level().getServer());
    }
}
