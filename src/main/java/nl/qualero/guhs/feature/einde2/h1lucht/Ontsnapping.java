/*
 * Runs a per-player escape fight and supplies the ship's fake blocks. start spawns a Zuka actor
 * and up to four guard actors at named spots, sets the story flags and a respawn point, and stores
 * everything in a state keyed by player UUID. tick is called per player and either retries start
 * once a second or moves the fireballs and guards and counts hits. Four hits send the player back
 * to the respawn point, and reaching the Appa camp ends the fight. waai lets a blow clear balls
 * and stun guards. The ship layout is read once from a structure template, cached, and added as
 * fake blocks around an anchor while the "schip" flag is set.
 */
package nl.qualero.guhs.feature.einde2.h1lucht;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.appa.AppaGuhEntity;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Duwtje;
import nl.qualero.guhs.feature.verhaal.Rustpunten;
import nl.qualero.guhs.feature.verhaal.VerhaalSync;

/**
 * De ontsnapping: Zuka gooit vuurballen naar de speler en de vuurnatie-wachten lopen op de
 * speler af. Na vier treffers gaat de speler terug naar het rustpunt; wie het Appa-kamp haalt,
 * is ontsnapt.
 */
public final class Ontsnapping {

    /**
     * treffer compares with >=, so the counter resets on the fourth hit.
     */
    public static final int TREFFERS = 4;
    /**
     * Key of the respawn point that start registers and treffer returns the player to.
     */
    public static final String RUSTPUNT = "einde2_h1_lucht";

    /** Een vuurbal: vaste snelheid, vliegt rechtdoor. */
    private static final class Bal {
        /**
         * pos advances by vel every tick; vel is fixed at creation with length 0.6.
         */
        Vec3 pos, vel;
        /**
         * Ticks lived; a ball past 90 is removed.
         */
        int leeftijd;

        Bal(Vec3 pos, Vec3 vel) {
            this.pos = pos;
            this.vel = vel;
        }
    }

    /**
     * wachten, thuis, verdoofd and afkoel are parallel by index: guard i walks back to thuis[i],
     * is frozen while verdoofd[i] > 0, and cannot shove again until afkoel[i] is 0.
     */
    private static final class Staat {
        GuhNpcEntity zuka;
        final List<GuhNpcEntity> wachten = new ArrayList<>();
        final List<Vec3> thuis = new ArrayList<>();
        int[] verdoofd;
        int[] afkoel;
        final List<Bal> ballen = new ArrayList<>();
        int treffers;
        /**
         * Game time from which Zuka may throw again.
         */
        long volgende;
    }

    /**
     * Whether an entry exists is what bezig reports and what decides whether tick retries start or
     * runs the fight.
     */
    private static final Map<UUID, Staat> STATEN = new ConcurrentHashMap<>();

    private Ontsnapping() {
    }

    public static boolean bezig(Player p) {
        return STATEN.containsKey(p.getUUID());
    }

