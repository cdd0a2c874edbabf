package nl.qualero.guhs.feature.droomwezens;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.droomsfeer.DroomGeluid;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModSounds;

/**
 * De droomwezens: welke soorten er zijn, wat ze zeggen en hoe ze reageren.
 *
 * <p>Ze hebben allemaal dezelfde {@link nl.qualero.guhs.feature.NpcRole}. Een andere feature kan
 * met {@link #zet} een eigen verhaal voor een soort zetten; zonder dat, of als dat verhaal niets
 * zegt, krijg je de standaard-reactie en een grap.
 */
public final class DroomNpc {

    /** De soorten droomwezens. */
    public static final List<GuhNpcEntity.Kind> KINDS = List.of(
            GuhNpcEntity.Kind.SNOES,
            GuhNpcEntity.Kind.SNOES_BLIJ,
            GuhNpcEntity.Kind.ZANDGUH,
            GuhNpcEntity.Kind.WEKKERGUH,
            GuhNpcEntity.Kind.ROMMELGUH,
            GuhNpcEntity.Kind.DROOM_OMAGUH,
            GuhNpcEntity.Kind.KUSSENGEVECHT_GUH);

    /** Het aantal standaard-grappen per soort; ze komen om de beurt. */
    public static final Map<GuhNpcEntity.Kind, Integer> GRAPPEN = Map.of(
            GuhNpcEntity.Kind.SNOES, 4,
            GuhNpcEntity.Kind.SNOES_BLIJ, 4,
            GuhNpcEntity.Kind.ZANDGUH, 3,
            GuhNpcEntity.Kind.WEKKERGUH, 4,
            GuhNpcEntity.Kind.ROMMELGUH, 4,
            GuhNpcEntity.Kind.DROOM_OMAGUH, 4,
            GuhNpcEntity.Kind.KUSSENGEVECHT_GUH, 4);

    /** Sleutel in de roleData van de NPC: hoeveel grappen het wezen al vertelde. */
    static final String VOLGENDE = "guhs_droom_grap";

    /** Eigen verhalen per soort, gezet door andere features. */
    private static final Map<GuhNpcEntity.Kind, Praat> VERHAAL = new ConcurrentHashMap<>();

    private DroomNpc() {}

    /** Zet het eigen verhaal van een soort. */
    public static void zet(GuhNpcEntity.Kind kind, Praat praat) {
        VERHAAL.put(kind, praat);
    }

    /** Haalt alle eigen verhalen weg en geeft ze terug. */
    static Map<GuhNpcEntity.Kind, Praat> haalWeg() {
        // Copies the map before clearing, so the returned map keeps the stories.
        Map<GuhNpcEntity.Kind, Praat> oud = new HashMap<>(VERHAAL);
        VERHAAL.clear();
        return oud;
    }

    /** Zet eerder weggehaalde verhalen terug. */
    static void zetTerug(Map<GuhNpcEntity.Kind, Praat> oud) {
        // Clears first, so stories set after haalWeg are dropped and only the saved ones remain.
        VERHAAL.clear();
        VERHAAL.putAll(oud);
    }

    /** Zoekt de droomsoort met dit id; {@code null} als die er niet is. */
    public static GuhNpcEntity.Kind van(String naam) {
        for (GuhNpcEntity.Kind k : KINDS) {
            if (k.id().equals(naam)) return k;
        }
        return null;
    }

    /**
     * Een eigen verhaal van een wezen. {@code true} als het gepraat heeft: dan vallen de
     * standaard-reactie en de grap weg.
     */
    @FunctionalInterface
    public interface Praat {
        boolean praat(ServerPlayer speler, GuhNpcEntity npc);
    }

    /** De rol van alle droomwezens: praten, en voor de kussengevecht-Guh kussens gooien. */
    static final class DroomNpcRol implements NpcRole {

        static final DroomNpcRol INSTANCE = new DroomNpcRol();

        @Override
        public void talk(GuhNpcEntity npc, ServerPlayer player) {
            DroomNpc.praat(player, npc);
        }

        /**
         * These are game ticks. The next throw comes 80 to 199 ticks later, because nextInt
         * excludes 120.
         */
        static final int GOOI_MIN = 80;
        static final int GOOI_MAX = 200;
        /**
         * The roleData key holds the game time of the next throw. 0 means none is planned yet.
         */
        static final String GOOI_OP = "guhs_droom_gooi";

        /** De kussengevecht-NPC: na zijn eigen timer eens een kussen, op wie er in de buurt is. */
        @Override
        public void tick(GuhNpcEntity npc) {
            if (npc.getKind() != GuhNpcEntity.Kind.KUSSENGEVECHT_GUH
                    || !(npc.level() instanceof ServerLevel level)) return;
            long nu = level.getGameTime();
            long op = npc.roleData.getLongOr(GOOI_OP, 0L);
            // The first tick only plans a throw, so a kussengevecht-Guh without a planned time
            // never throws at once.
            if (op == 0L) {
                npc.roleData.putLong(GOOI_OP, nu + GOOI_MIN + npc.getRandom().nextInt(GOOI_MAX - GOOI_MIN));
                return;
            }
            if (nu < op) return;
            // The next time is set before throwing, so a throw without a target still waits a full
            // interval.
            npc.roleData.putLong(GOOI_OP, nu + GOOI_MIN + npc.getRandom().nextInt(GOOI_MAX - GOOI_MIN));
            gooi(level, npc);
        }

