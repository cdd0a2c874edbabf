package nl.qualero.guhs.feature.einde2.reizen;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.appa.AppaGuhEntity;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.registry.ModEntities;

/**
 * Zet het team van Einde 2 op zijn teamplekken in de structuur waar de speler
 * is, alleen zichtbaar voor die speler, en ruimt het weer op.
 */
public final class E2Team {

    /** De teamleden. De id hoort bij een teamplek in een structuur; Zuka wordt
     *  na de finale de Vuurheer. */
    public enum Lid {
        /**
         * Each id is used twice: in the tag "structuur/team_<id>" and in the Plekken lookup
         * "team_<id>". Renaming an id breaks both.
         */
        AANG("aang", GuhNpcEntity.Kind.AANG_GUH),
        KATARA("katara", GuhNpcEntity.Kind.KATARA_GUH),
        SOKKA("sokka", GuhNpcEntity.Kind.SOKKA_GUH),
        TOPH("toph", GuhNpcEntity.Kind.TOPH_GUH),
        ZUKA("zuka", GuhNpcEntity.Kind.ZUKA_TEAM);

        private final String id;
        private final GuhNpcEntity.Kind basis;

        Lid(String id, GuhNpcEntity.Kind basis) {
            this.id = id;
            this.basis = basis;
        }

        public String id() {
            return id;
        }

        public GuhNpcEntity.Kind basis() {
            return basis;
        }

        /** Het soort voor deze speler — Zuka wordt na de finale Vuurheer. */
        public GuhNpcEntity.Kind kind(ServerPlayer p) {
            // Only Zuka changes kind, and only once the finale is done for this player. Every
            // other member always uses its basis kind.
            return this == ZUKA && E2Verhaal.finaleKlaar(p) ? GuhNpcEntity.Kind.ZUKA_VUURHEER : basis;
        }

        @Nullable
        public static Lid van(String id) {
            // Returns null for an unknown id.
            for (Lid l : values()) if (l.id.equals(id)) return l;
            return null;
        }
    }

    /** Wie er op welke structuur gezet staat. Gast ziet de host z'n team. */
    private record Plaatsing(String structuur, UUID wiens, Map<Lid, UUID> leden) {
    }

    /** Zegt of een teamlid in een structuur afwezig hoort te zijn. */
    @FunctionalInterface
    public interface Afwezig {
        boolean weg(ServerPlayer wiens, String structuur, Lid lid);
    }

    /**
     * Keyed by the viewer's UUID, not by whose team it is. A guest has its own entry whose wiens
     * points to the host, so host and guest each get their own copies.
     */
    private static final Map<UUID, Plaatsing> GEZET = new ConcurrentHashMap<>();
    static final TeamRol ROL = new TeamRol();

    /**
     * Copy-on-write, so other features can add checks while zet is looping over the list. If any
     * check returns true, that member is removed.
     */
    public static final List<Afwezig> AFWEZIG = new CopyOnWriteArrayList<>();

    private E2Team() {
    }

    static void register() {
        // Elk teamlid krijgt op elke verhaalstructuur de teamrol, Zuka ook als Vuurheer.
        for (String s : Einde2Ids.VERHAAL_STRUCTUREN) {
            for (Lid l : Lid.values()) {
                NpcRollen.zet(l.basis(), plek(s, l), ROL);
                // Zuka can switch to Vuurheer while standing on the same spot, so both of his
                // kinds need the role at that spot.
                if (l == Lid.ZUKA) NpcRollen.zet(GuhNpcEntity.Kind.ZUKA_VUURHEER, plek(s, l), ROL);
            }
        }
    }

    /** De tag van het teamlid op zijn structuur. */
    static String plek(String structuur, Lid l) {
        return structuur + "/team_" + l.id();
    }

    // -- wie er mee is ------------------------------------------------