    /** De arena opzetten: Zuka, de Mika's bij hun wachtpunten, het rustpunt en Appa naar het kamp. */
    static void start(ServerPlayer p) {
        ServerLevel g = E2H1Lucht.guheinde(p.level().getServer());
        // Only at story step 9; otherwise no state is stored and tick keeps retrying.
        if (g == null || E2H1Lucht.LIJN.stap(p) != 9) return;
        Vec3 zuka = E2H1Lucht.midden(g, "zuka_confrontatie");
        Vec3 rust = E2H1Lucht.midden(g, "rustpunt_5");
        Vec3 kamp = E2H1Lucht.midden(g, "appa_kamp");
        // All three spots are required; if one is missing, nothing is spawned.
        if (zuka == null || rust == null || kamp == null) return;
        // Clears any earlier state and its actors before spawning new ones, so a restart leaves no
        // duplicates.
        stop(p);
        Staat st = new Staat();
        st.zuka = Tempel.acteur(g, p, GuhNpcEntity.Kind.ZUKA_BALLING, zuka, 90f);
        for (int i = 1; i <= 4; i++) {
            Vec3 w = E2H1Lucht.midden(g, "ontsnap_wacht_" + i);
            // Missing guard spots are skipped, so there may be fewer than four guards.
            if (w == null) continue;
            GuhNpcEntity mika = Tempel.acteur(g, p, GuhNpcEntity.Kind.VUURNATIE_MIKA, w, -90f);
            // A guard and its home are added together so their indices stay aligned.
            if (mika != null) {
                st.wachten.add(mika);
                st.thuis.add(w);
            }
        }
        // Sized after the loop so they match the guards actually spawned.
        st.verdoofd = new int[st.wachten.size()];
        st.afkoel = new int[st.wachten.size()];
        // First throw 40 ticks (two seconds) after the start.
        st.volgende = g.getGameTime() + 40;
        STATEN.put(p.getUUID(), st);
        E2H1Lucht.LIJN.vlag(p, "vlucht", true);
        E2H1Lucht.LIJN.vlag(p, "schip", true);
        VerhaalSync.sync(p);
        // Registered here, before any hit can call Rustpunten.terug with this key.
        Rustpunten.zet(p, RUSTPUNT, GuheindeFeature.GUHEINDE, rust, 90f);
        if (Appa.heeft(p)) {
            AppaGuhEntity appa = Appa.roep(p);
            // Appa is moved to the camp only when the player is not riding it.
            if (appa != null && p.getVehicle() != appa) appa.snapTo(kamp.x, kamp.y, kamp.z, 90f, 0f);
        }
        p.sendSystemMessage(Component.translatable("gui.guhs.einde2_h1_lucht.ontsnap.start")
                .withStyle(ChatFormatting.GOLD));
    }

