/*
 * Loads a corner position for each city's playground lazily from a bundled text resource, then
 * builds a playground group at that corner: a seesaw, two swings and a merry-go-round as animated
 * props, plus child figures on them during dry daytime. `maak` runs the cheap checks first, spawns
 * the props, and tears the group down if any prop fails. `tick` runs once per game tick. It adds
 * or removes the children only while nobody is within hearing range, swings the props and their
 * riders along sine waves, and walks slide children along the `GLIJ` route through `glij`. The
 * static corner map is shared, and every access goes through synchronized methods.
 */
package nl.qualero.guhs.feature.vadsrijk.stadsleven;

import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;

import org.slf4j.Logger;

/**
 * EEN SPEELTUIN - WIP, DRAAIMOLEN, SCHOMMELS + GLIJ-STELLING. De hoek per stad komt uit
 * speeltuinen.txt; overdag bij droog weer zitten er kinderen op de toestellen (meer bij VOL),
 * 's nachts en bij regen gaan ze weg.
 */
final class Speeltuin extends Groep {

    private static final Logger LOG = LogUtils.getLogger();

    // Regels: 'speeltuin <stad> X Y Z' (hoek van de speeltuin).
    static final String BESTAND = "/data/guhs/vadsrijk_stadsleven/speeltuinen.txt";
    /**
     * Prefix for the model and animation resource paths passed to `LevenProp.maak`.
     */
    static final String MAP = "vadsrijk/stadsleven/";

    // Stad-id → hoek; lui geladen uit het bestand.
    @Nullable
    private static Map<String, BlockPos> alle;

