/*
 * Draws client-side cosmetic particles: each game tick, trails behind nearby players who walk and
 * auras around those who stand still, plus one-off burst effects when a packet names a spot. Every
 * particle goes through deeltje, which spends a shared per-tick budget; tick resets that budget
 * and plof raises it so a burst is not starved. The display level from KledingCache (own level for
 * the local player, the others level for everyone else) can switch effects off or thin them by a
 * factor of three, and arena state also thins trails and suppresses auras. A per-player standstill
 * timestamp decides when an aura may start.
 */
package nl.qualero.guhs.feature.vadsrijk.kleding.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kleding.KledingPayloads;

/** Spoor-, aura- en plof-effecten client-side. */
public final class Effecten {

    /** Aantal ticks stilstaan voordat een aura verschijnt. */
    public static final int STIL = 60;

    /** Maximum deeltjes per tick — voorkomt dat tientallen gespoorde spelers het beeld overspoelen. */
    public static final int BUDGET = 48;
    /** Straal rond de camera waarbinnen spoor en aura getekend worden. */
    public static final double AFSTAND = 32;

    /** Sinds-wanneer-stil per speler; ontbreekt = nog niet gevolgd (= "net aangekomen"). */
    private static final Map<UUID, long[]> STILSTAAN = new ConcurrentHashMap<>();
    /**
     * Particles still allowed; reset to BUDGET at the start of each tick, lowered by deeltje,
     * raised by plof.
     */
    private static int budget;

    private Effecten() {
    }

    /** De eigen speler volgt de eigen stand, anderen de stand voor anderen. */
    private static KledingCache.Niveau niveau(Player p) {
        // Reference comparison against the local player object picks which stored level applies.
        return p == Minecraft.getInstance().player ? KledingCache.eigen() : KledingCache.anderen();
    }