    /** De ballen vliegen, de wachten stappen, de treffers worden geteld. */
    static void tick(ServerPlayer p) {
        Staat st = STATEN.get(p.getUUID());
        if (st == null) {
            // nog geen arena: elke seconde opnieuw proberen te starten
            if (E2H1Lucht.LIJN.stap(p) == 9 && E2H1Lucht.LIJN.vlag(p, "vlucht")
                    && E2H1Lucht.inTempel(p) && !Cutscenes.bezig(p) && p.tickCount % 20 == 0) {
                start(p);
            }
            return;
        }
        // Leaving step 9 or the level ends the fight and removes its actors.
        if (E2H1Lucht.LIJN.stap(p) != 9 || !GuheindeFeature.isGuheinde(p.level())) {
            stop(p);
            return;
        }
        // During a cutscene everything pauses: no throws, balls hang still, guards stand.
        if (Cutscenes.bezig(p)) return;
        ServerLevel g = p.level();
        Vec3 kamp = E2H1Lucht.midden(g, "appa_kamp");
        // Escaped when within 4.5 blocks horizontally and under 3 vertically; for example, 4
        // blocks away and 2 up counts.
        if (kamp != null && horizontaal(p.position(), kamp) < 4.5 && Math.abs(p.getY() - kamp.y) < 3) {
            // bij het Appa-kamp: ontsnapt
            stop(p);
            Tempel.bijAppa(p);
            return;
        }
        long nu = g.getGameTime();
        // Body centre, 0.9 above the feet; both aiming and hits use this point.
        Vec3 midden = p.position().add(0, 0.9, 0);

        // Zuka gooit - mikt vooruit, waar de speler heen loopt
        if (st.zuka != null && !st.zuka.isRemoved() && nu >= st.volgende
                && st.zuka.distanceTo(p) < 42) {
            Vec3 van = st.zuka.position().add(0, 1.3, 0);
            // Leads by ten ticks of horizontal motion; a player moving 0.2 per tick along x is
            // aimed at 2 blocks ahead. Vertical motion is ignored.
            Vec3 doel = midden.add(p.getDeltaMovement().multiply(10, 0, 10));
            // Normalised to 0.6 per tick, so a ball covers about 54 blocks before it expires at
            // age 90. Throws only happen within 42.
            st.ballen.add(new Bal(van, doel.subtract(van).normalize().scale(0.6)));
            // nextInt(22) yields 0 to 21, so the next throw comes 46 to 67 ticks later.
            st.volgende = nu + 46 + p.getRandom().nextInt(22);
            st.zuka.speel("vuur");
            Schijn.geluid(p, SoundEvents.BLAZE_SHOOT, st.zuka.blockPosition(), 0.8f, 1.1f);
        }

        // de ballen - rechtdoor; te oud of in een blok en ze vervliegen
        Iterator<Bal> it = st.ballen.iterator();
        while (it.hasNext()) {
            Bal b = it.next();
            b.pos = b.pos.add(b.vel);
            b.leeftijd++;
            Schijn.deeltjes(p, ParticleTypes.FLAME, b.pos, 4, 0.12, 0.01);
            Schijn.deeltjes(p, ParticleTypes.SMOKE, b.pos, 1, 0.05, 0.0);
            BlockState in = g.getBlockState(BlockPos.containing(b.pos));
            // Only blocks that render as solid stop a ball; other non-air blocks let it pass.
            if (b.leeftijd > 90 || (!in.isAir() && in.isSolidRender())) {
                Schijn.deeltjes(p, ParticleTypes.POOF, b.pos, 6, 0.2, 0.02);
                it.remove();
                continue;
            }
            // A ball within 1.1 of the body centre is removed even when Duwtje.mag refuses; it
            // then neither pushes nor counts.
            if (b.pos.distanceTo(midden) < 1.1) {
                it.remove();
                Schijn.deeltjes(p, ParticleTypes.FLAME, b.pos, 12, 0.3, 0.05);
                // alleen duwen en tellen als een duwtje nu mag
                if (Duwtje.mag(p)) {
                    Duwtje.duw(p, b.vel, 0.9);
                    treffer(p, st);
                    // treffer may have cleared the list, which ends the iteration
                    if (st.ballen.isEmpty()) break;
                }
            }
        }

        // de wachten - dichtbij lopen ze op de speler af, anders terug naar hun plek
        for (int i = 0; i < st.wachten.size(); i++) {
            GuhNpcEntity w = st.wachten.get(i);
            if (w == null || w.isRemoved()) continue;
            // A stunned guard only counts down, showing crit particles every 10 ticks; its shove
            // cooldown is paused meanwhile.
            if (st.verdoofd[i] > 0) {
                st.verdoofd[i]--;
                if (st.verdoofd[i] % 10 == 0) {
                    Schijn.deeltjes(p, ParticleTypes.CRIT, w.position().add(0, w.getBbHeight() + 0.3, 0), 4, 0.25, 0.02);
                }
                continue;
            }
            if (st.afkoel[i] > 0) st.afkoel[i]--;
            double d = horizontaal(w.position(), p.position());
            // Chases when within 7 blocks horizontally and under 2 vertically; otherwise heads
            // home.
            Vec3 naar = d < 7 && Math.abs(w.getY() - p.getY()) < 2 ? p.position() : st.thuis.get(i);
            // naar is the very object from thuis when heading home, so the identity check picks
            // the slower speed 0.06 for that case and 0.1 for the chase.
            stap(g, w, naar, naar == st.thuis.get(i) ? 0.06 : 0.1);
            // Shoves within 1.6 blocks, then waits 30 ticks before it can shove again.
            if (d < 1.6 && st.afkoel[i] == 0 && Duwtje.mag(p)) {
                // Pushes along the line from the guard to the player, away from the guard.
                Duwtje.duw(p, p.position().subtract(w.position()), 1.0);
                w.speel("duw");
                st.afkoel[i] = 30;
                treffer(p, st);
            }
        }
    }

