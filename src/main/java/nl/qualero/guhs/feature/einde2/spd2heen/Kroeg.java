/*
 * Runs a per-player sneaking minigame in the tavern. `start` teleports the player to the route
 * start, spawns NPCs and two creatures tied to that player, and sets a first rest deadline. `tick`
 * is called with the current tick count. It checks for movement while being watched, then the
 * distance to the key, then rest-point progress, and finally steps the phase cycle RUST →
 * WAARSCHUW → KIJKT → RUST once the deadline passes. All game state lives in one concurrent map
 * keyed by player UUID, and `stop`, `gehaald` and `vergeet` remove it and discard the spawned
 * entities.
 */
package nl.qualero.guhs.feature.einde2.spd2heen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.registry.ModEntities;

/** De Ruige Kroeg: sluipen langs de Mikas naar de sleutel.
    Drie fasen die elkaar opvolgen: in RUST sluip je door, bij WAARSCHUW klinkt een tink bij de barman,
    en in KIJKT kijken de Mikas om. Wie dan beweegt, wordt gezien en gaat terug naar het laatst
    gehaalde rustpunt (of het begin van de route). */
public final class Kroeg {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private Kroeg() {
    }

    /**
     * Constants are listed in the order the tick loop cycles through them.
     */
    public enum Fase {RUST, WAARSCHUW, KIJKT}

    // ------------------------------------------------------------------ stemming & afstanden (spelregels!)

    public static final int WAARSCHUW_TICKS = 30;       // ~1,5s waarschuwing voor "ze kijken weer"
    /**
     * Phase lengths are in server ticks; at 20 ticks per second, 50 ticks is the stated 2.5
     * seconds.
     */
    public static final int KIJK_TICKS = 50;           // ~2,5s kijken
    public static final int RUST_MIN = 50;             // ~2,5s rust
    /**
     * This is an inclusive upper bound: `rust` draws `RUST_MIN + nextInt(61)`, giving 50 to 110
     * ticks.
     */
    public static final int RUST_MAX = 110;
    public static final int RUST_START = 80;           // ~4s stilte bij opstap
    /**
     * This fixed rest follows a sighting, so the player gets a calm moment after being sent back.
     */
    public static final int RUST_NA_GEZIEN = 70;      // ~3,5s na gezien worden

    /**
     * The value is compared squared against horizontal displacement, so the real threshold is
     * 0.0225 on dx² + dz².
     */
    public static final double BEWEEG = 0.15;          // verplaatsing die "bewogen" heet
    /**
     * This radius is passed to `D2Plek.dichtbij` around the key position.
     */
    public static final double GEHAALD = 1.7;
    /**
     * This radius is passed to `D2Plek.dichtbij` around each rest-point route entry.
     */
    public static final double RUSTPUNT = 1.4;

    /** Op deze routepunten (0-gebaseerd) zitten de rustpunten. */
    static final int[] RUSTPUNTEN = {2, 3};

    /** Mikas in de kroeg (Plekken-naam → Kind). */
    static final Map<String, GuhNpcEntity.Kind> MIKAS = mikas();
    /**
     * The same music key is restarted at start, after a watch ends and after a sighting.
     */
    static final String MUZIEK = "deuntje.kroeg";

    /**
     * Insertion order fixes the spawn order of the nine entries: barman, bouncer, `stoere_mika_1`
     * to `stoere_mika_6`, then the sleeper. Each key doubles as the place name looked up in
     * `maakEigen`.
     */
    private static Map<String, GuhNpcEntity.Kind> mikas() {
        Map<String, GuhNpcEntity.Kind> m = new LinkedHashMap<>();
        m.put("barman", GuhNpcEntity.Kind.KROEG_BARMAN_MIKA);
        m.put("uitsmijter", GuhNpcEntity.Kind.KROEG_UITSMIJTER_MIKA);
        for (int i = 1; i <= 6; i++) m.put("stoere_mika_" + i, GuhNpcEntity.Kind.STOERE_MIKA);
        m.put("slapende_mika", GuhNpcEntity.Kind.SLAPENDE_MIKA);
        return m;
    }