        /** Een kussen op wie er in de buurt is: een andere kussengevecht-Guh, of anders een speler. */
        static boolean gooi(ServerLevel level, GuhNpcEntity npc) {
            // Looks 10 blocks out on every side. The nearest other kussengevecht-Guh by squared
            // distance wins over any player.
            AABB box = npc.getBoundingBox().inflate(10.0);
            LivingEntity doel = null;
            double best = Double.MAX_VALUE;
            for (GuhNpcEntity ander : level.getEntitiesOfClass(GuhNpcEntity.class, box,
                    e -> e != npc && e.getKind() == GuhNpcEntity.Kind.KUSSENGEVECHT_GUH)) {
                double d = ander.distanceToSqr(npc);
                if (d < best) { best = d; doel = ander; }
            }
            if (doel == null) {
                // Players are only picked within 6 blocks. If the nearest one is a spectator,
                // nothing is thrown.
                Player speler = level.getNearestPlayer(npc, 6.0);
                if (speler == null || speler.isSpectator()) return false;
                doel = speler;
            }
            npc.speel("gooi");
            npc.lookAt(EntityAnchorArgument.Anchor.EYES, doel.getEyePosition());
            KussenProjectiel kussen = new KussenProjectiel(level, npc);
            // Launches from 0.9 above the feet and aims at 60% of the target's height.
            Vec3 van = npc.position().add(0.0, 0.9, 0.0);
            kussen.setPos(van.x, van.y, van.z);
            Vec3 naar = doel.position().add(0.0, doel.getBbHeight() * 0.6, 0.0).subtract(van);
            // Raises the aim by 18% of the horizontal distance to arc the throw. At 5 blocks this
            // adds 0.9. Speed is 0.7 and spread is 2.0.
            kussen.shoot(naar.x, naar.y + naar.horizontalDistance() * 0.18, naar.z, 0.7f, 2.0f);
            level.addFreshEntity(kussen);
            level.playSound(null, npc, DroomwezensFeature.KUSSEN.get(), SoundSource.NEUTRAL, 0.7f, 1.3f);
            return true;
        }
    }

    /** Laat het wezen praten: eerst een eigen verhaal, anders de standaard-reactie en een grap. */
    public static void praat(ServerPlayer speler, GuhNpcEntity npc) {
        // A story that returns false still gets the standard reaction and a joke.
        Praat verhaal = VERHAAL.get(npc.getKind());
        if (verhaal != null && verhaal.praat(speler, npc)) return;
        reactie(npc);
        grap(speler, npc);
    }

    /** Vertelt de volgende grap van deze soort, om de beurt. */
    public static void grap(ServerPlayer speler, GuhNpcEntity npc) {
        // A kind without an entry in GRAPPEN says no joke.
        int n = GRAPPEN.getOrDefault(npc.getKind(), 0);
        if (n <= 0) return;
        int keer = npc.roleData.getIntOr(VOLGENDE, 0);
        // floorMod keeps the index in 0..n-1, even for a negative counter. For example, keer 5
        // with n 4 picks grap.1.
        int i = Math.floorMod(keer, n);
        npc.roleData.putInt(VOLGENDE, keer + 1);
        GuhQuests.say(speler, npc, "gui.guhs.droomwezens." + npc.getKind().id() + ".grap." + i);
    }

    /** De standaard-reactie: een geluid, en bij sommige soorten een animatie. */
    static void reactie(GuhNpcEntity npc) {
        // Only call on the server, because the cast fails on a client level.
        ServerLevel level = (ServerLevel) npc.level();
        switch (npc.getKind()) {
            // The SNOES yawns about one time in three, and talks otherwise.
            case SNOES -> (npc.getRandom().nextInt(3) == 0
                    ? DroomGeluid.SNOES_GEEUW : DroomGeluid.SNOES_PRAAT).speel(npc);
            case SNOES_BLIJ -> DroomGeluid.SNOES_BLIJ.speel(npc);
            case ZANDGUH -> DroomGeluid.ZANDGUH.speel(npc);
            case WEKKERGUH -> { npc.speel("rinkel");
                level.playSound(null, npc,
                        DroomwezensFeature.RINKEL.get(),
                        SoundSource.NEUTRAL, 0.9f, 1.0f);
                DroomGeluid.WEKKERGUH.speel(npc); }
            case ROMMELGUH -> DroomGeluid.ROMMELGUH.speel(npc);
            case DROOM_OMAGUH -> DroomGeluid.OMA.speel(npc);
            case KUSSENGEVECHT_GUH -> {
                npc.speel("gooi");
                level.sendParticles(ParticleTypes.CLOUD, npc.getX(), npc.getY() + 0.9,
                        npc.getZ(), 6, 0.3, 0.2, 0.3, 0.01);
                DroomGeluid.KUSSENGEVECHT.speel(npc); }
            // Reached only by kinds outside the cases above.
            default -> level.playSound(null, npc, ModSounds.GUH_AMBIENT.get(),
                    SoundSource.NEUTRAL, 0.9f, 1.1f);
        }
    }

    /**
     * Maakt een droom-NPC van deze soort op deze plek.
     *
     * @param yaw waar ze naar kijkt, in graden
     */
    public static GuhNpcEntity spawn(ServerLevel level, Vec3 at, float yaw, GuhNpcEntity.Kind kind) {
        GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.COMMAND);
        npc.setKind(kind);
        // Head and body yaw are set too, so the NPC faces yaw straight away.
        npc.snapTo(at.x, at.y, at.z, yaw, 0);
        npc.yHeadRot = yaw;
        npc.yBodyRot = yaw;
        level.addFreshEntity(npc);
        return npc;
    }

    /** Geeft alle droomsoorten de droomrol. */
    static void rollen() {
        // Only the kinds in KINDS get this role.
        for (GuhNpcEntity.Kind k : KINDS) NpcRollen.zet(k, DroomNpcRol.INSTANCE);
    }
}