    /** Een kleine horizontale stap, alleen als de plek vrij is en er grond onder ligt. */
    private static void stap(ServerLevel g, GuhNpcEntity w, Vec3 naar, double snelheid) {
        // Horizontal only; stap never changes the guard's height.
        Vec3 d = new Vec3(naar.x - w.getX(), 0, naar.z - w.getZ());
        double len = d.length();
        // Stops within 0.4 so the guard does not jitter on its target.
        if (len < 0.4) return;
        // Moves min(speed, len) along d; with speed 0.1 and len 5, d is scaled by 0.02.
        Vec3 nieuw = w.position().add(d.scale(Math.min(snelheid, len) / len));
        BlockPos voeten = BlockPos.containing(nieuw);
        // No move at all if the feet or head block has a collision shape, or the block below has
        // none.
        if (!g.getBlockState(voeten).getCollisionShape(g, voeten).isEmpty()
                || !g.getBlockState(voeten.above()).getCollisionShape(g, voeten.above()).isEmpty()
                || g.getBlockState(voeten.below()).getCollisionShape(g, voeten.below()).isEmpty()) {
            return;
        }
        // Yaw from atan2(-dx, dz), so moving toward +z gives 0 and toward +x gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        w.snapTo(nieuw.x, w.getY(), nieuw.z, yaw, 0f);
        w.setYHeadRot(yaw);
        w.setYBodyRot(yaw);
    }

    private static double horizontaal(Vec3 a, Vec3 b) {
        return Math.hypot(a.x - b.x, a.z - b.z);
    }

    private static void treffer(ServerPlayer p, Staat st) {
        st.treffers++;
        if (st.treffers >= TREFFERS) {
            // On the fourth hit the fight restarts in place: counter zeroed, balls cleared, guards
            // snapped home facing -90, and the player returned to the respawn point. The state is
            // kept.
            st.treffers = 0;
            st.ballen.clear();
            for (int i = 0; i < st.wachten.size(); i++) {
                Vec3 t = st.thuis.get(i);
                st.wachten.get(i).snapTo(t.x, t.y, t.z, -90f, 0f);
            }
            Rustpunten.terug(p, RUSTPUNT);
            p.sendSystemMessage(Component.translatable("gui.guhs.einde2_h1_lucht.ontsnap.terug")
                    .withStyle(ChatFormatting.YELLOW));
        } else {
            // Below the limit, only the running count is shown.
            p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_h1_lucht.ontsnap.geraakt", st.treffers)
                    .withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Waai: blaast de ballen in de blaasrichting weg en verdooft de wachten in die richting,
     * die daarbij een stuk worden weggeduwd. Geeft terug of er iets geraakt is.
     */
    static boolean waai(ServerPlayer p, Vec3 richting) {
        Staat st = STATEN.get(p.getUUID());
        // Without a fight nothing can be hit, so this returns false.
        if (st == null) return false;
        Vec3 oog = p.getEyePosition();
        boolean iets = false;
        Iterator<Bal> it = st.ballen.iterator();
        while (it.hasNext()) {
            Bal b = it.next();
            Vec3 d = b.pos.subtract(oog);
            // Within 8 blocks of the eye and a cosine above 0.3 with richting; for a unit richting
            // that is roughly within 72 degrees.
            if (d.length() < 8 && d.normalize().dot(richting) > 0.3) {
                Schijn.deeltjes(p, ParticleTypes.CLOUD, b.pos, 10, 0.3, 0.05);
                it.remove();
                iets = true;
            }
        }
        for (int i = 0; i < st.wachten.size(); i++) {
            GuhNpcEntity w = st.wachten.get(i);
            // Measured from the feet with range 7, using the same cone test as the balls.
            Vec3 d = w.position().subtract(p.position());
            if (d.length() < 7 && d.normalize().dot(richting) > 0.3) {
                // 100 ticks, five seconds without moving or shoving.
                st.verdoofd[i] = 100;
                Vec3 weg = new Vec3(richting.x, 0, richting.z).normalize();
                // Ten tries of 0.25 each toward a point one block ahead, at most 2.5 blocks; the
                // first blocked step stops the rest because every later try hits the same
                // obstacle.
                for (int k = 0; k < 10; k++) stap(p.level(), w, w.position().add(weg), 0.25);
                Schijn.deeltjes(p, ParticleTypes.CLOUD, w.position().add(0, 1, 0), 14, 0.4, 0.05);
                iets = true;
            }
        }
        if (iets) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_h1_lucht.ontsnap.geblazen")
                    .withStyle(ChatFormatting.AQUA));
        }
        return iets;
    }

    static void stop(ServerPlayer p) {
        vergeet(p.getUUID());
    }