    /**
     * Holds one player's running game. It is mutated only through the static methods, which look
     * it up by UUID.
     */
    static final class Spel {
        Fase fase = Fase.RUST;
        /**
         * This is the absolute tick at which the current phase ends; the loop compares it with
         * `nu`.
         */
        long tot;
        /**
         * A value of 0 means no rest point has been reached yet. Otherwise it is the 1-based index
         * into `RUSTPUNTEN`, and it only ever increases.
         */
        int rustpunt;
        int gezien;
        /**
         * This is the reference position for the movement check. It is set when watching starts,
         * on teleport, and in `zetFase`.
         */
        Vec3 vanaf = Vec3.ZERO;
        final List<Vec3> route;
        final Vec3 sleutel;
        final List<Entity> eigen = new ArrayList<>();
        /**
         * This is a subset of `eigen` that excludes the sleeping Mika and the two creatures.
         */
        final List<GuhNpcEntity> kijkers = new ArrayList<>();      // door ons gezette, wakkere Mikas

        Spel(List<Vec3> route, Vec3 sleutel) {
            this.route = route;
            this.sleutel = sleutel;
        }
    }

    /**
     * One game per player; `start` stops any existing game before putting a new one.
     */
    private static final Map<UUID, Spel> SPELLEN = new ConcurrentHashMap<>();

    public static boolean actief(ServerPlayer p) {
        return SPELLEN.containsKey(p.getUUID());
    }

    @Nullable
    public static Fase fase(ServerPlayer p) {
        Spel s = SPELLEN.get(p.getUUID());
        return s == null ? null : s.fase;
    }

    /** {gezien, rustpunt}, of {-1, -1} zonder spel. */
    static int[] stand(ServerPlayer p) {
        Spel s = SPELLEN.get(p.getUUID());
        // A fresh array is built on each call.
        return s == null ? new int[]{-1, -1} : new int[]{s.gezien, s.rustpunt};
    }

    // ------------------------------------------------------------------ start / einde

    /** Start de kroegsluip. {@code true} als route en sleutel gevonden zijn. */
    public static boolean start(ServerPlayer p, long nu) {
        // Stopping first means a restart discards the old entities and music, with no message.
        stop(p, false);
        List<Vec3> route = D2Plek.pad(p, "schelpenstad", "kroeg_sluip");
        Vec3 sleutel = D2Plek.staan(p, "schelpenstad", "sleutel");
        // Fails before any state is stored, so a false return leaves no game and no spawned
        // entities.
        if (route.size() < 2 || sleutel == null) return false;

        Spel s = new Spel(route, sleutel);
        SPELLEN.put(p.getUUID(), s);
        // With `rustpunt` still 0, this places the player on route point 0, facing point 1.
        terugNaar(p, s);
        maakEigen(p, s);
        // The opening rest is the fixed 80 ticks rather than a random length.
        rust(p, s, nu, RUST_START);
        titel(p, "kroeg.titel", "kroeg.regel");
        SpAudio.stinger(p, MUZIEK);
        return true;
    }