    /** De leden die deze speler al heeft vrijgespeeld. */
    public static List<Lid> leden(ServerPlayer p) {
        List<Lid> uit = new ArrayList<>();
        if (E2Verhaal.klaar(p, "guhvatar_lucht")) uit.add(Lid.AANG);
        // Finishing the water story unlocks both Katara and Sokka at once.
        if (E2Verhaal.klaar(p, "guhvatar_water")) { uit.add(Lid.KATARA); uit.add(Lid.SOKKA); }
        if (E2Verhaal.klaar(p, "guhvatar_aarde")) uit.add(Lid.TOPH);
        // Zuka mee zodra hij bij het team is gekomen, niet pas na zijn verhaal.
        if (E2Verhaal.vlag(p, "guhvatar_vuur", "zuka_team")
                || E2Verhaal.klaar(p, "guhvatar_vuur")) uit.add(Lid.ZUKA);
        return uit;
    }

    /** De leden op Appa: het team, met Aang vooraan zodra zijn verhaal begonnen is. */
    public static List<Lid> opAppa(ServerPlayer p) {
        List<Lid> uit = leden(p);
        // Aang is only inserted when he is missing. If he is already unlocked, leden() has put him
        // first anyway.
        if (!uit.contains(Lid.AANG)
                && (E2Verhaal.stap(p, "guhvatar_lucht") >= 1
                    || E2Verhaal.klaar(p, "guhvatar_lucht"))) {
            uit.add(0, Lid.AANG);
        }
        return uit;
    }

    /** De soorten van het team van deze speler. */
    public static List<GuhNpcEntity.Kind> team(ServerPlayer p) {
        List<GuhNpcEntity.Kind> uit = new ArrayList<>();
        for (Lid l : leden(p)) uit.add(l.kind(p));
        return uit;
    }

    // -- op het bestek ------------------------------------------------

    /** Zet het team in de structuur, ook voor de gasten. */
    public static void zetInStructuur(ServerPlayer p, String structuur) {
        zet(p, p, structuur);
        // Each guest gets a separate copy of the host's team that only that guest can see.
        for (ServerPlayer g : E2Reizen.gasten(p)) zet(g, p, structuur);
    }

    /** Haalt het team weg, ook bij de gasten. */
    public static void weg(ServerPlayer p, @Nullable String structuur) {
        haalWeg(p.level().getServer(), p.getUUID(), structuur);
        for (ServerPlayer g : E2Reizen.gasten(p)) haalWeg(p.level().getServer(), g.getUUID(), structuur);
    }