    /**
     * Removes the state before discarding its actors; does nothing when there is no state.
     */
    static void vergeet(UUID speler) {
        Staat st = STATEN.remove(speler);
        if (st != null) {
            Tijdelijk.weg(st.zuka);
            st.wachten.forEach(Tijdelijk::weg);
        }
    }

    /** De bloksoorten die uit de schip-structuur worden gehaald. */
    private static final List<Block> SCHIPBLOKKEN = List.of(
            Blocks.POLISHED_BLACKSTONE_BRICKS, Blocks.RED_NETHER_BRICKS,
            Blocks.DARK_OAK_PLANKS, Blocks.IRON_BLOCK, Blocks.POLISHED_BLACKSTONE_BRICK_WALL,
            Blocks.RED_STAINED_GLASS, Blocks.POLISHED_BLACKSTONE, Blocks.MAGMA_BLOCK,
            Blocks.STRIPPED_DARK_OAK_LOG, Blocks.RED_WOOL, Blocks.GOLD_BLOCK,
            Blocks.ORANGE_CONCRETE, Blocks.RED_CONCRETE);

    /**
     * Null until the first read builds it.
     */
    private static volatile Map<BlockPos, BlockState> schip;

    /** Het schip uit de structuur-laag, eenmalig ingelezen en daarna bewaard. */
    static Map<BlockPos, BlockState> schip(ServerLevel g) {
        // The field is read once into a local so the check and the return see the same map.
        Map<BlockPos, BlockState> s = schip;
        if (s != null) return s;
        Map<BlockPos, BlockState> nieuw = new HashMap<>();
        // A missing layer or template leaves the map empty, and that empty map is cached as well.
        Plekken.Laag laag = Plekken.blad("zuidelijke_luchttempel").lagen().get("zuka_schip");
        StructureTemplate t = laag == null ? null
                : g.getStructureManager().get(laag.template()).orElse(null);
        if (t != null) {
            StructurePlaceSettings zo = new StructurePlaceSettings();
            for (Block b : SCHIPBLOKKEN) {
                // Default settings, so positions are relative to the template origin with no
                // rotation or mirroring.
                for (StructureTemplate.StructureBlockInfo info : t.filterBlocks(BlockPos.ZERO, zo, b)) {
                    nieuw.put(info.pos().immutable(), info.state());
                }
            }
        }
        // Stored as an immutable copy; callers only read it.
        schip = s = Map.copyOf(nieuw);
        return s;
    }

    /** Voegt de schipblokken rond het anker toe die dicht bij de speler liggen. */
    static void vul(ServerPlayer p, Map<BlockPos, BlockState> gewenst) {
        // Adds entries to the caller's map and never removes any.
        if (!GuheindeFeature.isGuheinde(p.level())) return;
        if (E2H1Lucht.LIJN.stap(p) != 9 || !E2H1Lucht.LIJN.vlag(p, "schip")) {
            return;
        }
        BlockPos anker = E2H1Lucht.plek(p.level(), "zuka_schip_anker");
        // The whole ship is skipped unless the anchor itself is near; after that, each block is
        // filtered again.
        if (anker == null || !Schijn.dichtbij(p, anker)) return;
        for (Map.Entry<BlockPos, BlockState> e : schip(p.level()).entrySet()) {
            // Template-relative positions are shifted to the anchor in the world.
            BlockPos pos = anker.offset(e.getKey());
            if (Schijn.dichtbij(p, pos)) gewenst.put(pos, e.getValue());
        }
    }

    /** Schip zichtbaar maken: de schijnblokken verversen. */
    static void toonSchip(ServerPlayer p) {
        Schijn.ververs(p);
    }

    /** Aantal blokken in het schip. */
    static int schipGrootte(ServerLevel g) {
        // Builds the cache on first use.
        return schip(g).size();
    }

    /** De Zuka van het lopende gevecht, of null als er niet gevochten wordt. */
    @Nullable
    static GuhNpcEntity zuka(ServerPlayer p) {
        Staat st = STATEN.get(p.getUUID());
        return st == null ? null : st.zuka;
    }
}