    /** Ruimt de eigen-entities en het spel op en zet de muziek uit. */
    public static void stop(ServerPlayer p, boolean melding) {
        // Removing first makes a repeated `stop` a harmless no-op.
        Spel s = SPELLEN.remove(p.getUUID());
        if (s == null) return;
        s.eigen.forEach(Entity::discard);
        stopMuziek(p);
        if (melding) {
            p.sendSystemMessage(Component.translatable("gui.guhs.einde2_sp_d2_heen.kroeg.weg")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    // ------------------------------------------------------------------ de loop

    public static void tick(ServerPlayer p, long nu) {
        Spel s = SPELLEN.get(p.getUUID());
        if (s == null) return;
        // Death or failing `SpD2Heen.opStap(p, 4)` ends the game silently, without the walked-away
        // message.
        if (!p.isAlive() || !SpD2Heen.opStap(p, 4)) {
            stop(p, false);
            return;
        }
        // Leaving the tavern area, with margin 1, ends the game and does send the gray message.
        if (!D2Plek.in(p, "schelpenstad", "ruige_kroeg", 1)) {
            stop(p, true);                                           // weggelopen = gestopt
            return;
        }
        Vec3 hier = p.position();

        // ---- bewegen tijdens kijken = gezien (en terug naar het rustpunt)
        if (s.fase == Fase.KIJKT) {
            // Only horizontal movement counts, so vertical motion alone never triggers a sighting.
            // For example, dx 0.1 and dz 0.12 give 0.0244, which exceeds 0.0225, so the player is
            // seen.
            double dx = hier.x - s.vanaf.x;
            double dz = hier.z - s.vanaf.z;
            if (dx * dx + dz * dz > BEWEEG * BEWEEG) {
                // Returning here skips the key, rest-point and phase checks for this tick, since
                // `gezien` has already reset the phase to RUST.
                gezien(p, s, nu);
                return;
            }
            // Head turning is throttled to every fifth tick.
            if (nu % 5L == 0L) {                                     // de kijkers draaien hun hoofd mee
                for (GuhNpcEntity m : s.kijkers) {
                    float y = D2Plek.yaw(m.position(), hier);
                    m.setYHeadRot(y);
                }
            }
        }

        // ---- de sleutel
        if (D2Plek.dichtbij(hier, s.sleutel, GEHAALD)) {
            // `gehaald` calls `stop`, which removes the game, so the loop must return immediately.
            gehaald(p, s);
            return;
        }

        // ---- rustpunten
        for (int i = 0; i < RUSTPUNTEN.length; i++) {
            int punt = RUSTPUNTEN[i];
            // Skips rest points already counted and any that lie past the route's end. Because
            // `rustpunt` jumps to i + 1, reaching the second point directly also marks the first
            // as passed.
            if (s.rustpunt >= i + 1 || punt >= s.route.size()) continue;
            if (D2Plek.dichtbij(hier, s.route.get(punt), RUSTPUNT)) {
                // Each point announces and chimes only once, because the skip test above then
                // holds.
                s.rustpunt = i + 1;
                p.sendSystemMessage(Component.translatable("gui.guhs.einde2_sp_d2_heen.kroeg.rustpunt", s.rustpunt)
                        .withStyle(ChatFormatting.GREEN));
                Schijn.geluid(p, SoundEvents.NOTE_BLOCK_CHIME.value(), p.blockPosition(), 0.6f, 1.6f);
            }
        }

        // ---- de stemming draait door
        if (nu >= s.tot) {
            // At most one phase transition happens per tick.
            switch (s.fase) {
                case RUST -> {
                    s.fase = Fase.WAARSCHUW;                        // de tink
                    s.tot = nu + WAARSCHUW_TICKS;
                    // Het geluid klinkt bij de barman, of bij de speler als die plek ontbreekt.
                    Vec3 bar = D2Plek.staan(p, "schelpenstad", "barman");
                    // Falls back to the player's own block when the barman place is missing.
                    Schijn.geluid(p, SoundEvents.AMETHYST_BLOCK_CHIME, bar != null ? BlockPos.containing(bar) : p.blockPosition(), 1f, 1.8f);
                    p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_sp_d2_heen.kroeg.tink")
                            .withStyle(ChatFormatting.YELLOW));
                }
                case WAARSCHUW -> {
                    s.fase = Fase.KIJKT;
                    s.tot = nu + KIJK_TICKS;
                    // Movement is measured from the player's position at the moment the Mikas
                    // turn.
                    s.vanaf = hier;
                    stopMuziek(p);                                   // opeens doodstil
                    titel(p, "kroeg.kijkt", "kroeg.kijkt_sub");
                    for (GuhNpcEntity m : s.kijkers) {
                        m.speel("kijk_op");
                        // The watchers face the player immediately instead of waiting for the next
                        // fifth tick.
                        m.setYHeadRot(D2Plek.yaw(m.position(), hier));
                    }
                }
                case KIJKT -> {                                     // veilig! rustig door
                    for (GuhNpcEntity m : s.kijkers) {
                        m.speel("");
                        // Resetting head yaw to body yaw undoes the tracking.
                        m.setYHeadRot(m.getYRot());
                    }
                    p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_sp_d2_heen.kroeg.weg_kijk")
                            .withStyle(ChatFormatting.GREEN));
                    SpAudio.stinger(p, MUZIEK);                      // de muziek komt weer op gang
                    // Passing -1 selects a random rest length between 50 and 110 ticks.
                    rust(p, s, nu, -1);
                }
            }
        }

        // ---- balk en sleutel-deeltjes
        if (nu % 10L == 0L) {
            // The distance bar is shown only during RUST, so it does not overwrite the tink and
            // watch overlays.
            if (s.fase != Fase.KIJKT && s.fase != Fase.WAARSCHUW) {
                // Horizontal distance to the key is rounded up, so 3.2 blocks shows as 4.
                int blokken = (int) Math.ceil(Math.sqrt(Math.pow(hier.x - s.sleutel.x, 2) + Math.pow(hier.z - s.sleutel.z, 2)));
                p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_sp_d2_heen.kroeg.balk", blokken, s.rustpunt, s.gezien)
                        .withStyle(ChatFormatting.GOLD));
            }
            // Key particles appear every tenth tick in every phase, 1.2 blocks above the key.
            Schijn.deeltjes(p, ParticleTypes.END_ROD, s.sleutel.add(0, 1.2, 0), 3, 0.05, 0.02);
        }
    }

