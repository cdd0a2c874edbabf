package nl.qualero.guhs.feature.einde2.spd1start;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.bouwbikinibodem.Leegtemist;
import nl.qualero.guhs.feature.einde2.reizen.E2Reizen;
import nl.qualero.guhs.feature.einde2.sponsguh.Cast;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Verteller;
import nl.qualero.guhs.quest.GuhQuests;

/** Aankomst, welkom en sollicitatie in Bikinibodem (stap 1 t/m 3), plus de praatjes tot en met stap 4. */
final class D1Stad {

    /** Straal rond het aankomstpunt waarbinnen je als aangekomen telt. */
    static final double EILAND = 10.0;

    /** Straal rond de voet van de bubbel waarbinnen het welkom start. */
    static final double VOET = 7.0;

    /** Wie er een praatje maakt bij een klik. */
    static final Set<Cast> PRAAT = Set.of(
            Cast.SPONSGUH,
            Cast.PATGUH,
            Cast.GERRIT,
            Cast.MENEER_KRABGUH,
            Cast.PAREL_GUH,
            Cast.OCTO_MIKA,
            Cast.OCTOLIAM,
            Cast.PLANKMIKA,
            Cast.JUF_PUFGUH,
            Cast.BIKINIBODEM_GUH,
            Cast.SANDY_GUH);

    /** …voor wie er in stap 4 een andere regel klaar staat. */
    static final Set<Cast> PRAAT_BAKKEN = Set.of(
            Cast.SPONSGUH,
            Cast.PATGUH,
            Cast.MENEER_KRABGUH,
            Cast.PAREL_GUH,
            Cast.OCTO_MIKA);

    /** Wie vanaf stap 3 niet op een klik reageert. */
    static final Set<Cast> ZIJ = Set.of(
            Cast.SANDY_GUH,
            Cast.ZEEMEERMAN_GUH,
            Cast.MOSSELGUH,
            Cast.SPOOKKAPITEIN);

    static final int GUH_REGELS = 3;

    /**
     * This map holds the server tick of each player's last scene start. An entry stays until
     * vergeet removes it.
     */
    private static final Map<UUID, Long> GESTART = new ConcurrentHashMap<>();

    private D1Stad() {}

    /** Laat per speler hooguit eens per 60 ticks een scène starten. */
    private static boolean pas(ServerPlayer p) {
        // The server tick count is the clock for the 60-tick window. A start at tick 1000 blocks
        // further starts up to tick 1059; tick 1060 passes.
        long nu = p.level().getServer().getTickCount();
        Long t = GESTART.get(p.getUUID());
        if (t != null && nu - t < 60L) return false;
        // A passing check records the start right away, so calling pas uses up the window even if
        // no scene plays afterwards.
        GESTART.put(p.getUUID(), nu);
        return true;
    }

    /**
     * Kijkt of de speler, buiten een scène, reis of voertuig, bij het aankomstpunt staat of in de
     * koepel is beland.
     */
    static void tickReis(ServerPlayer p) {
        if (Cutscenes.bezig(p) || E2Reizen.landtNog(p) || p.getVehicle() != null) return;

        ServerLevel g = p.level();
        Vec3 eiland = E2SpD1Start.midden(g, "aankomst_speler");
        if (eiland == null) return;

        double dx = p.getX() - eiland.x;
        double dz = p.getZ() - eiland.z;
        double dy = p.getY() - eiland.y;

        // This is a cylinder test. The squared distance is compared with 100, so dx 6 and dz 8
        // give 100 and still count. Height must be strictly between 3 below and 8 above the point.
        if (dx * dx + dz * dz <= EILAND * EILAND && dy > -3 && dy < 8) {
            aangekomen(p, BlockPos.containing(eiland));
        } else if (Leegtemist.inKoepel(g, p.blockPosition())) {
            aangekomen(p, null);
        }
    }