    /**
     * Reads the resource once. Each line is stripped and split on whitespace, and only lines with
     * exactly five tokens that start with "speeltuin" are kept. For example, "speeltuin a 10 64
     * -20" maps "a" to (10,64,-20). A later line for the same city overwrites an earlier one, and
     * blank lines split to a single token, so they are skipped.
     */
    static synchronized Map<String, BlockPos> alle() {
        if (alle == null) {
            Map<String, BlockPos> m = new LinkedHashMap<>();
            try (InputStream in = Speeltuin.class.getResourceAsStream(BESTAND)) {
                if (in != null) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    for (String regel; (regel = r.readLine()) != null;) {
                        String[] d = regel.strip().split("\\s+");
                        if (d.length == 5 && d[0].equals("speeltuin")) {
                            m.put(d[1], new BlockPos(Integer.parseInt(d[2]), Integer.parseInt(d[3]), Integer.parseInt(d[4])));
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, including a bad number, stops reading but keeps the entries
                // already parsed.
                LOG.error("[vadsrijk stadsleven] could not read {}", BESTAND, e);
            }
            // Stored even after a failure or a missing resource, so loading is attempted only once
            // and an empty map may result.
            alle = m;
        }
        return alle;
    }

    /** De opgeslagen hoek van een stad vervalt. */
    static synchronized void vergeet(String stad) {
        // Forces the lazy load first, so `alle` is not null here and a later load cannot bring
        // back the removed entry.
        alle();
        alle.remove(stad);
    }

    /** Onthoudt een nieuwe hoek voor een stad. */
    static synchronized void zet(String stad, BlockPos hoek) {
        // Same as in `vergeet`: load first, so this entry is not replaced by the file contents
        // later.
        alle();
        alle.put(stad, hoek);
    }

    // --- Toestellen (offsets t.o.v. de hoek) ---
    static final double WIP_X = 9.5, WIP_Z = 2.5, WIP_Y = 2.0;
    /**
     * Half-length of the seesaw lever. A rider's height change is `WIP_L` times the sine of the
     * tilt, so at 14° that is about 1.6 × 0.242 ≈ 0.39 blocks.
     */
    static final double WIP_L = 1.6;
    /**
     * Peak seesaw tilt in degrees.
     */
    static final double WIP_MAX = 14;
    static final double[] SCHOMMEL_X = {9.5, 10.5};
    /**
     * Swing pivot height and chain length. At rest a rider sits at y = 4.45 − 2.56 + 0.02 = 1.91
     * above the corner.
     */
    static final double SCHOMMEL_Z = 7.5, SCHOMMEL_Y = 4.45, SCHOMMEL_L = 2.56;
    static final double SCHOMMEL_MAX = 30;
    /**
     * Radius of the circle the merry-go-round riders follow around `MOLEN_X`/`MOLEN_Z`.
     */
    static final double MOLEN_X = 3.5, MOLEN_Z = 6.5, MOLEN_R = 0.95;
    // Punten van de glij-route; index 2 is het klimmen, 5 het glijden, 6 een rustpunt.
    static final double[][] GLIJ = {
            {6.5, 1, 2.6}, {1.5, 1, 2.6}, {1.5, 1, 1.5}, {1.5, 3, 1.5}, {2.5, 3, 1.5}, {3.2, 3, 1.5}, {6.4, 1, 1.5}};
    // Zandbak- en bankplekken.
    static final double[][] ZAND = {{5.8, 1, 6.9}, {7.1, 1, 8.0}};
    static final double[][] BANK = {{1.5, 1.35, 8.5}, {2.5, 1.35, 8.5}};

    final BlockPos hoek;
    /**
     * Fixed centre point, offset (6.5, 1, 5) from the corner, used for the view-distance and
     * hearing checks.
     */
    final Vec3 m;
    @Nullable LevenProp wip, molen;
    final LevenProp[] schommels = new LevenProp[2];
    @Nullable LevenGuh wipA, wipB, molenA, molenB, zand, ouder;
    final LevenGuh[] schommelKind = new LevenGuh[2];
    /**
     * Parallel to `glijStand`: the same index pairs a slide child with its state `{pointIndex,
     * progress}`.
     */
    final List<LevenGuh> glijers = new ArrayList<>();
    final List<double[]> glijStand = new ArrayList<>();
    /**
     * Guards `kinderenErbij` and `kinderenWeg` so children are never added twice or removed when
     * absent.
     */
    boolean kinderen;
    /**
     * Merry-go-round yaw in degrees, kept in −180..180 by `wrapDegrees`.
     */
    double molenYaw;
    final double[] fase = {0.0, 1.7}; // ongelijke schommelfases

    private Speeltuin(Steden.Stad stad, BlockPos hoek) {
        // This id is the same string `maak` passes to `StadsLeven.heeft`, which is how a second
        // playground for the same city is refused.
        super("speeltuin:" + stad.id(), Groep.Soort.SPEELTUIN, stad);
        this.hoek = hoek;
        this.m = new Vec3(hoek.getX() + 6.5, hoek.getY() + 1, hoek.getZ() + 5);
    }

    /**
     * Turns an offset from the corner into world coordinates. No rotation is applied, so every
     * layout is axis-aligned.
     */
    Vec3 w(double x, double y, double z) {
        return new Vec3(hoek.getX() + x, hoek.getY() + y, hoek.getZ() + z);
    }

    /** Plaatst de tuin met alle toestellen; null als er geen hoek is, hij al bestaat, buiten zicht
     *  ligt, de plek nog niet klaar is of een toestel niet gemaakt kon worden. */
    @Nullable
    static Speeltuin maak(ServerLevel sl, Steden.Stad stad, Vec3 bij, RandomSource r, StadsLeven.Niveau niveau) {
        BlockPos h = alle().get(stad.id());
        if (h == null || StadsLeven.heeft("speeltuin:" + stad.id())) return null;
        Speeltuin s = new Speeltuin(stad, h);
        // Compares squared distances, so the check needs no square root.
        if (s.m.distanceToSqr(bij) > Groep.Soort.SPEELTUIN.zicht * Groep.Soort.SPEELTUIN.zicht) return null;
        // This runs before any prop is spawned, so an early exit leaves nothing behind.
        if (!Dubbel.klaar(sl, h)) return null;
        s.wip = s.lid(LevenProp.maak(sl, s.w(WIP_X, WIP_Y, WIP_Z), 90f, MAP + "sl_wipwap", "textures/vadsrijk/stadsleven/sl_speeltoestel.png", MAP + "sl_wipwap", "", 1f, true));
        for (int i = 0; i < 2; i++) {
            s.schommels[i] = s.lid(LevenProp.maak(sl, s.w(SCHOMMEL_X[i], SCHOMMEL_Y, SCHOMMEL_Z), 0f, MAP + "sl_schommel", "textures/vadsrijk/stadsleven/sl_speeltoestel.png", MAP + "sl_schommel", "", 1f, true));
        }
        s.molen = s.lid(LevenProp.maak(sl, s.w(MOLEN_X, 1, MOLEN_Z), 0f, MAP + "sl_draaimolen", "textures/vadsrijk/stadsleven/sl_speeltoestel.png", MAP + "sl_draaimolen", "", 1f, true));
        // If any prop failed to spawn, `weg()` discards the group instead of returning a
        // half-built playground.
        if (s.wip == null || s.molen == null || s.schommels[0] == null || s.schommels[1] == null) {
            s.weg();
            return null;
        }
        // Does nothing at night or in rain; `tick` retries later.
        s.kinderenErbij(sl, r, niveau);
        return s;
    }

    /** Zet kinderen (en bij VOL een ouder op de bank) op de toestellen, alleen overdag bij droog weer. */
    void kinderenErbij(ServerLevel sl, RandomSource r, StadsLeven.Niveau niveau) {
        if (kinderen || StadsLeven.nacht(sl) || StadsLeven.regen(sl)) return;
        kinderen = true;
        boolean vol = niveau == StadsLeven.Niveau.VOL;
        wipA = kind(sl, r, w(7.9, 2.0, 2.5));
        wipB = kind(sl, r, w(11.1, 2.0, 2.5));
        schommelKind[0] = kind(sl, r, w(SCHOMMEL_X[0], 2.0, SCHOMMEL_Z));
        // With VOL the group adds up to 7 fixed children, 2 slide children and the parent.
        // Otherwise it adds up to 4 fixed children and 1 slide child. Each `kind` call may return
        // null.
        if (vol) schommelKind[1] = kind(sl, r, w(SCHOMMEL_X[1], 2.0, SCHOMMEL_Z));
        molenA = kind(sl, r, w(4.45, 1.2, MOLEN_Z));
        if (vol) {
            molenB = kind(sl, r, w(2.55, 1.2, MOLEN_Z));
            zand = kind(sl, r, w(ZAND[0][0], ZAND[0][1], ZAND[0][2]));
            ouder = lid(StadsLeven.maakGuh(sl, w(BANK[0][0], BANK[0][1], BANK[0][2]),
                    180f, r, false, stad));
        }
        for (LevenGuh k : new LevenGuh[]{wipA, wipB, schommelKind[0], schommelKind[1], molenA, molenB, zand, ouder}) {
            if (k != null) k.zit(true);
        }
        if (ouder != null) ouder.kijk(180f);
        int glij = vol ? 2 : 1;
        for (int i = 0; i < glij; i++) {
            // Slide children start at route points (i × 3) % 7, which are 0 and 3, so two children
            // are spread apart along the route.
            double[] p = GLIJ[(i * 3) % GLIJ.length];
            LevenGuh k = kind(sl, r, w(p[0], p[1], p[2]));
            if (k != null) { glijers.add(k); glijStand.add(new double[]{(i * 3) % GLIJ.length, 0.0}); }
        }
    }

    @Nullable
    private LevenGuh kind(ServerLevel sl, RandomSource r, Vec3 p) {
        return lid(StadsLeven.maakGuh(sl, p, 0f, r, true, stad));
    }

    /** Haalt alle kinderen en de ouder weg. */
    void kinderenWeg() {
        // Collects every child plus the parent, then drops each one from `leden` and from
        // `StadsLeven`.
        if (!kinderen) return;
        kinderen = false;
        List<LevenGuh> weg = new ArrayList<>(glijers);
        for (LevenGuh k : new LevenGuh[]{wipA, wipB, schommelKind[0], schommelKind[1], molenA, molenB, zand, ouder}) {
            if (k != null) weg.add(k);
        }
        for (LevenGuh k : weg) {
            leden.remove(k);
            StadsLeven.weg(k);
        }
        // Clearing the fields stops `tick` from moving figures that no longer exist.
        ouder = zand = molenB = molenA = wipB = wipA = null;
        schommelKind[0] = schommelKind[1] = null;
        glijers.clear();
        glijStand.clear();
    }

    /** Aantal kinderen in de tuin (zonder de ouder). */
    int kinderenAantal() {
        // The total covers the slide children and the fixed seats, but not `ouder`.
        int n = glijers.size();
        for (LevenGuh k : new LevenGuh[]{wipA, wipB, schommelKind[0], schommelKind[1], molenA, molenB, zand}) {
            if (k != null) n++;
        }
        return n;
    }

    @Override
    boolean heel(ServerLevel sl) {
        // Besides the base check, this requires the seesaw and merry-go-round props to still
        // exist.
        return wip != null && !wip.isRemoved() && molen != null && !molen.isRemoved() && super.heel(sl);
    }

    @Override
    Vec3 midden() {
        return m;
    }

    /** Klik: de ouder kletst, de kinderen spelen. */
    @Override
    @Nullable
    String klikRegel(LevenGuh g) {
        // The parent gets "klets"; every other member gets "speel".
        return g == ouder ? "klets" : "speel";
    }

    @Override
    boolean tick(ServerLevel sl) {
        t++;
        RandomSource r = sl.getRandom();
        // Kinderen komen en gaan alleen als niemand het hoort.
        boolean dag = !StadsLeven.nacht(sl) && !StadsLeven.regen(sl);
        // Removal may happen on any tick at night or in rain, while adding is tried only every 100
        // ticks. Both happen only when `iemandHoort` is false.
        if (!dag && kinderen && !Babbels.iemandHoort(sl, m)) {
            kinderenWeg();
        } else if (dag && !kinderen && t % 100 == 0 && !Babbels.iemandHoort(sl, m)) {
            kinderenErbij(sl, r, StadsLeven.niveauIn(stad));
        }
        boolean speelt = kinderen;
        // Wip - zwaait alleen als er aan beide kanten een kind zit.
        double hoek = speelt && wipA != null && wipB != null ? WIP_MAX * Math.sin(t * 0.075) : 0;
        wip.kantel((float) hoek);
        // The two riders move in opposite directions by `dy`, so one end rises as the other sinks.
        double dy = WIP_L * Math.sin(Math.toRadians(hoek));
        if (wipA != null) { wipA.stap(w(8.05, 2.12 + dy, 2.5)); wipA.kijk(-90f); }
        if (wipB != null) { wipB.stap(w(10.95, 2.12 - dy, 2.5)); wipB.kijk(90f); }
        // Schommels: leeg → zacht wiegen, met kind ±30°.
        for (int i = 0; i < 2; i++) {
            LevenGuh k = schommelKind[i];
            // An empty swing sways ±2° over about 314 ticks. An occupied one sways ±30° over about
            // 64 ticks, with a different phase per swing.
            double th = k == null ? Math.sin(t * 0.02 + i) * 2.0 : SCHOMMEL_MAX * Math.sin(t * 0.098 + fase[i]);
            schommels[i].kantel((float) th);
            if (k != null) {
                double a = Math.toRadians(th);
                // The rider stays on the chain's circle around the pivot. At 30° that is y = 4.45
                // − 2.217 + 0.02 ≈ 2.25 and z = 7.5 + 1.28 = 8.78.
                k.stap(w(SCHOMMEL_X[i], SCHOMMEL_Y - SCHOMMEL_L * Math.cos(a) + 0.02, SCHOMMEL_Z + SCHOMMEL_L * Math.sin(a)));
                k.kijk(0f);
            }
        }
        // Draaimolen draait (snel als er gespeeld wordt) en neemt de kinderen mee.
        molenYaw = Mth.wrapDegrees(molenYaw + (speelt ? 2.6 : 0.2));
        molen.setYRot((float) molenYaw);
        LevenGuh[] op = {molenA, molenB};
        for (int i = 0; i < 2; i++) {
            if (op[i] != null) {
                // Rider i is placed 180° from rider 0. At yaw 0, rider 0 sits at z − 0.95 and
                // rider 1 at z + 0.95.
                double yk = Math.toRadians(molenYaw - i * 180);
                double ox = MOLEN_R * Math.sin(yk), oz = -MOLEN_R * Math.cos(yk);
                op[i].stap(w(MOLEN_X + ox, 1.19, MOLEN_Z + oz));
                // The heading is derived from the same offset, so each rider keeps the same facing
                // relative to the platform as it turns.
                op[i].kijk((float) Math.toDegrees(Math.atan2(ox, -oz)));
            }
        }
        // Zandbak: af en toe zanddeeltjes en een andere kijkrichting.
        if (zand != null && t % 30 == 0) {
            zand.stap(w(ZAND[0][0], ZAND[0][1], ZAND[0][2]));
            if (Babbels.iemandHoort(sl, m)) {
                sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SAND.defaultBlockState()),
                        zand.getX(), zand.getY() + 0.2, zand.getZ(), 4, 0.2, 0.05, 0.2, 0.05);
            }
            if (r.nextInt(6) == 0) {
                zand.kijk(r.nextFloat() * 360f);
            }
        }
        if (ouder != null) ouder.stap(w(BANK[0][0], BANK[0][1], BANK[0][2]));
        // Relies on `glijers` and `glijStand` having equal length and matching order.
        for (int i = 0; i < glijers.size(); i++) glij(sl, glijers.get(i), glijStand.get(i));
        // Elke 80 ticks: soms een giechel en een babbel.
        if (speelt && t % 80 == 0) {
            List<LevenGuh> kids = new ArrayList<>(glijers);
            for (LevenGuh k : new LevenGuh[]{wipA, wipB, schommelKind[0], schommelKind[1], molenA, molenB}) {
                if (k != null) kids.add(k);
            }
            if (!kids.isEmpty() && Babbels.iemandHoort(sl, m) && r.nextInt(3) == 0) {
                LevenGuh k = kids.get(r.nextInt(kids.size()));
                sl.playSound(null, k.getX(), k.getY(), k.getZ(),
                        Beestjes.geluid("creche.babygiechel"), SoundSource.NEUTRAL,
                        0.3f, 1.0f + r.nextFloat() * 0.35f);
            }
            Babbels.praat(sl, this, kids, Babbels.regel("speel", 6, r), 60);
        }
        return true;
    }

