package nl.qualero.guhs.feature.vadsrijk.zone7.stad.client;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CopperBulbBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.registries.DeferredBlock;

import nl.qualero.guhs.feature.vadsrijk.contra.Bouwwerken;
import nl.qualero.guhs.feature.vadsrijk.contra.ContraBlokEntity;
import nl.qualero.guhs.feature.vadsrijk.contra.ContraSoort;
import nl.qualero.guhs.feature.vadsrijk.contra.VadswattAnkers;
import nl.qualero.guhs.feature.vadsrijk.contra.client.BrugDeel;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.zone7.deco.VwBlok;
import nl.qualero.guhs.feature.vadsrijk.zone7.deco.VwDecoRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone7.stad.StadPayloads;
import nl.qualero.guhs.feature.vadsrijk.zone7.stad.Z7Wijken;
import nl.qualero.guhs.feature.vadsrijk.zone7.wereld.Z7WereldPlekken;
import nl.qualero.guhs.world.GuhTime;

/**
 * Clientkant van de stad in zone 7: ontvangt de standen en gebeurtenissen van
 * de server en zet daarmee lampen, werktuigen, de golf, de brug, de klok en de
 * parade.
 */
public final class StadClient {

    static final String K = "vadsrijk.z7stad.";

    /** Maximaal aantal gecontroleerde blokken per tik. */
    static final int CHECKS = 6000;

    /** Maximaal aantal gezette blokken per tik. */
    static final int SETS = 250;

    /** Maximaal aantal lichtcontroles per tik. */
    static final int LICHT_PER_TIK = 256;

    /** Ticks wachten voordat het licht van een omgezette lamp herberekend wordt. */
    static final int LICHT_WACHT = 20;

    /** Eindstraal van de golf in blokken. */
    static final double GOLF_MAX = 880.0;

    /** Wijkwaarde voor de klok bij de zuidpoort. */
    private static final byte KLOK_W = 9;

    /** Lichtniveau per wijk, uit de laatste staat. */
    private static final int[] LICHT = new int[Z7Wijken.WIJKEN.size()];

    private StadClient() {}