    static void tick(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            String s = E2Reizen.structuurBij(p);
            // Wie vliegt of onderweg is, krijgt geen team in de structuur.
            boolean vliegt = p.getVehicle() instanceof AppaGuhEntity appa && appa.isLucht()
                    || Appa.vliegt(p)
                    || (E2Reizen.REIZEN.containsKey(p.getUUID())
                        && !E2Reizen.REIZEN.get(p.getUUID()).wacht());
            if (s != null && !vliegt) {
                // A guest sees the host's team. A player with no host sees their own.
                ServerPlayer host = E2Reizen.gastheer(p);
                zet(p, host != null ? host : p, s);
            } else {
                haalWeg(server, p.getUUID(), null);
            }
        }
        // Placements of players who have left are cleared here, and their entities are discarded.
        GEZET.keySet().removeIf(uuid -> {
            if (server.getPlayerList().getPlayer(uuid) == null) {
                Plaatsing pl = GEZET.get(uuid);
                if (pl != null) ruim(server, pl);
                return true;
            }
            return false;
        });
    }

    private static void zet(ServerPlayer kijker, ServerPlayer wiens, String structuur) {
        if (!(kijker.level() instanceof ServerLevel level)
                || !GuheindeFeature.isGuheinde(level) || !Plekken.bekend(level, structuur)) return;
        List<Lid> leden = leden(wiens);
        Plaatsing pl = GEZET.get(kijker.getUUID());
        // A change of structure or of whose team is shown clears the old copies first, so two
        // teams never stand side by side.
        if (pl != null && (!pl.structuur().equals(structuur) || !pl.wiens().equals(wiens.getUUID()))) {
            ruim(level.getServer(), pl);
            GEZET.remove(kijker.getUUID());
            pl = null;
        }
        if (pl == null) {
            pl = new Plaatsing(structuur, wiens.getUUID(), new EnumMap<>(Lid.class));
            GEZET.put(kijker.getUUID(), pl);
        }
        for (Lid l : Lid.values()) {
            UUID id = pl.leden().get(l);
            // getEntity returns null if the member is unloaded or was discarded, and then a new
            // one is spawned below.
            Entity e = id == null ? null : level.getEntity(id);
            // Afwezige leden gaan weg, ook als ze al vrijgespeeld zijn.
            boolean hoort = leden.contains(l) && AFWEZIG.stream().noneMatch(a -> a.weg(wiens, structuur, l));
            if (!hoort) {
                if (e != null) e.discard();
                pl.leden().remove(l);
            } else if (e instanceof GuhNpcEntity npc && npc.isAlive()) {
                if (npc.getKind() != l.kind(wiens)) npc.setKind(l.kind(wiens));
            } else {
                GuhNpcEntity npc = maak(level, kijker, structuur, l, l.kind(wiens));
                // If maak returns null, for instance because the chunk is not loaded, the slot
                // stays empty and is tried again on the next tick.
                if (npc != null) pl.leden().put(l, npc.getUUID());
            }
        }
    }

    @Nullable
    private static GuhNpcEntity maak(ServerLevel level, ServerPlayer kijker, String structuur, Lid l, GuhNpcEntity.Kind kind) {
        Plekken.Plek plek = Plekken.plek(structuur, "team_" + l.id());
        BlockPos pos = Plekken.wereld(level, structuur, "team_" + l.id());
        // An NPC is spawned only when both the spot and its world position are known and the chunk
        // is loaded.
        if (plek == null || pos == null || !level.hasChunkAt(pos)) return null;
        GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.TRIGGERED);
        if (npc == null) return null;
        npc.setKind(kind);
        npc.roleData.putString("guhs_plek", plek(structuur, l));
        // The +0.5 centres the NPC on its block, so block (10, 64, -3) becomes (10.5, 64, -2.5).
        npc.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, plek.yaw(), 0f);
        npc.setYHeadRot(plek.yaw());
        npc.setYBodyRot(plek.yaw());
        npc.setInvulnerable(true);
        npc.addTag("guhs_einde2_reizen_tijdelijk");
        // Only the viewer can see this NPC.
        Zicht.alleenVoor(npc, kijker.getUUID());
        level.addFreshEntity(npc);
        return npc;
    }

    private static void haalWeg(@Nullable MinecraftServer server, UUID kijker, @Nullable String structuur) {
        Plaatsing pl = GEZET.get(kijker);
        // A null structure removes any placement. A named structure removes only the placement
        // that matches it.
        if (pl == null || (structuur != null && !pl.structuur().equals(structuur))) return;
        GEZET.remove(kijker);
        if (server != null) ruim(server, pl);
    }

    private static void ruim(MinecraftServer server, Plaatsing pl) {
        // NPCs are only ever placed in the Guheinde level (zet checks for it), so that is the only
        // level searched.
        ServerLevel level = server.getLevel(GuheindeFeature.GUHEINDE);
        if (level == null) return;
        for (UUID id : pl.leden().values()) {
            Entity e = level.getEntity(id);
            if (e != null) e.discard();
        }
    }

    /** De entiteiten die nu voor {@code kijker} gezet zijn. */
    static List<Entity> gezet(ServerPlayer kijker) {
        List<Entity> uit = new ArrayList<>();
        Plaatsing pl = GEZET.get(kijker.getUUID());
        // Returns an empty list when there is no placement. Only entities found in the viewer's
        // current level are included.
        if (pl == null || !(kijker.level() instanceof ServerLevel level)) return uit;
        for (UUID id : pl.leden().values()) {
            Entity e = level.getEntity(id);
            if (e != null) uit.add(e);
        }
        return uit;
    }

    static void leeg() {
        // This only forgets the placements and does not discard any entities.
        GEZET.clear();
    }
}