    /**
     * Sets a phase directly, without sounds, titles or NPC changes. RUST here gets a fixed 110
     * ticks, and `vanaf` is reset so the player is not counted as moved.
     */
    static void zetFase(ServerPlayer p, Fase fase, long nu) {
        Spel s = SPELLEN.get(p.getUUID());
        if (s == null) return;
        s.fase = fase;
        s.tot = nu + (fase == Fase.KIJKT ? KIJK_TICKS : fase == Fase.WAARSCHUW ? WAARSCHUW_TICKS : 110);
        s.vanaf = p.position();
    }

    // ------------------------------------------------------------------ fase-overgangen

    private static void rust(ServerPlayer p, Spel s, long nu, int ticks) {
        RandomSource r = p.getRandom();
        s.fase = Fase.RUST;
        // A positive `ticks` sets a fixed length; otherwise the length is random, from 50 to 110
        // inclusive.
        s.tot = nu + (ticks > 0 ? ticks : RUST_MIN + r.nextInt(RUST_MAX - RUST_MIN + 1));
    }

    /**
     * Being seen ends the watch at once: the count goes up, the player returns to the last rest
     * point, heads reset, and a 70-tick rest begins.
     */
    private static void gezien(ServerPlayer p, Spel s, long nu) {
        s.gezien++;
        titel(p, "kroeg.gezien", "kroeg.gezien_sub");
        SpAudio.stinger(p, "stinger.mislukt");
        terugNaar(p, s);
        for (GuhNpcEntity m : s.kijkers) {
            m.speel("");
            m.setYHeadRot(m.getYRot());
        }
        // This restarts the music that stopped when the watch began.
        SpAudio.stinger(p, MUZIEK);                                  // de muziek gaat meteen weer door
        rust(p, s, nu, RUST_NA_GEZIEN);
    }

    /**
     * `stop` runs first so the entities and music are gone before success is shown and
     * `SpD2Heen.sleutelGepakt` runs.
     */
    private static void gehaald(ServerPlayer p, Spel s) {
        stop(p, false);
        titel(p, "kroeg.gehaald", "kroeg.gehaald_sub");
        Schijn.geluid(p, SoundEvents.PLAYER_LEVELUP, p.blockPosition(), 0.7f, 1.3f);
        SpAudio.stinger(p, "stinger.opgelost");
        SpD2Heen.sleutelGepakt(p);
    }

    /** Zet de speler terug op het laatst gehaalde rustpunt (of het begin van de route). */
    private static void terugNaar(ServerPlayer p, Spel s) {
        // For example, `rustpunt` 2 maps to `RUSTPUNTEN[1]`, which is route point 3.
        int punt = s.rustpunt == 0 ? 0 : RUSTPUNTEN[s.rustpunt - 1];
        // Clamps to the last route point when the route is shorter than a rest-point index.
        punt = Math.min(punt, s.route.size() - 1);
        Vec3 plek = s.route.get(punt);
        // At the last route point the player faces the key instead.
        Vec3 volgende = punt + 1 < s.route.size() ? s.route.get(punt + 1) : s.sleutel;
        float yaw = D2Plek.yaw(plek, volgende);
        // The player is dismounted first so the teleport moves the player and not a vehicle.
        if (p.isPassenger()) p.stopRiding();
        p.teleportTo(p.level(), plek.x, plek.y + 0.05, plek.z, Set.of(), yaw, 10f, true);
        // Clearing velocity and fall distance stops momentum or accumulated falling from carrying
        // over after the teleport.
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        // Aligning `vanaf` with the new spot keeps a later movement check from firing on the
        // teleport itself.
        s.vanaf = plek;
    }