    /**
     * Beweegt een glijer langs de GLIJ-punten: st[0] is het huidige punt, st[1] de voortgang
     * naar het volgende (0..1).
     */
    private void glij(ServerLevel sl, LevenGuh k, double[] st) {
        int i = (int) st[0];
        double[] a = GLIJ[i];
        double[] b = GLIJ[(i + 1) % GLIJ.length];
        Vec3 va = w(a[0], a[1], a[2]);
        Vec3 vb = w(b[0], b[1], b[2]);
        boolean glijdt = (i == 5);
        boolean klimt = (i == 2);
        boolean wacht = (i == 6);
        double snelheid = glijdt ? 0.2 : klimt ? 0.07 : 0.1;
        // Dividing by the segment length keeps the speed constant in blocks per tick. For the
        // slide from point 5 to 6, the length is √(3.2² + 2²) ≈ 3.77, so 0.2 / 3.77 ≈ 0.053 per
        // tick, which takes about 19 ticks. The 0.1 floor avoids dividing by zero between equal
        // points.
        st[1] += snelheid / Math.max(0.1, va.distanceTo(vb));
        if (wacht) {
            // Op het rustpunt even de armen omhoog.
            if (st[1] < 0.02) k.houd(Emote.VAHOEG);
            if (st[1] >= 0.35) k.houd(null);
        }
        // On reaching the next point the child moves to it and sits only for segment 5, the slide.
        // It is not moved on this tick; its position is set again on the next one.
        if (st[1] >= 1) {
            st[0] = (i + 1) % GLIJ.length;
            st[1] = 0;
            k.zit(st[0] == 5); // zittend de glijbaan af
            return;
        }
        Vec3 p = va.lerp(vb, st[1]);
        // On the rest segment the child stays at point 6 until the progress reaches 1, then jumps
        // on to point 0.
        if (wacht) p = va; // stil op het rustpunt
        Vec3 oud = k.position();
        k.setPos(p.x, p.y, p.z);
        if (klimt) k.kijk(90f);
        else if (p.distanceToSqr(oud) > 0.0001) k.kijk((float) Math.toDegrees(Math.atan2(-(p.x - oud.x), p.z - oud.z)));

        // Near the bottom of the slide there is a 50% chance of a speech bubble. It only appears
        // if the child isn't already talking and the city has fewer than 3 bubbles.
        if (glijdt && st[1] > 0.95 && Babbels.iemandHoort(sl, p)
                && sl.getRandom().nextInt(2) == 0 && !k.praat()
                && StadsLeven.bubbelsIn(stad) < 3) {
            k.zeg(Babbels.bubbel(Component.translatable("vadsrijk.stadsleven.wiii")), 40);
        }
    }

    @Nullable
    static BlockPos van(String stad) {
        return alle().get(stad);
    }
}
