package nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.client;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.SfeerKlok;

import org.joml.Vector3f;

/**
 * De lampen in en rond de steden: een lichtgolf vanaf het plein die lamp voor lamp aangaat, met
 * een hoorn en vuurwerk, en daarna een baken boven de tempel. Lampen buiten de stad gloeien roze
 * tijdens de sporenstorm.
 * <p>
 * Alles draait op de client: de lampen komen uit de {@link LevelChunk}s die daar al liggen. Per
 * chunk wordt een lijstje lampen met hun vertraging (afstand tot het plein) bewaard; alleen de
 * dichtstbijzijnde worden getekend.
 */
final class Lichten {

    /**
     * Static holder only; all state lives in static fields and is cleared per level by wis().
     */
    private Lichten() {
    }

    /**
     * One lamp: block-centre coordinates, the wave phase at which it lights, whether it belongs to
     * a town, and a random flicker offset between 0 and 6.28 radians.
     */
    private record Licht(float x, float y, float z, int vertraging, boolean stad, float fase) {
    }

    /**
     * Keyed by packed chunk position; only chunks that contained at least one lamp get an entry.
     */
    private static final Map<Long, List<Licht>> PER_CHUNK = new HashMap<>();
    /**
     * Every chunk already looked at, including empty or uninteresting ones, so they are not
     * scanned again until pruned.
     */
    private static final Set<Long> GESCAND = new HashSet<>();
    /**
     * Rebuilt from PER_CHUNK every 20 ticks by verzamel(); teken() and golf() only read this list.
     */
    private static final List<Licht> ZICHTBAAR = new ArrayList<>();
    private static final RandomSource R = RandomSource.create();

    private static final BlockPos PLEIN = WereldPlekken.ALLE.getOrDefault("plein", new BlockPos(0, 64, 59));
    private static final BlockPos TEMPEL = WereldPlekken.ALLE.getOrDefault("hoed_tempel", new BlockPos(0, 174, -42));

    /** Golffase waarop het baken boven de tempel aangaat. */
    static final int BAKEN_VERTRAGING = 400;
    /**
     * -1 means not yet measured; baken() then falls back to 214.
     */
    private static int bakenY = -1;

    /**
     * -1 means no wave tick has been seen yet, which is what golf() uses to detect the first tick
     * of a wave.
     */
    private static long vorigeFase = -1;
    private static ClientLevel vorigLevel;

    static void wis() {
        PER_CHUNK.clear();
        GESCAND.clear();
        ZICHTBAAR.clear();
        bakenY = -1;
        vorigeFase = -1;
    }

    /** Alleen chunks in Zwamzoet of het Sporenwoud, of bij een ander stadsplein. */
    private static boolean interessant(int cx, int cz) {
        // Block at the chunk centre, e.g. cx = 3 gives x = 56.
        int x = (cx << 4) + 8;
        int z = (cz << 4) + 8;
        var zwam = Gebieden.van("zwamzoet");
        var woud = Gebieden.van("sporenwoud");
        return (zwam != null && GebiedMist.gewicht(zwam, x, z) > 0)
                || (woud != null && GebiedMist.gewicht(woud, x, z) > 0)
                || SfeerClient.U_STADPLEIN.plein(x, Double.NaN, z) != null;
    }

    private static boolean lamp(BlockState s) {
        // alles wat fel genoeg licht geeft, behalve vloeistoffen, lichtblokken en vuur
        return s.getLightEmission() >= 10 && s.getFluidState().isEmpty()
                && !s.is(Blocks.LIGHT) && !s.is(Blocks.FIRE);
    }

    // ---- client tick: chunks scannen + vuurwerk op het juiste moment ----