    // ------------------------------------------------------------------ eigen entities

    private static void maakEigen(ServerPlayer p, Spel s) {
        ServerLevel level = p.level();
        for (Map.Entry<String, GuhNpcEntity.Kind> e : MIKAS.entrySet()) {
            Vec3 plek = D2Plek.staan(p, "schelpenstad", e.getKey());
            Plekken.Plek m = Plekken.plek("schelpenstad", e.getKey());
            // A Mika whose place is missing is skipped, and the rest still spawn.
            if (plek == null || m == null) continue;
            GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.TRIGGERED);
            if (npc == null) continue;
            npc.setKind(e.getValue());
            npc.snapTo(plek.x, plek.y, plek.z, m.yaw(), 0f);
            npc.setYHeadRot(m.yaw());
            npc.setYBodyRot(m.yaw());
            // Without AI the NPCs stay where they were placed; only code turns their heads.
            npc.setNoAi(true);
            SpD2Heen.eigen(npc, p);
            level.addFreshEntity(npc);
            // Every spawned NPC is tracked in `eigen` for discard, the sleeper included.
            s.eigen.add(npc);
            if (e.getKey().equals("slapende_mika")) {
                npc.speel("slaap");                                  // de slapende Mika kijkt nooit
            } else {
                s.kijkers.add(npc);
            }
        }
        // Sponsguh en Patguh bij hun deur, anders naast het begin van de route
        Vec3 start = s.route.get(0);
        Vec3 sp = D2Plek.staan(p, "schelpenstad", "d2h_sponsguh_deur");
        Vec3 pa = D2Plek.staan(p, "schelpenstad", "d2h_patguh_deur");
        // Without a door place, the creatures stand 2 and 3 blocks along x from the route start.
        maakWezen(p, s, E2SponsguhFeature.SPONSGUH.get().create(level, EntitySpawnReason.TRIGGERED), sp != null ? sp : start.add(2, 0, 0));
        maakWezen(p, s, E2SponsguhFeature.PATGUH.get().create(level, EntitySpawnReason.TRIGGERED), pa != null ? pa : start.add(3, 0, 0));
    }

    private static void maakWezen(ServerPlayer p, Spel s, @Nullable SponsguhWezen w, Vec3 plek) {
        if (w == null) return;
        // Both creatures face yaw 180 and are set still.
        w.snapTo(plek.x, plek.y, plek.z, 180f, 0f);
        w.setYHeadRot(180f);
        w.zetStil(true);
        SpD2Heen.eigen(w, p);
        p.level().addFreshEntity(w);
        s.eigen.add(w);
    }

    // ------------------------------------------------------------------ titels & muziek

    private static void titel(ServerPlayer p, String key, String sub) {
        // Without a connection no title is sent, and the game continues normally.
        if (p.connection == null) return;
        // Fade in over 4 ticks, stay for 36, fade out over 8. The subtitle is sent before the
        // title.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(4, 36, 8));
        p.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable("gui.guhs.einde2_sp_d2_heen." + sub).withStyle(ChatFormatting.YELLOW)));
        p.connection.send(new ClientboundSetTitleTextPacket(
                Component.translatable("gui.guhs.einde2_sp_d2_heen." + key).withStyle(ChatFormatting.GOLD)));
    }

    private static void stopMuziek(ServerPlayer p) {
        SpAudio.stopDeuntje(p);
    }

    /** Ruimt een spel op zonder meer (reconnect). */
    static void vergeet(UUID u) {
        // Used on reconnect: unlike `stop`, it needs only the UUID, sends no message and does not
        // stop music.
        Spel s = SPELLEN.remove(u);
        if (s != null) s.eigen.forEach(Entity::discard);
    }
}