    /**
     * Aankomst in Bikinibodem: eerst de verteller, daarna de aankomstscène.
     *
     * @param eiland het aankomstpunt, of {@code null} als je in de koepel bent geraakt
     */
    static void aangekomen(ServerPlayer p, @Nullable BlockPos eiland) {
        if (E2SpD1Start.stap(p) != 1 || Cutscenes.bezig(p) || !pas(p)) return;

        // When the narrator is shown, the scene follows from its callback. Otherwise the scene
        // starts here, so step 1 still moves on.
        boolean gemaakt = Verteller.toon(p, "einde2_sp_d1_start", a -> aankomstScene(a, eiland));
        if (!gemaakt) aankomstScene(p, eiland);
    }

    private static void aankomstScene(ServerPlayer p, @Nullable BlockPos eiland) {
        // With no anchor, or when the scene cannot start, the line advances at once. Otherwise the
        // scene's end callback advances it.
        if (eiland == null
                || !Cutscenes.speel(p, D1Scenes.AANKOMST, eiland, Rotation.NONE,
                s -> E2SpD1Start.lijn().verder(s, 1))) {
            E2SpD1Start.lijn().verder(p, 1);
        }
    }

    /** Start het welkom als de speler op de grond bij de voet van de bubbel of op het plein staat. */
    static void tickBubbel(ServerPlayer p) {
        // Only a player standing on the ground counts, so falling past the foot does not start the
        // welcome.
        if (Cutscenes.bezig(p) || !p.onGround()) return;

        ServerLevel g = p.level();
        Vec3 voet = E2SpD1Start.midden(g, "bubbel_onder");
        AABB plein = E2SpD1Start.zone(g, "plein");
        if (voet == null) return;

        double dx = p.getX() - voet.x;
        double dz = p.getZ() - voet.z;
        double dy = p.getY() - voet.y;
        boolean bijVoet = dx * dx + dz * dz <= VOET * VOET && Math.abs(dy) < 2.5;
        // && binds tighter than ||, so the 2.5-block height limit also applies on the plaza. The
        // scene is always anchored at the bubble foot.
        if (bijVoet || plein != null && plein.contains(p.position()) && Math.abs(dy) < 2.5) {
            welkom(p, BlockPos.containing(voet));
        }
    }

    /** Speelt de welkomscène bij de bubbel; zonder scène gaat de lijn meteen door. */
    static void welkom(ServerPlayer p, BlockPos voetVoorWelkom) {
        if (E2SpD1Start.stap(p) != 2 || Cutscenes.bezig(p) || !pas(p)) return;
        if (!Cutscenes.speel(p, D1Scenes.WELKOM, voetVoorWelkom, Rotation.NONE,
                s -> E2SpD1Start.lijn().verder(s, 2))) {
            E2SpD1Start.lijn().verder(p, 2);
        }
    }

    /** In en rond de Krokante Knabbel: deeltjes boven Krabguh en, dichtbij, een hint om te klikken. */
    static void tickSollicitatie(ServerPlayer p) {
        ServerLevel g = p.level();
        Vec3 krabguh = E2SpD1Start.midden(g, "krabguh");
        AABB zaak = E2SpD1Start.zone(g, "krokante_knabbel");
        if (krabguh == null || zaak == null || !zaak.inflate(1.0).contains(p.position())) return;
        if (Cutscenes.bezig(p)) return;

        long nu = g.getServer().getTickCount();

        // Particles appear on 5 of every 10 ticks, for example 0 to 4 and 10 to 14, which makes
        // them blink.
        if (nu % 10 < 5) {
            E2SpD1Start.ver(p, ParticleTypes.END_ROD, krabguh.add(0, 2.4, 0), 3, 0.05, 0.6, 0.05, 0.0);
        }

        // Within 6 blocks, the hint is sent on ticks 0 to 4 of every 100.
        if (p.position().distanceTo(krabguh) < 6 && nu % 100 < 5) {
            p.sendOverlayMessage(E2SpD1Start.tekst("sollicitatie.klik").withStyle(ChatFormatting.GOLD));
        }
    }