    static void tick(Minecraft mc) {
        ClientLevel l = mc.level;
        if (l == null || mc.player == null) {
            return;
        }
        // The cached lamps belong to the old level; keeping them would draw lamps at positions in
        // the wrong world.
        if (l != vorigLevel) {
            wis();
            vorigLevel = l;
        }
        // scannen: rings vanaf de speler, tot een budget per tick aan toe
        int pcx = mc.player.getBlockX() >> 4;
        int pcz = mc.player.getBlockZ() >> 4;
        // Capped at 12 chunks regardless of render distance.
        int straal = Math.min(12, mc.options.getEffectiveRenderDistance());
        // Only chunks that get newly marked as scanned use up budget, interesting or not; already
        // scanned chunks are free, so the ring loop still runs fully when nothing is new.
        int budget = 6;
        scan:
        for (int r = 0; r <= straal; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keep only the ring at Chebyshev distance r, so nearer chunks are always
                    // handled first.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    int cx = pcx + dx;
                    int cz = pcz + dz;
                    long k = ChunkPos.pack(cx, cz);
                    // A chunk that is not loaded yet is not marked, so it is tried again on a
                    // later tick.
                    if (!GESCAND.contains(k) && l.hasChunk(cx, cz)) {
                        GESCAND.add(k);
                        if (interessant(cx, cz)) {
                            scan(l, l.getChunk(cx, cz));
                        }
                        if (--budget <= 0) {
                            break scan;
                        }
                    }
                }
            }
        }
        // opruimen: alles ruim buiten beeld
        if (l.getGameTime() % 100 == 0) {
            Iterator<Long> it = GESCAND.iterator();
            while (it.hasNext()) {
                long k = it.next();
                if (Math.max(Math.abs(ChunkPos.getX(k) - pcx), Math.abs(ChunkPos.getZ(k) - pcz)) > straal + 2) {
                    it.remove();
                    PER_CHUNK.remove(k);
                }
            }
        }
        if (l.getGameTime() % 20 == 0) {
            verzamel(mc);
        }
        // hoogte van het baken: net boven het hoogste blok bij de tempel
        if (bakenY < 0 && l.hasChunk(TEMPEL.getX() >> 4, TEMPEL.getZ() >> 4)) {
            bakenY = l.getHeight(Heightmap.Types.MOTION_BLOCKING, TEMPEL.getX(), TEMPEL.getZ()) + 2;
        }
        golf(mc, l);
    }

    private static void scan(ClientLevel l, LevelChunk c) {
        LevelChunkSection[] secties = c.getSections();
        List<Licht> lijst = new ArrayList<>();
        // floorDiv keeps negative coordinates in the right cell: x = -1, -2 and -3 all map to cell
        // -1, not 0.
        Set<Long> cellen = new HashSet<>(); // hooguit één lamp per cel van 3x3x3 blokken
        int bx = c.getPos().getMinBlockX();
        int bz = c.getPos().getMinBlockZ();
        for (int i = 0; i < secties.length; i++) {
            LevelChunkSection s = secties[i];
            // maybeHas lets whole sections without any lamp state be skipped without visiting
            // their 4096 blocks.
            if (s == null || s.hasOnlyAir() || !s.maybeHas(Lichten::lamp)) {
                continue;
            }
            int by = SectionPos.sectionToBlockCoord(c.getSectionYFromSectionIndex(i));
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        if (!lamp(s.getBlockState(x, y, z))) {
                            continue;
                        }
                        int wx = bx + x;
                        int wy = by + y;
                        int wz = bz + z;
                        if (!cellen.add(BlockPos.asLong(Math.floorDiv(wx, 3), Math.floorDiv(wy, 3), Math.floorDiv(wz, 3)))) {
                            continue;
                        }
                        // het plein van Zwamzoet, of anders dat van een andere stad
                        boolean stad = Gebieden.van("zwamzoet") != null && Gebieden.van("zwamzoet").bevat(wx, wz);
                        BlockPos plein = PLEIN;
                        if (!stad) {
                            BlockPos ander = SfeerClient.U_STADPLEIN.plein(wx + 0.5, wy, wz + 0.5);
                            if (ander != null) {
                                stad = true;
                                plein = ander;
                            }
                        }
                        double hd = Math.sqrt((double) (wx - plein.getX()) * (wx - plein.getX())
                                + (double) (wz - plein.getZ()) * (wz - plein.getZ()));
                        // vertraging groeit met de horizontale afstand tot het plein en met de hoogte erboven
                        int v = (int) Mth.clamp((hd * 0.9 + Math.max(0, wy - plein.getY()) * 1.5) * 0.85, 0, 370);
                        lijst.add(new Licht(wx + 0.5f, wy + 0.5f, wz + 0.5f, v, stad, R.nextFloat() * 6.28f));
                    }
                }
            }
        }
        // Chunks without lamps get no entry but stay in GESCAND.
        if (!lijst.isEmpty()) {
            PER_CHUNK.put(c.getPos().pack(), lijst);
        }
    }

    /** Eens per seconde: de lampen binnen 200 blokken, de dichtstbijzijnde eerst als het er te veel zijn. */
    private static void verzamel(Minecraft mc) {
        ZICHTBAAR.clear();
        Vec3 p = mc.player.position();
        List<Licht> alle = new ArrayList<>();
        for (List<Licht> l : PER_CHUNK.values()) {
            for (Licht x : l) {
                double dx = x.x() - p.x;
                double dy = x.y() - p.y;
                double dz = x.z() - p.z;
                if (dx * dx + dy * dy + dz * dz < 200 * 200) {
                    alle.add(x);
                }
            }
        }
        // 900 lamps on VOL, 350 otherwise; sorting only happens when over the cap.
        int max = SfeerConfig.niveau() == SfeerConfig.Niveau.VOL ? 900 : 350;
        if (alle.size() > max) {
            alle.sort((a, b) -> Double.compare(afst2(a, p), afst2(b, p)));
            alle = alle.subList(0, max);
        }
        ZICHTBAAR.addAll(alle);
    }

    private static double afst2(Licht a, Vec3 p) {
        double dx = a.x() - p.x;
        double dy = a.y() - p.y;
        double dz = a.z() - p.z;
        return dx * dx + dy * dy + dz * dz;
    }

    private static void golf(Minecraft mc, ClientLevel l) {
        long fase = Momenten.golfFase(l);
        long vorig = vorigeFase;
        vorigeFase = fase;
        // vorigeFase is updated before this return, so after joining mid-wave the next tick
        // continues with sparks but without the opening horn.
        if (fase < 0 || (vorig < 0 && fase > 40) || vorig > fase) {
            return; // geen golf, een golf die al lang bezig was, of de klok sprong terug
        }
        Vec3 p = mc.player.position();
        // alleen wie in de buurt van een plein is hoort en ziet de golf
        double totStad = Math.sqrt(p.distanceToSqr(PLEIN.getX(), p.y, PLEIN.getZ()));
        BlockPos ander = SfeerClient.U_STADPLEIN.plein(p.x, p.y, p.z);
        if (totStad > 320 && ander == null) {
            return;
        }
        // vorig < 0 together with the check above means this is the first tick of a wave, at phase
        // 40 or less, so the horn plays once per wave.
        if (vorig < 0) {
            hoorn(mc, l, ander != null ? ander : PLEIN, 0.75f);
        }
        // het baken gaat aan: hoorn en vuurwerk bij de tempel
        if (ander == null && vorig < BAKEN_VERTRAGING && fase >= BAKEN_VERTRAGING) {
            hoorn(mc, l, TEMPEL, 0.95f);
            if (p.distanceToSqr(TEMPEL.getX(), p.y, TEMPEL.getZ()) < 200 * 200) {
                for (int i = 0; i < 40; i++) {
                    l.addAlwaysVisibleParticle(ParticleTypes.FIREWORK, TEMPEL.getX() + 0.5,
                            baken() + 1, TEMPEL.getZ() + 0.5,
                            R.nextGaussian() * 0.3, 0.2 + R.nextDouble() * 0.4, R.nextGaussian() * 0.3);
                }
            }
        }
        // per lamp die deze tick aangaat een paar vonkjes
        int n = 0;
        // 24 lamps per tick on VOL, 10 on ZACHT (24 * 0.45 = 10.8, truncated), 0 on UIT.
        int max = (int) (24 * SfeerConfig.sterkte());
        for (Licht x : ZICHTBAAR) {
            // The half-open range (vorig, fase] lets each lamp spark exactly once, even when the
            // phase skips values between ticks.
            if (x.stad() && x.vertraging() > vorig && x.vertraging() <= fase
                    && n < max && afst2(x, p) < 90 * 90) {
                n++;
                for (int i = 0; i < 3; i++) {
                    l.addParticle(ParticleTypes.END_ROD, x.x(), x.y() + 0.6, x.z(),
                            R.nextGaussian() * 0.06, 0.05 + R.nextDouble() * 0.06, R.nextGaussian() * 0.06);
                }
            }
        }
    }

    private static void hoorn(Minecraft mc, ClientLevel l, BlockPos bron, float pitch) {
        Vec3 p = mc.player.position();
        // geluid uit de richting van de bron, hooguit 20 blokken weg en 8 omhoog
        Vec3 r = new Vec3(bron.getX() - p.x, 0, bron.getZ() - p.z);
        // Vectors under one block are not normalized; the sound sits at most 20 blocks toward the
        // source.
        r = r.lengthSqr() < 1 ? Vec3.ZERO : r.normalize().scale(Math.min(20, r.length()));
        l.playLocalSound(p.x + r.x, p.y + 8, p.z + r.z, SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(5).value(),
                SoundSource.AMBIENT, 0.9f, pitch, false);
    }

    /** Hoogte van het baken boven de tempel; 214 zolang die nog niet bekend is. */
    static int baken() {
        return bakenY > 0 ? bakenY : 214;
    }

    // ---- tekenen, in de wereldpas (zie Teken.java) ----

    /**
     * Tekent de lichtgolf: elke stadslamp krijgt een gloed die met een flits aangaat zodra de golf
     * haar bereikt, lampen buiten de stad gloeien tijdens de storm, en vanaf
     * {@link #BAKEN_VERTRAGING} staat er een gloed met een zuil van 90 hoog boven de tempel.
     */
    static void teken(BufferBuilder b, Vec3 cam, Vector3f rechts, Vector3f op, float tijd, ClientLevel l) {
        // de fase loopt met het deel van de tick mee, zodat de gloed tussen de tiks door aanzwelt
        long fase = Momenten.golfFase(l);
        float licht = Momenten.golfLicht(l);
        float storm = Momenten.storm(l);
        float pt = tijd - (long) tijd;
        // Without a wave f is -1, below every delay, so no town lamp is drawn.
        float f = fase < 0 ? -1 : fase + pt;
        // 's nachts of tijdens een golf op volle sterkte, overdag gedempt
        boolean nacht = SfeerKlok.nacht(l) > 0.2f || fase >= 0;
        for (Licht x : ZICHTBAAR) {
            float rx = (float) (x.x() - cam.x);
            float ry = (float) (x.y() - cam.y);
            float rz = (float) (x.z() - cam.z);
            if (x.stad()) {
                if (f < x.vertraging() || licht <= 0) {
                    continue;
                }
                float in = f - x.vertraging();
                // Fades in over 8 phase ticks.
                float a = Math.min(1f, in / 8f) * licht;
                // een flits bij het aangaan die snel uitdooft
                float flits = 1f + 1.6f * (float) Math.exp(-in / 6f);
                // Varies between 0.8 and 1.0, desynchronised per lamp by fase.
                float flikker = 0.9f + 0.1f * Mth.sin(tijd * 0.15f + x.fase());
                Teken.halo(b, rx, ry, rz, 1.7f * flits,
                        Teken.kleur(0.42f * a * flikker * (nacht ? 1f : 0.6f), 1f, 0.78f, 0.46f), rechts, op);
            } else if (storm > 0.01f) {
                // lampen buiten de stad pulseren roze tijdens de storm
                float puls = 0.75f + 0.25f * Mth.sin(tijd * 0.2f + x.fase());
                Teken.halo(b, rx, ry, rz, 2.6f * puls,
                        Teken.kleur(0.5f * storm * puls, 1f, 0.5f, 0.85f), rechts, op);
            }
        }
        // het baken boven de tempel
        if (f >= BAKEN_VERTRAGING && licht > 0) {
            float in = f - BAKEN_VERTRAGING;
            float a = Math.min(1f, in / 10f) * licht;
            float bx = TEMPEL.getX() + 0.5f - (float) cam.x;
            float by = baken() - (float) cam.y;
            float bz = TEMPEL.getZ() + 0.5f - (float) cam.z;
            // Starts at 3.5 times size and decays over roughly 10 phase ticks.
            float flits = 1f + 2.5f * (float) Math.exp(-in / 10f);
            Teken.halo(b, bx, by, bz, 7f * flits, Teken.kleur(0.7f * a, 1f, 0.7f, 0.8f), rechts, op);
            straal(b, bx, by, bz, 1.1f, 90f, Teken.kleur(0.45f * a, 1f, 0.72f, 0.82f));
        }
    }

    /** Een verticale lichtzuil, onderaan in de gegeven kleur en naar boven toe doorzichtig. */
    static void straal(BufferBuilder b, float x, float y, float z, float w, float h, int kleur) {
        // Same RGB with alpha 0, so the column fades out toward the top.
        int weg = ARGB.color(0, ARGB.red(kleur), ARGB.green(kleur), ARGB.blue(kleur));
        // een kruis van twee borden
        float[][] as = {{w, 0}, {0, w}};
        for (float[] a : as) {
            Teken.quad(b, new Vector3f(x - a[0], y, z - a[1]), new Vector3f(x + a[0], y, z + a[1]),
                    new Vector3f(x + a[0], y + h, z + a[1]), new Vector3f(x - a[0], y + h, z - a[1]),
                    kleur, kleur, weg, weg);
        }
    }

}
