package nl.qualero.guhs.feature.vadsrijk.geluid.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.geluid.WereldBron;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * Wereldgeluiden in Vadsrijk: de client-tick scant blokken rond de speler op geluidsbronnen,
 * speelt af en toe een losse klank bij de dichtstbijzijnde bronnen, houdt een fontein-loop bij
 * en laat voetstappen onder de grond nagalmen.
 */
public final class WereldGeluiden {

    static final int STRAAL = 12;     // horizontaal scanbereik
    static final int HOOGTE = 6;      // verticaal scanbereik
    static final int PER_TICK = 700;  // scan-budget
    static final int MAX_BRONNEN = 4; // maximaal aantal bronnen tegelijk
    static final int MIN_PAUZE = 40;  // ≥2 s tussen twee losse klanken (gespreid, niet samengedrongen)
    static final double BEREIK = 12.0;

    // soort → { basis-volume, volgende-los [ticks], spreiding [ticks] }
    private static final Map<String, float[]> SOORT = Map.of(
            "bijen", new float[]{0.35f, 120, 140},
            "smidse", new float[]{0.32f, 160, 200},
            "windgong", new float[]{0.28f, 240, 300},
            "kampvuur", new float[]{0.30f, 120, 160},
            "kraak", new float[]{0.30f, 220, 260},
            // marktgewoel; de fontein speelt als aparte loop
            "markt", new float[]{0.30f, 90, 120},
            "fontein", new float[]{0.32f, 0, 0});

    private static final RandomSource R = RandomSource.create();
    private static final Map<BlockPos, String> GEVONDEN = new HashMap<>(); // bronnen uit de blokscan
    private static final Map<String, Integer> VOLGENDE = new HashMap<>();

    @Nullable
    private static ClientLevel vorigLevel;
    @Nullable
    private static BlockPos scanMidden;
    private static int scanIndex, klok, volgendeLos, scanKlaarOp;
    @Nullable
    private static Vec3 markt;
    @Nullable
    private static Fontein fontein;

    private static double gelopen; // meters sinds laatste voetstap
    @Nullable
    private static Vec3 vorigePlek;

    // geplande klanken: [tick, BlockState of null, x, y, z, volume(, soort)]
    private static final List<Object[]> ECHO = new ArrayList<>();

    private WereldGeluiden() {
    }

    static void init() {
        // Every call adds another listener and would advance klok once more per tick.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel l = mc.level;
        LocalPlayer p = mc.player;
        // This is checked before the null check, so leaving a world also clears state and stops
        // the fountain.
        if (l != vorigLevel) {
            vorigLevel = l;
            wis();
        }
        // While paused klok stands still, which freezes echoes, waits and the scan.
        if (l == null || p == null || mc.isPaused()) return;
        klok++;
        float vol = GeluidConfig.wereld();
        // volume 0 = alles uit; buiten Vadsrijk klinkt hier niets
        if (!Vadsrijk.in(l) || vol <= 0) {
            // The fountain is faded out rather than stopped, so switching off does not click.
            if (fontein != null) fontein.doel = 0;
            return;
        }

        scan(l, p);
        if (klok % 40 == 0) markt = zoekMarkt(l, p); // markt om de 2 s opnieuw zoeken
        echoTick(l, p, vol);

        List<Object[]> bronnen = bronnen(p);
        Vec3 fonteinPlek = null;
        for (Object[] b : bronnen) {
            // This is the first fontein in the sorted list, so the nearest one.
            if (b[0].equals("fontein")) {
                fonteinPlek = (Vec3) b[1];
                break;
            }
        }
        // de fontein op de dichtstbijzijnde fonteinbron, los van de gespreide losse klanken
        fonteinTick(mc, p, fonteinPlek, vol);

        if (klok < volgendeLos) return; // maximaal één los klankje per pauze
        for (Object[] b : bronnen) {
            String soort = (String) b[0];
            if (soort.equals("fontein")) continue;
            // A kind that has never played defaults to 0, so it may sound at once.
            if (klok < VOLGENDE.getOrDefault(soort, 0)) continue;
            speelLos(l, soort, (Vec3) b[1], vol);
            float[] s = SOORT.get(soort);
            // The next play time is inclusive of the spread. For bijen it falls 120 to 260 ticks
            // later.
            VOLGENDE.put(soort, klok + (int) s[1] + R.nextInt((int) s[2] + 1));
            // The shared pause is 40 to 79 ticks, counted from this play.
            volgendeLos = klok + MIN_PAUZE + R.nextInt(MIN_PAUZE);
            // The list is nearest first, so the nearest kind whose own wait has passed wins. A
            // nearer kind still waiting lets a farther one play.
            return; // hooguit één per pauze — eerste in de lijst is de dichtstbijzijnde
        }
    }