    public static void init(IEventBus modBus) {
        // Payloads are handed to the client thread through `execute`. The static state below is
        // thus only touched on the same thread as `tik`.
        StadPayloads.staatOntvanger =
                s -> Minecraft.getInstance().execute(() -> staat(s));
        StadPayloads.ontwaakOntvanger =
                s -> Minecraft.getInstance().execute(() -> ontwaak(s.ticks()));
        StadPayloads.brugOntvanger =
                s -> Minecraft.getInstance().execute(() -> brug(s.wacht(), s.ticks()));
        StadPayloads.paradeOntvanger =
                s -> Minecraft.getInstance().execute(StadClient::parade);

        NeoForge.EVENT_BUS.addListener((ChunkEvent.Loaded e) -> {
            if (e.getLevel() instanceof ClientLevel cl
                    && e.getChunk() instanceof LevelChunk lc) geladen(cl, lc);
        });
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Unload e) -> {
            if (!(e.getLevel() instanceof ClientLevel)) return;
            // STUKKEN and LIJST must always hold the same stukken. Every removal from one goes
            // with a removal from the other.
            Stuk s = STUKKEN.remove(e.getChunk().getPos().pack());
            if (s != null) LIJST.remove(s);
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tik());
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            wis();
            // `wis` leaves the wijk light and flags alone, because a level change inside one
            // session keeps the last server state. Only logging out clears them too.
            java.util.Arrays.fill(LICHT, 0);
            vlaggen = 0;
        });
    }

    /** De wereldvlaggen uit de laatste staat. */
    private static int vlaggen;

    private static boolean vlag(int v) {
        return (vlaggen & v) != 0;
    }

    private static void staat(StadPayloads.Staat s) {
        for (int w = 0; w < LICHT.length; w++) LICHT[w] = s.wijk(w);
        vlaggen = s.vlaggen();
        // Na een nieuwe staat alle blokken nog minstens twee keer langs.
        rondes = Math.max(rondes, 2);
    }

    // ─── golf en brug ────────────────────────────────────────────────────────

    /** Begintijd (eigen gameTime) en duur van de golf. */
    private static long golfStart = Long.MIN_VALUE;
    private static int golfDuur = 1;

    /** Begintijd (eigen gameTime), wachttijd en duur van de brugbeweging. */
    private static long brugStart = Long.MIN_VALUE;
    private static int brugWacht, brugDuur;

    /** Begintijd van de parade op de klokspits. */
    private static long paradeStart = Long.MIN_VALUE;

    private static void ontwaak(int ticks) {
        ClientLevel l = Minecraft.getInstance().level;
        golfStart = l == null ? 0L : l.getGameTime();
        // The golf lasts at least 20 ticks, which also keeps `golfStraal` from dividing by zero.
        golfDuur = Math.max(20, ticks);
        rondes = Math.max(rondes, 2);
    }

    private static void brug(int wacht, int ticks) {
        ClientLevel l = Minecraft.getInstance().level;
        BlockPos deel = Z7WereldPlekken.plek("anker_ophaalbrug_deel");
        if (l == null || deel == null) return;
        brugStart = l.getGameTime();
        brugWacht = wacht;
        // A minimum of one tick keeps the division in `brugStand` defined.
        brugDuur = Math.max(1, ticks);
        BrugDeel.vang(l, deel);
    }

    private static void parade() {
        ClientLevel l = Minecraft.getInstance().level;
        paradeStart = l == null ? 0L : l.getGameTime();
    }

    /** Stand van de brug (1 = dicht, 0 = open), of -1 als hij niet beweegt. */
    public static float brugStand(float pt) {
        ClientLevel l = Minecraft.getInstance().level;
        if (l == null || brugStart == Long.MIN_VALUE || !BrugDeel.bezig()) return -1f;
        float t = (l.getGameTime() - brugStart) + pt;
        if (t < brugWacht) return 1f;
        // The eased curve 3f² − 2f³ maps f = 0.5 to 0.5 and f = 0.25 to about 0.16, so the stand
        // goes 1 → 0.84 → 0.5 → 0.
        float f = Math.min(1f, (t - brugWacht) / brugDuur);
        return 1f - f * f * (3f - 2f * f);
    }

    /**
     * Tijd sinds het begin van de parade in seconden, of -1 buiten de eerste
     * 30 seconden.
     */
    public static float paradeTijd(float pt) {
        ClientLevel l = Minecraft.getInstance().level;
        if (l == null || paradeStart == Long.MIN_VALUE) return -1f;
        float s = ((l.getGameTime() - paradeStart) + pt) / 20f;
        // The result is in seconds at 20 ticks per second. A start time in the future also gives
        // -1.
        return s < 0f || s > 30f ? -1f : s;
    }

    /** Straal van de golf in blokken, of oneindig zodra hij voorbij is. */
    public static double golfStraal() {
        ClientLevel l = Minecraft.getInstance().level;
        if (l == null || golfStart == Long.MIN_VALUE) return Double.POSITIVE_INFINITY;
        double f = (double) (l.getGameTime() - golfStart) / golfDuur;
        if (f >= 1.0) return Double.POSITIVE_INFINITY;
        // Game time before `golfStart` clamps to radius 0. Halfway through, f = 0.5 gives 440
        // blocks.
        f = Math.max(0.0, f);
        return GOLF_MAX * f * f * (3.0 - 2.0 * f);
    }

    /** Of de golf nog loopt. */
    private static boolean golfLoopt() {
        return golfStraal() != Double.POSITIVE_INFINITY;
    }

    /** Of `p` binnen de golfstraal zit terwijl de golfvlag staat. */
    private static boolean vol(BlockPos p) {
        return vlag(1)
                && Z7Wijken.straal(p) <= golfStraal();
    }

    // ─── machines ────────────────────────────────────────────────────────────

    /** Het anker-id van een blok, of null als het geen anker in het Vadsrijk is. */
    @Nullable
    private static String ankerId(ContraBlokEntity be) {
        if (be.ankerId == null) {
            if (ANKERS == null) {
                Map<Long, String> m = new HashMap<>();
                for (var a : VadswattAnkers.ALLE) m.put(a.pos().asLong(), a.id());
                ANKERS = m;
            }
            String id = ANKERS.get(be.getBlockPos().asLong());
            // An empty string marks an entity already checked and found to be no anchor, while
            // null means not yet checked. The map lookup and the `Vadsrijk.in` test therefore run
            // once per entity, and their result stays fixed for that entity.
            be.ankerId = id != null && Vadsrijk.in(be.getLevel()) ? id : "";
        }
        return be.ankerId.isEmpty() ? null : be.ankerId;
    }

    private static Map<Long, String> ANKERS;

    /**
     * Of een werktuig draait. Elk anker heeft zijn eigen voorwaarde.
     */
    static boolean aan(ContraBlokEntity be) {
        String id = ankerId(be);
        // Blokken zonder anker draaien altijd.
        if (id == null) return true;
        BlockPos p = be.getBlockPos();
        return switch (id) {
            // The poortwachter also runs while the bridge moves, since `brugStand` is only
            // non-negative then.
            case "poortwachter" -> vlag(4) || brugStand(0f) >= 0f;
            case "tramring" -> vlag(8);
            case "bubbelbatterijen" -> vol(p) || ietsAan();
            case "vadsschip" -> true;
            default -> {
                int g = Z7Wijken.groep(id);
                if (g == -1) yield true;
                // Groups above 4 have no LICHT entry here, so they only run once the golf reaches
                // them.
                yield vol(p) || (g <= 4 && LICHT[g] > 0);
            }
        };
    }

    private static boolean ietsAan() {
        for (int l : LICHT) if (l > 0) return true;
        return false;
    }

    /** Of toren `w` van een batterij vol hoort te zijn. */
    private static boolean torenVol(ContraBlokEntity be, int w) {
        // Tower numbers beyond LICHT fill only through the golf.
        return vol(be.getBlockPos()) || (w < LICHT.length && LICHT[w] > 0);
    }

    // ─── animatie ────────────────────────────────────────────────────────────

    public static void machine(ContraBlokEntity be, float t, int[] vulling) {
        boolean aan = aan(be);

        if (!be.bekend) {
            be.bekend = true;
            be.wasAan = aan;
            // Uitgespreid over de tijdas, anders staan alle werktuigen in dezelfde fase.
            be.bevroren = (float) (Math.floorMod(be.getBlockPos().asLong(), 997L) * 0.37);
            // NEGATIVE_INFINITY means the machine was on at first sight. NaN means it was off then
            // and has not been switched on since. The branch below treats both as "no ramp".
            be.aanSinds = aan ? Double.NEGATIVE_INFINITY : Double.NaN;
            for (int i = 0; i < 5; i++) be.vulZicht[i] = torenVol(be, i) ? 4f : 0f;
        }
        // When a machine switches off, `bevroren` takes the current `tZicht` before the off branch
        // below copies `bevroren` back. The animation then freezes where it stood and later
        // resumes from that same point.
        if (aan != be.wasAan) {
            be.wasAan = aan;
            if (aan) be.aanSinds = t;
            else be.bevroren = be.tZicht;
        }

        be.stil = !aan;

        if (!aan) {
            be.tZicht = be.bevroren;
        } else if (be.aanSinds == Double.NEGATIVE_INFINITY || Double.isNaN(be.aanSinds)) {
            // Stond al aan bij het eerste zicht: geen aanloop.
            be.tZicht = t;
        } else {
            float dt = (float) (t - be.aanSinds);
            // The ramp is continuous. At dt = r = 3 both formulas give 1.5, and the speed has
            // reached 1 by then. For example, dt = 1 gives 1/6 and dt = 5 gives 3.5, always added
            // to the frozen phase.
            float r = 3f;
            if (dt < 0f) {
                // Tijd sprong terug: aanloop overslaan.
                be.aanSinds = Double.NEGATIVE_INFINITY;
                be.tZicht = t;
            } else {
                // Eenparig versnellen gedurende r, daarna op volle snelheid.
                be.tZicht = be.bevroren + (dt < r ? dt * dt / (2f * r) : dt - r / 2f);
            }
        }

        if (ankerId(be) != null && be.soort() == ContraSoort.BUBBELBATTERIJEN) {
            // `vulling` gets the fill rounded to whole meter steps, so 2.6 becomes 3.
            for (int i = 0; i < 5; i++) vulling[i] = Math.round(be.vulZicht[i]);
        }
    }

    // ─── de tikkerij ─────────────────────────────────────────────────────────

    /** De schakelbare decoblokken van één chunk, met soort en wijk. */
    private static final class Stuk {
        /**
         * These are parallel arrays, valid for indices 0 to n − 1. They double together when full,
         * from 32 to 64 and onward.
         */
        long[] pos = new long[32];
        short[] soort = new short[32];
        byte[] wijk = new byte[32];
        int n;

        void voeg(long p, short s, byte w) {
            if (n == pos.length) {
                pos = java.util.Arrays.copyOf(pos, n * 2);
                soort = java.util.Arrays.copyOf(soort, n * 2);
                wijk = java.util.Arrays.copyOf(wijk, n * 2);
            }
            pos[n] = p;
            soort[n] = s;
            wijk[n] = w;
            n++;
        }
    }

    private static final Long2ObjectOpenHashMap<Stuk> STUKKEN = new Long2ObjectOpenHashMap<>();
    /** Alle stukken, in de volgorde waarin ze geveegd worden. */
    private static final List<Stuk> LIJST = new ArrayList<>();
    private static int cursorStuk, cursorBlok;
    private static int rondes;

    /** Posities waarvan het licht later herberekend moet worden, met het tijdstip. */
    private static final ArrayDeque<long[]> LICHT_RIJ = new ArrayDeque<>();

    @Nullable private static ClientLevel vorigeLevel;
    private static IdentityHashMap<Block, Short> SOORT;
    private static boolean[] GEWOON;
    private static int[] BRON;

    private static final Predicate<BlockState> IS_DECO =
            s -> s.getBlock() instanceof VwBlok vb && vb.def.aan();

    private static void soorten() {
        if (SOORT != null) return;
        IdentityHashMap<Block, Short> m = new IdentityHashMap<>();
        List<Boolean> gewoon = new ArrayList<>();
        List<Integer> bron = new ArrayList<>();
        for (DeferredBlock<? extends Block> h : VwDecoRegistry.PER_ID.values()) {
            if (!(h.get() instanceof VwBlok vb) || !vb.def.aan()) continue;
            // Each kind's short index is its position in GEWOON and BRON, so all three must be
            // filled in the same order.
            m.put(vb, (short) gewoon.size());
            // Lichtgevend zonder blokentiteit: gaat aan zodra de wijk licht heeft.
            gewoon.add(vb.def.licht() > 0 && !vb.def.be());
            bron.add(bron(vb.def.id()));
        }
        GEWOON = new boolean[gewoon.size()];
        BRON = new int[bron.size()];
        for (int i = 0; i < GEWOON.length; i++) {
            GEWOON[i] = gewoon.get(i);
            BRON[i] = bron.get(i);
        }
        SOORT = m;
    }

    /** Bitmasker van de wijken waarin dit werktuig als bron meedraait. */
    static int bron(String id) {
        // These are bit masks over wijk numbers, tested as `1 << w`. For example, 20 = 0b10100
        // covers wijken 2 and 4, and 8 covers wijk 3 only.
        return switch (id) {
            case "vw_dakwindroos", "vw_schoorsteenkap", "vw_windwijzer", "vw_propellerbloem" -> 1;
            case "vw_zonnebloempaneel", "vw_buizenpost", "vw_postzuil" -> 8;
            case "vw_regenton", "vw_waslijnkatrol" -> 2;
            case "vw_sproeiarm", "vw_sproeibloembak", "vw_teslabol", "vw_ontladingsboog" -> 20;
            case "vw_dakventilator", "vw_regenpijpturbine", "vw_automaatvogeltje" -> 4;
            default -> 0;
        };
    }

    /** Of dit de klok bij de zuidpoort is. */
    private static boolean zuidKlok(BlockPos p, VwBlok vb) {
        BlockPos k = Z7WereldPlekken.plek("zuidpoort_klok");
        // A squared distance under 400 means within 20 blocks.
        return vb.def.id().equals("vw_vadsklok")
                && k != null && k.distSqr(p) < 400;
    }

    /** Of een decoblok aan hoort te staan. */
    private static boolean wilAan(long pos, short soort, byte w) {
        // The south gate clock depends only on flag 16, ignoring the golf and the wijk light.
        if (w == KLOK_W) return vlag(16);
        BlockPos p = BlockPos.of(pos);
        // Buiten elke wijk of al door de golf bereikt: aan.
        if (w == -1 || vol(p)) return true;
        // Only wijken 0 to 4 take their light from LICHT, capped at 1. Any other wijk value
        // reaches this line only as off, unless the golf has already passed.
        int lvl = w <= 4 ? Math.min(1, LICHT[w]) : 0;
        if (lvl <= 0) return false;
        return GEWOON[soort] || (BRON[soort] & (1 << w)) != 0;
    }

    /** Of dit level het Vadsrijk is. */
    private static boolean actief(@Nullable ClientLevel l) {
        return l != null && Vadsrijk.in(l);
    }

    /** Zoekt de schakelbare decoblokken in een net geladen chunk en zet ze goed. */
    private static void geladen(ClientLevel cl, LevelChunk lc) {
        // Ander level: eerst de oude stand vergeten, zodat deze chunk bewaard blijft.
        if (cl != vorigeLevel) { wis(); vorigeLevel = cl; }
        if (!actief(cl)) return;
        ChunkPos cp = lc.getPos();
        int x0 = cp.getMinBlockX(), z0 = cp.getMinBlockZ();
        // Chunks whose 16-block span lies wholly outside this X/Z box are skipped before any
        // section is read.
        if (x0 + 15 < 3520 || x0 > 4479
                || z0 + 15 < -2496 || z0 > -1601) return;

        soorten();
        Stuk st = new Stuk();
        long nu = cl.getGameTime();
        LevelChunkSection[] secties = lc.getSections();
        for (int si = 0; si < secties.length; si++) {
            LevelChunkSection sec = secties[si];
            int sy = cl.getSectionYFromSectionIndex(si);
            if (sec == null || sec.hasOnlyAir()) continue;
            // Only sections 2 to 16 are scanned, which is block Y 32 to 271.
            if (sy < 2 || sy > 16) continue;
            // Secties zonder schakelbare deco overslaan.
            if (!sec.maybeHas(IS_DECO)) continue;
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        BlockState s = sec.getBlockState(x, y, z);
                        if (!(s.getBlock() instanceof VwBlok vb) || !vb.def.aan()) continue;
                        Short soort = SOORT.get(vb);
                        if (soort == null) continue;
                        BlockPos p = new BlockPos(x0 + x, sy * 16 + y, z0 + z);
                        byte w = zuidKlok(p, vb) ? KLOK_W
                                : (byte) Z7Wijken.wijk(p.getX() + 0.5, p.getZ() + 0.5);
                        long lp = p.asLong();
                        st.voeg(lp, soort, w);
                        boolean wil = wilAan(lp, soort, w);
                        if (s.getValue(VwBlok.AAN) != wil) {
                            BlockState n = s.setValue(VwBlok.AAN, wil);
                            // The chunk has only just loaded, so the state goes straight into the
                            // section without block updates. Any light change is rechecked
                            // LICHT_WACHT ticks later through LICHT_RIJ.
                            sec.setBlockState(x, y, z, n, false);
                            // De blokentiteit krijgt de nieuwe staat direct mee.
                            BlockEntity be = lc.getBlockEntities().get(p);
                            if (be != null) be.setBlockState(n);
                            if (s.getLightEmission() != n.getLightEmission())
                                LICHT_RIJ.add(new long[]{lp, nu + LICHT_WACHT});
                        }
                    }
        }
        long sleutel = cp.pack();
        // A chunk that loads again replaces its earlier stuk, so it is never swept twice. Chunks
        // without switchable deco are not stored.
        Stuk oud = STUKKEN.remove(sleutel);
        if (oud != null) LIJST.remove(oud);
        if (st.n > 0) {
            STUKKEN.put(sleutel, st);
            LIJST.add(st);
        }
    }

    private static void wis() {
        STUKKEN.clear();
        LIJST.clear();
        LICHT_RIJ.clear();
        cursorBlok = 0;
        cursorStuk = 0;
        BrugDeel.herstel(vorigeLevel);
        brugStart = Long.MIN_VALUE;
        golfStart = Long.MIN_VALUE;
        paradeStart = Long.MIN_VALUE;
        bubbels.clear();
    }

    /**
     * Loopt een deel van de bekende blokken langs en zet ze goed, begrensd per
     * tik. Stopt na het opgegeven aantal rondes, tenzij de golf nog loopt.
     */
    private static void veeg(ClientLevel cl) {
        if (LIJST.isEmpty()) { rondes = 0; return; }
        int checks = 0, sets = 0;
        // Each tick is capped at CHECKS inspected blocks and SETS changed blocks. A pass over all
        // stukken can therefore span many ticks, and the cursors carry over between ticks.
        while (checks < CHECKS && sets < SETS) {
            if (cursorStuk >= LIJST.size()) {
                cursorStuk = 0; cursorBlok = 0;
                // One round is used up each time the cursor wraps. While the golf runs, the sweep
                // keeps cycling even at zero rounds.
                if (--rondes <= 0 && !golfLoopt()) { rondes = 0; return; }
            }
            Stuk st = LIJST.get(cursorStuk);
            if (cursorBlok >= st.n) { cursorStuk++; cursorBlok = 0; continue; }
            int i = cursorBlok++;
            checks++;
            BlockPos p = BlockPos.of(st.pos[i]);
            BlockState s = cl.getBlockState(p);
            // The block may have been replaced since the chunk was scanned. Such positions are
            // counted as checked but left alone.
            if (!(s.getBlock() instanceof VwBlok) || !s.hasProperty(VwBlok.AAN)) continue;
            boolean wil = wilAan(st.pos[i], st.soort[i], st.wijk[i]);
            if (s.getValue(VwBlok.AAN) == wil) continue;
            cl.setBlock(p, s.setValue(VwBlok.AAN, wil), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            sets++;
        }
    }

    // ─── batterijen en tik ───────────────────────────────────────────────────

    private static final List<ContraBlokEntity> bubbels = new ArrayList<>();
    private static int tikken;
    private static int vorigUur = -1;
    private static int slagen, slagWacht;
    private static long laatsteGroet = Long.MIN_VALUE;
    private static void tik() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel cl = mc.level;
        // Ander level: alle bijgehouden stand vergeten.
        if (cl != vorigeLevel) { wis(); vorigeLevel = cl; }
        // This check comes after the level switch above, so moving to a level outside the Vadsrijk
        // still clears everything first.
        if (cl == null || mc.player == null || !actief(cl)) return;

        tikken++;
        // Elke tien seconden de hele lijst nog eens rond.
        if (tikken % 200 == 0) rondes = Math.max(rondes, 1);
        // Golf net voorbij: nog twee rondes om alles goed te zetten.
        if (golfStart != Long.MIN_VALUE && !golfLoopt()) {
            golfStart = Long.MIN_VALUE; rondes = Math.max(rondes, 2);
        }
        if (rondes > 0 || golfLoopt()) {
            // Raising the count to one keeps at least one pass going once the golf ends partway
            // through a pass.
            if (rondes <= 0) rondes = 1;
            veeg(cl);
        }
        // Uitgestelde lichtcontroles afhandelen.
        long nu = cl.getGameTime();
        // Every entry is queued with the current game time plus LICHT_WACHT, so due times never
        // decrease. That lets the loop stop at the first head that is not yet due. At most
        // LICHT_PER_TIK entries are handled per tick.
        for (int i = 0; i < LICHT_PER_TIK && !LICHT_RIJ.isEmpty()
                && LICHT_RIJ.peek()[1] <= nu; i++) {
            BlockPos p = BlockPos.of(LICHT_RIJ.poll()[0]);
            if (cl.isLoaded(p)) cl.getChunkSource().getLightEngine().checkBlock(p);
        }
        // Brugbeweging ruim voorbij: brugdeel herstellen.
        if (brugStart != Long.MIN_VALUE
                && nu > brugStart + brugWacht + brugDuur + 30) {
            BrugDeel.herstel(cl);
            brugStart = Long.MIN_VALUE;
        }
        batterijen(cl);

        Vec3 oog = mc.player.position();
        golfEffecten(cl, oog);
        klok(cl, oog);
        groet(mc, oog);
    }

    private static void batterijen(ClientLevel cl) {
        // The battery list is rebuilt every 40 ticks. In between, the same entities are stepped
        // each tick.
        if (tikken % 40 == 0) {
            bubbels.clear();
            // The shared client set is read under its own lock.
            synchronized (ContraBlokEntity.CLIENT) {
                for (ContraBlokEntity be : ContraBlokEntity.CLIENT) {
                    if (be.isRemoved() || be.getLevel() != cl ||
                            be.soort() != ContraSoort.BUBBELBATTERIJEN
                            || ankerId(be) == null) continue;
                    bubbels.add(be);
                }
            }
        }
        for (ContraBlokEntity be : bubbels) {
            // Nog niet door machine() gezien: vulling nog onbekend.
            if (!be.bekend) continue;
            for (int t = 0; t < 5; t++) {
                float doel = torenVol(be, t) ? 4f : 0f;
                // Fill rises by 0.05 per tick and falls by 0.1. Going from 0 to 4 takes 80 ticks,
                // and from 4 to 0 takes 40 ticks.
                float v = be.vulZicht[t];
                be.vulZicht[t] = v < doel
                        ? Math.min(doel, v + 0.05f) : Math.max(doel, v - 0.1f);

                if (tikken % 10 != 0) continue;
                for (int k = 0; k < 4; k++) {
                    BlockPos p = Bouwwerken.meterLamp(be.getBlockPos(), be.facing(), t, k);
                    BlockState s = cl.getBlockState(p);
                    // Meter lamp k is lit above k + 0.5. A fill of 2.6 lights lamps 0, 1 and 2.
                    // Lamps are only updated every 10th tick.
                    boolean wil = be.vulZicht[t] > k + 0.5f;
                    if (s.getBlock() instanceof CopperBulbBlock
                            && s.getValue(CopperBulbBlock.LIT) != wil)
                        cl.setBlock(p, Bouwwerken.lamp(wil), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }
    }

    private static void golfEffecten(ClientLevel cl, Vec3 oog) {
        if (!golfLoopt()) return;

        // Deeltjes bij het rad van de centrale, alleen in de buurt.
        BlockPos rad = Z7WereldPlekken.plek("centrale_guhrad");
        if (rad != null && rad.distToCenterSqr(oog) < 256.0 * 256.0) {
            var roze = new DustParticleOptions(0xFF8CD2, 3f);
            for (int i = 0; i < 6; i++) {
                double x = rad.getX() + (cl.getRandom().nextDouble() - 0.5) * 50.0;
                double z = rad.getZ() - 30 + (cl.getRandom().nextDouble() - 0.5) * 40.0;
                cl.addParticle(i % 2 == 0 ? roze : ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        x, rad.getY() + 20 + cl.getRandom().nextDouble() * 20.0, z, 0, 0.08, 0);
            }
        }
        // Geluid wanneer het golffront langs de speler trekt.
        double r = golfStraal();
        double d = Math.hypot(oog.x - 3840.0, oog.z - -1920.0);
        // The sound plays when the golf front is within 12 blocks of the player's distance from
        // that point, and only on every third tick.
        if (Math.abs(r - d) < 12 && tikken % 3 == 0)
            cl.playLocalSound(oog.x, oog.y, oog.z,
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.AMBIENT, 0.8f, 1.4f, false);
    }

    private static void klok(ClientLevel cl, Vec3 oog) {
        long tod = GuhTime.timeOfDay(cl);
        // Time of day 0 gives hour 6 and 18000 gives hour 0.
        int uur = (int) ((tod / 1000 + 6) % 24);
        // `vorigUur` starts at -1, so entering the level never strikes at once.
        if (vorigUur >= 0 && uur != vorigUur) {
            BlockPos k = Z7WereldPlekken.plek("zuidpoort_klok");
            if (vlag(16) && k != null && k.distToCenterSqr(oog) < 220.0 * 220.0) {
                // Hours 0 and 12 strike twelve times, and hour 13 strikes once.
                slagen = uur % 12 == 0 ? 12 : uur % 12;
                // Zero makes the first stroke sound on the next check, with each later stroke 28
                // ticks after the previous one.
                slagWacht = 0;
            }
            // Op het hele uur begint de parade op de klokspits.
            BlockPos sp = Z7WereldPlekken.plek("klokspits");
            if (vlag(1) && sp != null && sp.distToCenterSqr(oog) < 200.0 * 200.0)
                paradeStart = cl.getGameTime();
        }
        vorigUur = uur;
        // Eén klokslag per 28 ticks.
        if (slagen > 0 && --slagWacht <= 0) {
            BlockPos k = Z7WereldPlekken.plek("zuidpoort_klok");
            if (k != null) {
                cl.playLocalSound(k.getX() + 0.5, k.getY() + 0.5, k.getZ() + 0.5,
                        SoundEvents.BELL_BLOCK, SoundSource.AMBIENT, 4f, 0.62f, false);
            }
            slagen--;
            slagWacht = 28;
        }
    }

    /**
     * De poortwachter groet de speler die dichtbij komt.
     */
    private static void groet(Minecraft mc, Vec3 oog) {
        if (!vlag(4) || mc.player == null || brugStand(0f) >= 0) return;
        BlockPos pw = Z7WereldPlekken.plek("anker_poortwachter");
        if (pw == null || pw.distToCenterSqr(oog) > 26.0 * 26.0) return;
        // Hooguit eens per vijfde van een dag.
        long nu = mc.level.getGameTime();
        // 24000 / 5 gives 4800 ticks between greetings.
        if (laatsteGroet != Long.MIN_VALUE && nu - laatsteGroet < 24000 / 5) return;
        laatsteGroet = nu;
        // This picks one of three greeting keys ending in 0, 1 or 2.
        int n = Math.floorMod(nu / 7, 3);
        mc.player.sendSystemMessage(Component.translatable(K + "poortwachter.groet." + n,
                        mc.player.getName())
                .withStyle(ChatFormatting.GOLD));
        mc.level.playLocalSound(pw.getX() + 0.5, pw.getY() + 16, pw.getZ() + 0.5,
                SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.AMBIENT, 2f, 0.7f, false);
        mc.level.playLocalSound(pw.getX() + 0.5, pw.getY() + 16, pw.getZ() + 0.5,
                SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.AMBIENT, 2f, 0.94f, false);
    }

    /** Het masker van een werktuig: of het in de gegeven wijk meedraait. */
    public static boolean halfAan(String id, boolean geeftLicht, boolean beweegt, int wijk) {
        return (geeftLicht && !beweegt)
                || (bron(id) & (1 << wijk)) != 0;
    }
}
