package nl.qualero.guhs.feature.einde2.spcast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.Bewoners;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;

import org.slf4j.LoggerFactory;

/** 
 * Houdt de bewoners van de Schelpenstad-kroeg op hun plek.

 */
public final class KroegBewoners {
    /** De naam van de structuur waar de kroeg in staat.*/
    public static final String STRUCTUUR = "schelpenstad";

    /** Het soort NPC per plek-naam.*/
    public static final Map<String, GuhNpcEntity.Kind> PLEKKEN;

    static {
        // A LinkedHashMap keeps insertion order, so bewoners() and alle() visit the spots in this
        // order.
        Map<String, GuhNpcEntity.Kind> m = new LinkedHashMap<>();
        m.put("barman", GuhNpcEntity.Kind.KROEG_BARMAN_MIKA);
        m.put("uitsmijter", GuhNpcEntity.Kind.KROEG_UITSMIJTER_MIKA);
        for (int i = 1; i <= 6; i++) {
            // Odd spots 1, 3, 5 get STOERE_MIKA; even spots 2, 4, 6 get STOERE_MIKA_2.
            m.put("stoere_mika_" + i, i % 2 == 1 ? GuhNpcEntity.Kind.STOERE_MIKA : GuhNpcEntity.Kind.STOERE_MIKA_2);
        }
        m.put("slapende_mika", GuhNpcEntity.Kind.SLAPENDE_MIKA);
        PLEKKEN = Collections.unmodifiableMap(m);
    }

    /** De sleutel in de persistente data die een bewoner met zijn plek-tag markeert.*/
    private static final String TAG = "guhs_bezetting";

    /** Wanneer een plek voor het eerst leeg werd gezien, per plek.*/
    private static final Map<String, Long> GEMIST = new ConcurrentHashMap<>();

    private KroegBewoners() {
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(KroegBewoners::opSpelerTick);
    }

    /** Elke 40 ticks per speler, alleen in Guheinde: vult de kroeg bij de speler aan.*/
    private static void opSpelerTick(PlayerTickEvent.Post event) {
        // Adding the entity id spreads players over different ticks; each player triggers a check
        // once every 40 ticks.
        if (!(event.getEntity() instanceof ServerPlayer p) || (p.tickCount + p.getId() + 7) % 40 != 0 || p.isSpectator() || !GuheindeFeature.isGuheinde(p.level())) {
            return;
        }
        controleer(p.level(), p.blockPosition());
    }

    /** De bewoners met een bekende plek, als Bewoners.Bewoner.*/
    public static List<Bewoners.Bewoner> bewoners() {
        List<Bewoners.Bewoner> uit = new ArrayList<>();
        for (var e : PLEKKEN.entrySet()) {
            Plekken.Plek p = Plekken.plek(STRUCTUUR, e.getKey());
            if (p != null) {
                // Spots that Plekken does not know are left out.
                uit.add(new Bewoners.Bewoner(STRUCTUUR, e.getKey(), e.getValue(), null, -1, true, 0, null, p.yaw(), 12));
            }
        }
        return uit;
    }

    /** Vult de kroeg bij deze positie aan; geeft het aantal nieuw gemaakte bewoners, 0 zonder kroeg binnen 48 blokken.*/
    public static int controleer(ServerLevel level, BlockPos bij) {
        // Without a kroeg start within 48 blocks, nothing is done.
        var start = Plekken.bij(level, STRUCTUUR, bij, 48);
        return start == null ? 0 : alle(level, start, false).size();
    }

    /** Maakt ontbrekende bewoners meteen, zonder te wachten.*/
    public static List<Entity> nu(ServerLevel level, StructureStart start) {
        return alle(level, start, true);
    }

    /** Zet iedere bewoner op zijn plek; geeft de nieuw gemaakte terug.*/
    private static List<Entity> alle(ServerLevel level, StructureStart start, boolean meteen) {
        List<Entity> uit = new ArrayList<>();
        for (Bewoners.Bewoner b : bewoners()) {
            BlockPos pos = Plekken.wereld(start, Plekken.plek(STRUCTUUR, b.plek()));
            // The spot tag is built from the resident id and the structure start's chunk position.
            Entity e = pos == null ? null : plek(level, Bewoners.tag(b.id(), start.getChunkPos()), pos, b, meteen);
            if (e != null) {
                uit.add(e);
            }
        }
        return uit;
    }

    /** Maakt de bewoner op zijn plek als die geladen is en hij er nog niet staat; zonder meteen pas als de plek 60 ticks leeg is. Null als er niets gemaakt is.*/
    @Nullable
    static Entity plek(ServerLevel level, String tag, BlockPos pos, Bewoners.Bewoner b, boolean meteen) {
        AABB zoek = new AABB(pos).inflate(b.zoek());
        // An unloaded or non-ticking spot makes nothing and leaves the empty-timer untouched.
        if (!level.isPositionEntityTicking(pos) || !Bewoners.geladen(level, zoek)) {
            return null;
        }
        // The dimension is part of the key, so equal tags in different dimensions are timed apart.
        String sleutel = level.dimension().identifier() + "|" + tag;
        boolean er = false;
        for (Entity e : level.getEntitiesOfClass(Entity.class, zoek, Entity::isAlive)) {
            if (e.getPersistentData().getStringOr(TAG, "").equals(tag)) {
                // Dubbelen opruimen; de eerste blijft.
                if (er) {
                    e.discard();
                } else {
                    er = true;
                }
            }
        }
        if (er) {
            // A present resident resets the empty-timer.
            GEMIST.remove(sleutel);
            return null;
        }
        long nu = level.getGameTime();
        if (!meteen) {
            // The first sighting only records the time. With 40-tick checks, a spot first seen
            // empty at t spawns at the check at t + 80, since t + 40 is under 60.
            Long eerst = GEMIST.putIfAbsent(sleutel, nu);
            if (eerst == null || nu - eerst < 60) {
                return null;
            }
        }
        // Cleared before making, so a failed make starts a fresh 60-tick wait.
        GEMIST.remove(sleutel);
        Entity e = Bewoners.maak(level, Vec3.atBottomCenterOf(pos), Rotation.NONE, b);
        if (e == null) {
            return null;
        }
        // The tag lets the next scan recognise this resident, so no second one is made.
        e.getPersistentData().putString(TAG, tag);
        e.setInvulnerable(true);
        if (e instanceof Mob mob) {
            // Keeps the mob from despawning while the spot stays filled.
            mob.setPersistenceRequired();
        }
        level.addFreshEntity(e);
        level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 0.6, e.getZ(), 6, 0.3, 0.3, 0.3, 0.02);
        // Laat de luisteraars van Bewoners de nieuwe bewoner zien.
        for (BiConsumer<Entity, String> luisteraar : Bewoners.BIJ_MAKEN) {
            // A failing listener is logged and does not stop the others or the return of the new
            // resident.
            try {
                luisteraar.accept(e, b.naam());
            } catch (RuntimeException ex) {
                LoggerFactory.getLogger("guhs").warn("Guhs einde2 sp_cast: a BIJ_MAKEN listener failed for {}", b.naam(), ex);
            }
        }
        return e;
    }
}