    // ---- scan ----------------------------------------------------------------------------

    private static void scan(ClientLevel l, LocalPlayer p) {
        BlockPos hier = p.blockPosition();
        int b = STRAAL + 13; // ±STRAAL horizontaal, ±HOOGTE in de hoogte
        // Here this is 25 * 25 * 13 = 8125 positions, so at PER_TICK = 700 a full pass takes 12
        // ticks.
        int totaal = b * b * (HOOGTE * 2 + 1);
        if (scanIndex == 0) {
            // geen nieuwe rondgang zolang de vorige recent is en de speler nauwelijks bewoog
            if (scanMidden != null && klok < scanKlaarOp && scanMidden.distManhattan(hier) <= 8) return;
            scanMidden = hier;
            // Entries farther than STRAAL + 6 = 18 blocks from the new centre are dropped. Nearer
            // ones are rechecked by the pass.
            GEVONDEN.entrySet().removeIf(e -> e.getKey().distSqr(hier) > (STRAAL + 6.0) * (STRAAL + 6.0));
        }
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int n = 0; n < PER_TICK && scanIndex < totaal; n++, scanIndex++) {
            int i = scanIndex;
            // The index unpacks as x fastest, then z, then y. With b = 25, index 0 is offset (-12,
            // -6, -12) and the last index, 8124, is (12, 6, 12).
            int dx = i % b - STRAAL, dz = i / b % b - STRAAL, dy = i / (b * b) - HOOGTE;
            // Offsets are taken from scanMidden, not from the player, so a pass stays on one grid
            // even if the player moves mid-pass.
            m.set(scanMidden.getX() + dx, scanMidden.getY() + dy, scanMidden.getZ() + dz);
            // Unloaded positions keep whatever entry they already had in GEVONDEN.
            if (!l.isLoaded(m)) continue;
            String s = WereldBron.soortOp(l, m);
            // The mutable position is reused every iteration, so it must be copied before it is
            // stored as a key. Removing with it is only a lookup.
            if (s != null) GEVONDEN.put(m.immutable(), s);
            else GEVONDEN.remove(m);
        }
        if (scanIndex >= totaal) {
            scanIndex = 0;
            scanKlaarOp = klok + 100;
        }
    }

    // ---- dorpsmarkt: de dichtste groep NPC's ---------------------------------------------

    /**
     * Midden van de dichtstbijzijnde groep van minstens 3 NPC's die binnen 6 blokken van elkaar
     * staan ([StemSpeler.npc]); null als er geen zo'n groep is.
     */
    @Nullable
    private static Vec3 zoekMarkt(ClientLevel l, LocalPlayer p) {
        List<Entity> npcs = l.getEntities(p,
                new AABB(p.blockPosition()).inflate(STRAAL + 4), StemSpeler::npc);
        Vec3 best = null;
        double bestD = 1e9;
        for (Entity e : npcs) {
            int n = 0;
            double sx = 0, sy = 0, sz = 0;
            for (Entity o : npcs) {
                // 36 is 6 blocks squared. Each NPC counts itself, so a group needs two neighbours.
                if (o.distanceToSqr(e) <= 36) {
                    n++;
                    sx += o.getX();
                    sy += o.getY();
                    sz += o.getZ();
                }
            }
            if (n < 3) continue;
            // The centre is raised one block above the average foot height.
            Vec3 c = new Vec3(sx / n, sy / n + 1, sz / n);
            double d = c.distanceToSqr(p.position());
            if (d < bestD) {
                bestD = d;
                best = c;
            }
        }
        return best;
    }

    // ---- geselecteerde bronnen (max MAX_BRONNEN, relevantste = dichtstbij) -----------------

    private static List<Object[]> bronnen(LocalPlayer p) {
        List<Object[]> alle = new ArrayList<>(); // [soort, Vec3 plek, afstand²]
        Vec3 o = p.position();
        GEVONDEN.forEach((pos, s) -> alle.add(new Object[]{s, Vec3.atCenterOf(pos),
                Vec3.atCenterOf(pos).distanceToSqr(o)}));
        for (WereldBron.Punt pt : WereldBron.vastePunten()) {
            Vec3 c = Vec3.atCenterOf(pt.pos());
            alle.add(new Object[]{pt.soort(), c, c.distanceToSqr(o)});
        }
        if (markt != null) alle.add(new Object[]{"markt", markt, markt.distanceToSqr(o)});
        // BEREIK² = 144, so only sources within 12 blocks count.
        alle.removeIf(b -> (double) b[2] > BEREIK * BEREIK);
        alle.sort((a, b) -> Double.compare((double) a[2], (double) b[2]));

        List<Object[]> uit = new ArrayList<>();
        for (Object[] b : alle) {
            // bronnen van dezelfde soort binnen 6 blokken van elkaar tellen als één
            boolean dubbel = false;
            for (Object[] u : uit) {
                // Sorted nearest first, this keeps the nearest source of a cluster of one kind
                // within 6 blocks.
                if (u[0].equals(b[0]) && ((Vec3) u[1]).distanceToSqr((Vec3) b[1]) < 36) {
                    dubbel = true;
                    break;
                }
            }
            if (dubbel) continue;
            uit.add(b);
            if (uit.size() >= MAX_BRONNEN) break;
        }
        return uit;
    }

    // ---- gedeelde haken --------------------------------------------------------------------

    /** Of er nu een losse klank mag klinken, of de wereldgeluiden hier niet spelen. */
    static boolean losVrij() {
        Minecraft mc = Minecraft.getInstance();
        // This is also true when world sounds are off or outside Vadsrijk, so callers then never
        // wait on the pause.
        return klok >= volgendeLos || GeluidConfig.wereld() <= 0f
                || mc.level == null || !Vadsrijk.in(mc.level);
    }

    static void losGebruikt() {
        volgendeLos = klok + MIN_PAUZE + R.nextInt(MIN_PAUZE);
    }

    // ---- afspelen --------------------------------------------------------------------------

    private static void speelLos(ClientLevel l, String soort, Vec3 c, float vol) {
        float v = SOORT.get(soort)[0] * vol;
        Minecraft mc = Minecraft.getInstance();
        if (soort.equals("smidse")) {
            // reeks hamerslagen, 9 ticks uit elkaar; de laatste het hardst
            int n = 2 + R.nextInt(3);
            for (int i = 0; i < n; i++)
                ECHO.add(new Object[]{klok + i * 9, null, c.x, c.y, c.z, v * (i == n - 1 ? 1f : 0.8f), "smidse"});
            return;
        }
        mc.getSoundManager().play(new SimpleSoundInstance(GeluidSpeler.event(WereldBron.id(soort)),
                SoundSource.AMBIENT, v, 0.92f + R.nextFloat() * 0.16f, R, c.x, c.y, c.z));
    }

    private static void fonteinTick(Minecraft mc, LocalPlayer p, @Nullable Vec3 plek, float vol) {
        // A stopped instance cannot be replayed, so it is dropped and a new one is built when a
        // source is near again.
        if (fontein != null && fontein.isStopped()) fontein = null; // gestopt: zo nodig opnieuw opbouwen
        if (plek == null) {
            if (fontein != null) fontein.doel = 0;
            return;
        }
        double d = Math.sqrt(plek.distanceToSqr(p.getEyePosition()));
        // Attenuation is NONE, so the distance falloff happens here. With vol 1 at 6 blocks: 0.32
        // * 0.5^1.5 ≈ 0.113. At 12 blocks or more it is 0.
        float doel = (float) (SOORT.get("fontein")[0] * vol * Math.pow(Math.max(0, 1.0 - d / BEREIK), 1.5));
        if (fontein == null) {
            // No fountain is started for a target below 0.01.
            if (doel < 0.01f) return;
            fontein = new Fontein(plek);
            mc.getSoundManager().play(fontein);
        }
        fontein.naar(plek, doel);
    }

    // ---- echo's ----------------------------------------------------------------------------

    private static void echoTick(ClientLevel l, LocalPlayer p, float vol) {
        Minecraft mc = Minecraft.getInstance();
        // Iterating backwards keeps remove(i) from skipping the next entry.
        for (int i = ECHO.size() - 1; i >= 0; i--) {
            Object[] e = ECHO.get(i);
            if (klok < (int) e[0]) continue;
            ECHO.remove(i);
            // Footstep echoes have only six elements, so the length is checked before reading the
            // kind.
            if ("smidse".equals(e.length > 6 ? e[6] : null)) {
                mc.getSoundManager().play(new SimpleSoundInstance(GeluidSpeler.event(WereldBron.id("smidse")),
                        SoundSource.AMBIENT, (float) e[5], 0.95f + R.nextFloat() * 0.1f, R,
                        (double) e[2], (double) e[3], (double) e[4]));
            } else if (e[1] instanceof BlockState bs) {
                SoundType st = bs.getSoundType();
                mc.getSoundManager().play(new SimpleSoundInstance(st.getStepSound(), SoundSource.AMBIENT,
                        (float) e[5], st.getPitch() * 0.82f, R, (double) e[2], (double) e[3], (double) e[4]));
            }
        }

        // voetstappen-echo: op je echte verplaatsing, alleen als je onder de grond loopt.
        // Een sprong van meer dan 4 blokken in één tick telt niet als lopen.
        Vec3 nu = p.position();
        // 4 * 4 compares squared distance, that is 4 blocks.
        if (vorigePlek == null || nu.distanceToSqr(vorigePlek) > 4 * 4) {
            vorigePlek = nu;  // eerste tik na laden of teleportatie: ijken, geen gestap meten
            return;
        }
        double dx = nu.x - vorigePlek.x, dz = nu.z - vorigePlek.z;
        vorigePlek = nu;
        // Any tick not walking underground resets the distance, so steps do not carry over.
        if (!p.onGround() || p.isShiftKeyDown() || p.isInWater() || !onder(l, p)) {
            gelopen = 0;
            return;
        }
        gelopen += Math.sqrt(dx * dx + dz * dz);
        if (gelopen < 1.7) return; // één echo per ~1,7 m
        gelopen = 0;
        BlockState onder = l.getBlockState(p.getOnPos());
        if (onder.isAir()) return;
        // There are two fading repeats of the block's step sound, 4 and 9 ticks later, at 0.82 of
        // its pitch.
        ECHO.add(new Object[]{klok + 4, onder, p.getX(), p.getY(), p.getZ(), 0.07f * vol});
        ECHO.add(new Object[]{klok + 9, onder, p.getX(), p.getY(), p.getZ(), 0.035f * vol});
    }

    /** Onder de grond = meer dan 6 blokken onder het maaiveld en vrijwel geen hemellicht. */
    private static boolean onder(ClientLevel l, LocalPlayer p) {
        BlockPos b = p.blockPosition().above();
        int maaiveld = l.getHeight(Heightmap.Types.WORLD_SURFACE, b.getX(), b.getZ());
        // Only the block above the feet is measured: more than 6 below the surface heightmap and
        // sky light under 4.
        return b.getY() < maaiveld - 6 && l.getBrightness(LightLayer.SKY, b) < 4;
    }

    // ---- commando-haken --------------------------------------------------------------------

    static void voorbeeld(String soort) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) return;
        Vec3 c = p.getEyePosition().add(p.getLookAngle().scale(4));
        // The preview plays 4 blocks ahead of the eyes, at least at 0.4 volume even with the
        // slider at 0.
        float vol = Math.max(0.4f, GeluidConfig.wereld());
        if (soort.equals("fontein")) {
            Fontein f = new Fontein(c);
            f.naar(c, SOORT.get("fontein")[0] * vol);
            // 120 ticks is 6 s at 20 ticks per second.
            f.leven = 120; // ~6 s
            mc.getSoundManager().play(f);
            return;
        }
        speelLos(mc.level, soort, c, vol);
    }

    static void info() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) return;
        Map<String, Integer> tel = new HashMap<>();
        GEVONDEN.values().forEach(s -> tel.merge(s, 1, Integer::sum));
        StringBuilder sb = new StringBuilder();
        for (Object[] b : bronnen(p)) {
            Vec3 c = (Vec3) b[1];
            sb.append(b[0]).append(" @ ").append((int) c.x).append(",").append((int) c.y).append(",")
                    .append((int) c.z).append(" (").append((int) Math.sqrt((double) b[2])).append(" m)  ");
        }
        p.sendSystemMessage(Component.literal("Wereldgeluiden: gevonden " + tel
                + (markt != null ? " + markt" : "") + "  |  schuif " + Math.round(GeluidConfig.wereld() * 100)
                + "%  |  onder de grond: " + (mc.level != null && onder(mc.level, p)))
                .withStyle(ChatFormatting.AQUA));
        p.sendSystemMessage(Component.literal("Nu hoorbaar (max " + MAX_BRONNEN + "): "
                + (sb.length() == 0 ? "-" : sb)).withStyle(ChatFormatting.AQUA));
    }

    // ---- levenscyclus -----------------------------------------------------------------------

    private static void wis() {
        GEVONDEN.clear();
        VOLGENDE.clear();
        ECHO.clear();
        scanMidden = null;
        scanIndex = 0;
        markt = null;
        if (fontein != null) {
            Minecraft.getInstance().getSoundManager().stop(fontein);
            fontein = null;
        }
    }

    /** De fontein-loop: schuift soepel naar doelvolume en -plek, zodat er niets klikt. */
    private static final class Fontein extends AbstractTickableSoundInstance {
        float doel;
        int leven = -1; // tik-gebonden einde voor de testknop; -1 = leef zolang naar() blijft komen
        private Vec3 naar;
        private int stil;

        Fontein(Vec3 c) {
            super(GeluidSpeler.event(WereldBron.id("fontein")), SoundSource.AMBIENT,
                    SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            this.volume = 0.005f; // zacht binnenrollen, geen klik
            this.attenuation = Attenuation.NONE;
            this.x = c.x;
            this.y = c.y;
            this.z = c.z;
            this.naar = c;
        }

        void naar(Vec3 c, float v) {
            this.naar = c;
            this.doel = v;
            this.stil = 0;
        }

        @Override
        public boolean canStartSilent() {
            return true; // start op bijna-stil volume en zwelt daarna aan
        }

        @Override
        public void tick() {
            // stil only counts when leven < 0, so the preview fountain fades by its countdown, not
            // by missing naar() calls.
            if (leven >= 0 && --leven <= 0) doel = 0;
            else if (leven < 0 && ++stil > 5) doel = 0; // 0,25 s zonder bevestiging = bron/wereld weg
            // Each tick the volume closes 6% of the gap to doel, and the position 10% of the gap
            // to naar. This avoids jumps that would click.
            this.volume = Mth.lerp(0.06f, this.volume, this.doel);
            this.x = Mth.lerp(0.1, this.x, this.naar.x);
            this.y = Mth.lerp(0.1, this.y, this.naar.y);
            this.z = Mth.lerp(0.1, this.z, this.naar.z);
            // The instance stops itself only once it is both targeted silent and faded below
            // 0.004.
            if (this.doel == 0 && this.volume < 0.004f) this.stop();
        }
    }
}