    /** Loopt elke game-tick: de sporen van wie beweegt en de aura's van wie stilstaat. */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel lvl = mc.level;
        // Nothing is drawn without a level or local player, or while paused; the budget is then
        // left as it was.
        if (lvl == null || mc.player == null || mc.isPaused()) return;
        budget = BUDGET;
        boolean arena = KledingCache.staat().arena();
        Vec3 cam = mc.gameRenderer.getMainCamera().position();
        long nu = lvl.getGameTime();
        for (Player p : lvl.players()) {
            // Compared squared to skip a square root: 32 * 32 = 1024.
            if (p.isInvisible() || p.isSpectator() || p.position().distanceToSqr(cam) > AFSTAND * AFSTAND) continue;
            KledingCache.Niveau n = niveau(p);
            if (n == KledingCache.Niveau.UIT) continue;
            // A divisor of 3 stretches the cadence: trails every 6 ticks instead of 2, auras every
            // 9 instead of 3.
            int deler = (n == KledingCache.Niveau.MINDER || arena) ? 3 : 1;
            String spoor = KledingCache.keuze(p.getUUID(), "spoor");
            String aura = KledingCache.keuze(p.getUUID(), "aura");
            // Op een rijdier: het spoor volgt wat zich echt voortbeweegt.
            Entity voet = p.getVehicle() != null ? p.getVehicle() : p;
            // xo and zo hold the previous tick's position, so this is the horizontal step taken
            // this tick.
            double dx = voet.getX() - voet.xo, dz = voet.getZ() - voet.zo;
            // 0.0036 is 0.06 squared, so slow drift does not count as moving.
            boolean beweegt = dx * dx + dz * dz > 0.0036; // >0.06 blok/tick = echt lopen
            // A player seen for the first time gets now as the start of standing still, so an aura
            // still waits the full STIL ticks.
            long[] stil = STILSTAAN.computeIfAbsent(p.getUUID(), k -> new long[]{nu});
            // Vertical movement of the player alone, such as jumping in place, also restarts the
            // wait even without horizontal motion.
            if (beweegt || Math.abs(p.getY() - p.yo) > 0.01) stil[0] = nu;
            // Adding the entity id staggers players across ticks; with divisor 1 and id 7, (nu +
            // 7) % 2 == 0 only on odd ticks.
            if (!spoor.isEmpty() && beweegt && (voet.onGround() || p.isPassenger())
                    && (nu + p.getId()) % (2L * deler) == 0) {
                spoor(lvl, spoor, voet.getX(), voet.getY() + 0.1, voet.getZ(), lvl.getRandom());
            }
            // Aura pas na drie seconden stilstaan, en niet in de arena.
            if (!aura.isEmpty() && !arena && nu - stil[0] > STIL && (nu + p.getId()) % (3L * deler) == 0) {
                aura(lvl, aura, p, nu);
            }
        }
        // Clearing drops every entry, so all players, including ones still nearby, restart their
        // aura wait.
        if (STILSTAAN.size() > 128) STILSTAAN.clear(); // weggelopen spelers niet eindeloos bijhouden
    }

    /**
     * Returns false once the budget is spent; the callers shown ignore the result.
     */
    private static boolean deeltje(ClientLevel l, ParticleOptions o, double x, double y, double z,
                                   double vx, double vy, double vz) {
        if (budget <= 0) return false;
        budget--;
        l.addParticle(o, x, y, z, vx, vy, vz);
        return true;
    }

    /** Eén deeltje voor de voetstap. */
    private static void spoor(ClientLevel l, String id, double x, double y, double z, RandomSource r) {
        // Scatters the particle up to 0.25 blocks either way on both horizontal axes.
        double ox = (r.nextDouble() - 0.5) * 0.5, oz = (r.nextDouble() - 0.5) * 0.5;
        switch (id) {
            case "spoor:bloemblaadjes" ->
                    deeltje(l, ParticleTypes.CHERRY_LEAVES, x + ox, y + 0.2, z + oz, 0, 0, 0);
            case "spoor:sneeuwvlokjes" ->
                    deeltje(l, ParticleTypes.SNOWFLAKE, x + ox, y + 0.15, z + oz, 0, 0.01, 0);
            case "spoor:sterretjes" ->
                    deeltje(l, ParticleTypes.END_ROD, x + ox, y + 0.15, z + oz, 0, 0.015, 0);
            case "spoor:honingdruppels" ->
                    deeltje(l, ParticleTypes.FALLING_HONEY, x + ox, y + 0.6, z + oz, 0, 0, 0);
            case "spoor:drakenvonkjes" ->
                    deeltje(l, ParticleTypes.SMALL_FLAME, x + ox, y + 0.25, z + oz, 0, 0.015, 0);
            case "spoor:lintjes" ->
                    deeltje(l, r.nextBoolean() ? ParticleTypes.CHERRY_LEAVES : ParticleTypes.WAX_ON,
                            x + ox, y + 0.3, z + oz, 0, 0, 0);
            case "spoor:muzieknootjes" ->
                    deeltje(l, ParticleTypes.NOTE, x + ox, y + 0.3, z + oz, r.nextInt(24) / 24.0, 0, 0);
            // Unrecognised ids draw nothing.
            default -> { /* onbekend: stilzwijgend over */ }
        }
    }

    /** Aura-deeltjes rond de speler. */
    private static void aura(ClientLevel l, String id, Player p, long nu) {
        // The angle advances 0.25 radians per tick and the entity id shifts the phase per player;
        // since auras fire every 3 ticks at most, successive particles jump at least 0.75 radians
        // around the circle.
        double a = nu * 0.25 + p.getId();
        double r = 0.75;
        double x = p.getX() + Math.cos(a) * r;
        double z = p.getZ() + Math.sin(a) * r;
        switch (id) {
            case "aura:rozegloed" -> {
                deeltje(l, new DustParticleOptions(0xFF8CC8, 1.1f), x, p.getY() + 0.15, z, 0, 0.02, 0);
                // Second particle sits diametrically opposite the first on the same 0.75 radius.
                deeltje(l, new DustParticleOptions(0xFFC8E4, 0.8f),
                        p.getX() - Math.cos(a) * r, p.getY() + 0.15, p.getZ() - Math.sin(a) * r, 0, 0.02, 0);
            }
            // Height cycles every 40 ticks from 0.2 up to 0.2 + 39/25 = 1.76 above the feet.
            case "aura:pluisjes" ->
                    deeltje(l, new DustParticleOptions(0xFFFFFF, 0.9f),
                            x, p.getY() + 0.2 + (nu % 40) / 25.0, z, 0, 0.01, 0);
            case "aura:vuurvliegjes" -> {
                RandomSource rs = l.getRandom();
                // Random spot in a 2.4-block square around the player, between 0.4 and 2.0 blocks
                // up.
                deeltje(l, ParticleTypes.FIREFLY,
                        p.getX() + (rs.nextDouble() - 0.5) * 2.4,
                        p.getY() + 0.4 + rs.nextDouble() * 1.6,
                        p.getZ() + (rs.nextDouble() - 0.5) * 2.4, 0, 0, 0);
            }
            default -> { /* onbekend: stilzwijgend over */ }
        }
    }

    /**
     * Colours are 0xRRGGBB values handed straight to DustParticleOptions.
     */
    private static final int[] PASTEL = {0xFF8CC8, 0xFFD24A, 0x8CDCFF, 0xA8F0C8, 0xD0B0FF, 0xFFFFFF, 0xFFB070};
    private static final int[] REGENBOOG = {0xFF4A4A, 0xFF9A3A, 0xFFE04A, 0x5AD25A, 0x4AA8FF, 0x6A5AE0, 0xC05AE0};

    /** Plof-effect op de plek uit het pakket. */
    static void plof(KledingPayloads.Plof pl) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel l = mc.level;
        if (l == null || mc.player == null) return;
        // A burst for the local player follows the own level; any other follows the others level.
        boolean eigen = pl.speler().equals(mc.player.getUUID());
        KledingCache.Niveau n = eigen ? KledingCache.eigen() : KledingCache.anderen();
        // Bursts use a 48-block radius, wider than the 32 for trails and auras.
        if (n == KledingCache.Niveau.UIT
                || mc.gameRenderer.getMainCamera().position()
                .distanceToSqr(pl.x(), pl.y(), pl.z()) > 48 * 48) return;
        int veel = n == KledingCache.Niveau.MINDER ? 3 : 1;
        // With MINDER this guarantees at least 60 / 3 = 20 particles.
        budget = Math.max(budget, 60 / veel); // genoeg budget voor de plof, ook als de tick het al opmaakte
        RandomSource r = l.getRandom();
        double x = pl.x(), y = pl.y(), z = pl.z();
        switch (pl.effect()) {
            case "plof:regenboog" -> { // een boog in zeven kleuren
                // ALLES needs 28 steps times 7 colours = 196; MINDER needs 9 steps times 3 colours
                // (indices 0, 3, 6, since (7 + 3 - 1) / 3 = 3) = 27.
                budget = Math.max(budget, (28 / veel) * ((REGENBOOG.length + veel - 1) / veel));
                for (int i = 0; i < 28 / veel; i++) {
                    // With ALLES, t runs from 0 to exactly 1 over i = 0..27, so ang sweeps a half
                    // circle upward in the x-y plane.
                    double t = i / (28.0 / veel - 1.0), ang = Math.PI * t;
                    for (int b = 0; b < REGENBOOG.length; b += veel) {
                        // Each colour band sits further out, from radius 1.0 for the first colour
                        // to 1.72 for the seventh.
                        double rr = 1.0 + b * 0.12;
                        deeltje(l, new DustParticleOptions(REGENBOOG[b], 1f),
                                x + Math.cos(ang) * rr, y + Math.sin(ang) * rr, z, 0, 0, 0);
                    }
                }
            }
            case "plof:hartjes" -> {
                for (int i = 0; i < 10 / veel; i++)
                    deeltje(l, ParticleTypes.HEART, x + (r.nextDouble() - 0.5),
                            y + r.nextDouble() * 0.6, z + (r.nextDouble() - 0.5), 0, 0.1, 0);
                // Sounds play even when the budget leaves no particles.
                l.playLocalSound(x, y, z, SoundEvents.ALLAY_ITEM_TAKEN, SoundSource.PLAYERS, 0.5f, 1.6f, false);
            }
            case "plof:bloemen" -> { // bloesem die naar beneden dwarrelt
                for (int i = 0; i < 24 / veel; i++)
                    deeltje(l, i % 3 == 0 ? ParticleTypes.SPORE_BLOSSOM_AIR : ParticleTypes.CHERRY_LEAVES,
                            x + (r.nextDouble() - 0.5) * 2.2, y + 0.8 + r.nextDouble(),
                            z + (r.nextDouble() - 0.5) * 2.2, 0, -0.02, 0);
            }
            case "plof:knuffels" -> { // woltjes springen uit elkaar, als ballen katoen
                for (int i = 0; i < 12 / veel; i++) {
                    double a = r.nextDouble() * Math.PI * 2;
                    deeltje(l, new ItemParticleOption(ParticleTypes.ITEM,
                                    i % 2 == 0 ? Items.PINK_WOOL : Items.WHITE_WOOL),
                            x, y, z, Math.cos(a) * 0.18, 0.35 + r.nextDouble() * 0.15, Math.sin(a) * 0.18);
                }
                l.playLocalSound(x, y, z, SoundEvents.WOOL_PLACE, SoundSource.PLAYERS, 1f, 1.4f, false);
            }
            case "plof:giechel" -> { // een vlaag muzieknootjes
                for (int i = 0; i < 8 / veel; i++)
                    deeltje(l, ParticleTypes.NOTE, x + (r.nextDouble() - 0.5),
                            y + 0.3 + r.nextDouble() * 0.6, z + (r.nextDouble() - 0.5), r.nextInt(24) / 24.0, 0, 0);
                l.playLocalSound(x, y, z, SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, SoundSource.PLAYERS, 0.8f, 1.8f, false);
            }
            case "plof:slagroom" -> { // zachte vlaag vlokjes, zich naar alle kanten uit spuitend
                for (int i = 0; i < 30 / veel; i++) {
                    double a = r.nextDouble() * Math.PI * 2;
                    deeltje(l, i % 5 == 0 ? new DustParticleOptions(0xE0303A, 1.3f) : new DustParticleOptions(0xFFF8EC, 1.6f),
                            x, y, z, Math.cos(a) * 0.22, 0.2 + r.nextDouble() * 0.25, Math.sin(a) * 0.22);
                }
                l.playLocalSound(x, y, z, SoundEvents.SLIME_BLOCK_PLACE, SoundSource.PLAYERS, 0.8f, 1.3f, false);
            }
            // The text is raised 0.8 above the spot; its 49 lit pixels fit inside the 60 the
            // budget was raised to.
            case "plof:njeg" -> njeg(l, x, y + 0.8, z, mc, veel);
            // Any effect id not matched above, including unknown ones, gets confetti.
            default -> { // confetti in willekeurige pastelkleuren
                for (int i = 0; i < 26 / veel; i++) {
                    double a = r.nextDouble() * Math.PI * 2;
                    deeltje(l, new DustParticleOptions(PASTEL[r.nextInt(PASTEL.length)], 1.2f), x, y, z,
                            Math.cos(a) * 0.25, 0.15 + r.nextDouble() * 0.25, Math.sin(a) * 0.25);
                }
            }
        }
    }

    /** Schrijft "Njeg!" in deeltjes, dwars op de blik van de camera. */
    private static void njeg(ClientLevel l, double x, double y, double z, Minecraft mc, int veel) {
        // Each glyph has five rows; '1' marks a lit pixel, and every row of a glyph has the same
        // width.
        String[][] glyph = {
                {"1..1", "11.1", "1.11", "1..1", "1..1"}, // N
                {"..11", "...1", "...1", "1..1", ".11."}, // j
                {"1111", "1...", "111.", "1...", "1111"}, // e
                {".111", "1...", "1.11", "1..1", ".111"}, // g
                {"1", "1", "1", ".", "1"},                // !
        };
        // Draaien naar de kijker: de regel loopt dwars op de blik van de speler.
        Vec3 cam = mc.gameRenderer.getMainCamera().position();
        Vec3 naar = new Vec3(x - cam.x, 0, z - cam.z);
        // With the camera almost straight above the spot the horizontal vector is near zero, so a
        // fixed direction replaces it before normalising.
        if (naar.lengthSqr() < 1e-4) naar = new Vec3(0, 0, 1);
        naar = naar.normalize();
        // The horizontal view direction turned a quarter turn, so the line of text runs across the
        // line of sight.
        Vec3 rechts = new Vec3(-naar.z, 0, naar.x);
        double px = 0.16; // pixelmaat
        // Four letters of 4 columns plus a gap each give 20, plus 1 for the exclamation mark.
        int breedte = 21; // 4 letters à 4 + 1 spatie, plus het uitroepteken
        // Starting at -21 * 0.16 / 2 = -1.68 centres the line on the spot.
        double start = -breedte * px / 2;
        int kol = 0;
        for (String[] g : glyph) {
            for (int rij = 0; rij < 5; rij++)
                for (int c = 0; c < g[rij].length(); c++) {
                    // At reduced levels only pixels where row plus column is even are kept, a
                    // checkerboard that roughly halves the count.
                    if (g[rij].charAt(c) != '1' || (veel > 1 && (rij + c) % 2 != 0)) continue;
                    // kol is where this glyph starts, so kol + c is the column across the whole
                    // line.
                    double off = start + (kol + c) * px;
                    deeltje(l, new DustParticleOptions(0xFF3F9F, 0.45f),
                            x + rechts.x * off, y + (4 - rij) * px, z + rechts.z * off, 0, 0, 0);
                }
            // Moves past this glyph's width plus one empty column.
            kol += g[0].length() + 1;
        }
        // Een klokkenspel erbij
        l.playLocalSound(x, y, z, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS, 0.6f, 1.8f, false);
    }
}