    /** Klik op een NPC: de sollicitatie bij Krabguh of een praatje; {@code true} als de klik is afgehandeld. */
    static boolean klik(SponsguhWezen w, ServerPlayer p) {
        if (!SpVerhaal.open(p) || !SpVerhaal.actief(p, "sponsguh_recept")) return false;

        int s = E2SpD1Start.stap(p);
        if (s > 4) return false;

        Cast c = w.cast();
        // From step 3 on, the side cast does not react, and neither does an Octo-Mika posted in
        // Bikinibodem.
        if (s >= 3 && (ZIJ.contains(c) || (c == Cast.OCTO_MIKA && thuis(w)))) return false;

        // The application starts only on step 3 and inside Bikinibodem. Anywhere else, Krabguh
        // falls through to an ordinary chat line.
        if (c == Cast.MENEER_KRABGUH && s == 3 && E2SpD1Start.inBikinibodem(p)) {
            w.getLookControl().setLookAt(p);
            sollicitatie(p);
            return true;
        }

        String key = praat(c, s, w);
        if (key == null) return false;

        w.getLookControl().setLookAt(p);
        w.zetAnimatie("praat");
        GuhQuests.say(p, w, key);
        return true;
    }

    /** Of dit wezen zijn bezetting als Octo in Bikinibodem heeft. */
    static boolean thuis(SponsguhWezen w) {
        return w.getPersistentData().getStringOr("guhs_bezetting", "")
                .contains("bikinibodem_octo@");
    }

    /** De vertaalsleutel voor het praatje van deze cast, of {@code null} als die niet praat. */
    static @Nullable String praat(Cast c, int stap, SponsguhWezen w) {
        if (!PRAAT.contains(c)) return null;

        // On step 4, members of PRAAT_BAKKEN get the "bakken" group. All others, and every earlier
        // step, get "voor".
        String groep = stap == 4 && PRAAT_BAKKEN.contains(c) ? "bakken" : "voor";
        String key = "gui.guhs.einde2_sp_d1_start.praat." + groep + "." + c.id();

        // Bikinibodem-guh heeft drie varianten, vast gekozen per wezen.
        if (c == Cast.BIKINIBODEM_GUH) {
            // floorMod keeps the suffix in 0..2 even for a negative hash. The UUID does not
            // change, so a given creature always uses the same variant.
            return key + "." + Math.floorMod(w.getUUID().hashCode(), 3);
        }
        return key;
    }

    /** Speelt de sollicitatiescène bij Krabguh; zonder scène volgt meteen {@link #aangenomen}. */
    static void sollicitatie(ServerPlayer p) {
        if (E2SpD1Start.stap(p) != 3 || Cutscenes.bezig(p) || !pas(p)) return;

        BlockPos anker = E2SpD1Start.plek(E2SpD1Start.guheinde(p.level().getServer()), "krabguh");
        // With no anchor or no scene, the player is hired at once. Otherwise aangenomen runs as
        // the scene's end callback.
        if (anker == null || !Cutscenes.speel(p, D1Scenes.SOLLICITATIE, anker, Rotation.NONE, D1Stad::aangenomen)) {
            aangenomen(p);
        }
    }

    /** Geeft het petje en zet de lijn voorbij stap 3. */
    static void aangenomen(ServerPlayer p) {
        // This acts only on step 3, so a second call after the line has moved on gives no extra
        // cap and no extra advance.
        if (E2SpD1Start.stap(p) != 3) return;
        E2SpD1Start.geefPetje(p);
        E2SpD1Start.lijn().verder(p, 3);
    }

    static void vergeet(UUID speler) {
        // This drops the player's throttle entry.
        GESTART.remove(speler);
    }
}
