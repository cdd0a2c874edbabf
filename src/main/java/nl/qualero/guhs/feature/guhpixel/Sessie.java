/*
 * Base class for one running round of a game. Sessies builds it through the game's factory, calls
 * start once, tik every server tick and stop at the end. start stamps the arena, saves each
 * player's place and inventory, clears the inventory, teleports the player in and calls the game's
 * hooks. weg undoes this for one player. stop sends everyone back, calls einde and unregisters the
 * session.
 */
package nl.qualero.guhs.feature.guhpixel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Een lopende ronde van een spel in zijn eigen arena. De sessie stempelt de arena, zet de spelers
 * erin met hun uitrusting, tikt elke servertik, en brengt ze na afloop terug waar ze vandaan
 * kwamen, met hun eigen spullen. Een spel vult de haken in.
 */
public abstract class Sessie {

    /** Een gestempelde arena: zijn soort, de wereld en de hoek waar hij begint. */
    public record Arena(ArenaSoort soort, ServerLevel level, BlockPos oorsprong) {

        /** Een plek in de arena (lokaal) in wereldcoördinaten. */
        public Vec3 wereld(Vec3 lokaal) {
            // Adds the local offset to the origin's lower corner: origin (256,100,0) with local
            // (3.5,1,2.5) gives (259.5,101,2.5).
            return Vec3.atLowerCornerOf(oorsprong).add(lokaal);
        }

        public BlockPos wereld(int x, int y, int z) {
            return oorsprong.offset(x, y, z);
        }

        /** De hele arena. */
        public AABB doos() {
            // Spans the template size from the origin, the same box that start empties and clears
            // of entities.
            return Stempel.doos(oorsprong, soort.maat());
        }
    }

    /** Waar een speler vandaan kwam, om hem terug te zetten. */
    private record Terug(ResourceKey<Level> dim, Vec3 plek, float yaw, List<ItemStack> spullen) {}

    private final SpelSoort soort;
    private final Arena arena;
    private final CompoundTag opties;
    /**
     * Kept as UUIDs in start order; the online ServerPlayer objects are looked up again on every
     * use.
     */
    private final Set<UUID> spelers = new LinkedHashSet<>();
    /**
     * Return data per player, filled in start and used up once in weg.
     */
    private final Map<UUID, Terug> terug = new HashMap<>();
    private int ticks;
    /**
     * Set by stop, so a second stop returns at once.
     */
    private boolean gestopt;

    protected Sessie(SessieStart start) {
        this.soort = start.soort();
        this.arena = new Arena(start.soort().arena(), start.level(), start.oorsprong());
        this.opties = start.opties();
        // Only UUIDs are stored, so a player who is offline at start is simply skipped by
        // spelers().
        for (ServerPlayer p : start.spelers()) spelers.add(p.getUUID());
    }

    // --- de haken van een spel ---

    /** Geeft een speler bij de start zijn spullen voor dit spel. */
    protected abstract void uitrusting(ServerPlayer p);

    /** Begint de ronde, nadat alle spelers in de arena staan. */
    protected abstract void begin();

    /** Eén servertik van de ronde. */
    protected abstract void tick();

    /** Een speler ging weg voor het einde. */
    protected abstract void spelerWeg(ServerPlayer p, Vertrek reden);

    /** Ruimt de eigen dingen van de ronde op. */
    protected abstract void einde();

    /** Waar een speler in de arena wordt teruggezet (bv. als hij eruit valt). */
    public abstract Vec3 terugzetPlek(ServerPlayer p);

    // --- wat een spel kan vragen ---

    public SpelSoort soort() {
        return soort;
    }

    public Arena arena() {
        return arena;
    }

    public ServerLevel level() {
        return arena.level();
    }

    public CompoundTag opties() {
        return opties;
    }

    /** Tikken sinds het begin. */
    public int ticks() {
        return ticks;
    }

    /** De spelers die nog meedoen en online zijn. */
    public List<ServerPlayer> spelers() {
        List<ServerPlayer> uit = new ArrayList<>();
        for (UUID id : spelers) {
            // Offline players are skipped, but they stay in the set until weg removes them.
            ServerPlayer p = level().getServer().getPlayerList().getPlayer(id);
            if (p != null) uit.add(p);
        }
        return uit;
    }

    public boolean speelt(ServerPlayer p) {
        return spelers.contains(p.getUUID());
    }

    boolean gestopt() {
        return gestopt;
    }

    // --- de loop van een ronde ---

    /** Stempelt de arena, zet de spelers erin en begint. */
    void start() {
        ArenaSoort a = arena.soort();
        // Chunks are loaded first so that clearing, the entity sweep and placement reach every
        // block. Emptying before placing removes blocks left from an earlier round where the
        // template places none.
        Stempel.laad(level(), arena.oorsprong(), a.maat());
        Stempel.leeg(level(), arena.oorsprong(), a.maat());
        Stempel.ruim(level(), arena.doos());
        // The boolean result of plaats is not checked; if the template is missing, the players
        // arrive in the emptied box.
        Stempel.plaats(level(), a.template(), arena.oorsprong());
        Vec3 start = arena.wereld(a.start());
        for (ServerPlayer p : spelers()) {
            List<ItemStack> spullen = new ArrayList<>();
            // Each slot is copied before clearContent, so the saved stacks stay separate from the
            // inventory that is then emptied.
            for (int i = 0; i < p.getInventory().getContainerSize(); i++) spullen.add(p.getInventory().getItem(i).copy());
            terug.put(p.getUUID(), new Terug(p.level().dimension(), p.position(), p.getYRot(), spullen));
            p.getInventory().clearContent();
            // Every player lands on the same start spot, facing the arena's yaw with pitch 0.
            p.teleportTo(level(), start.x, start.y, start.z, java.util.Set.of(), a.yaw(), 0.0F, false);
            // Gear goes into the now empty inventory after the teleport, and begin runs only once
            // all players are in.
            uitrusting(p);
        }
        begin();
    }

    /** Eén servertik: wie de arena-wereld verliet is weg, daarna de ronde zelf. */
    void tik() {
        for (ServerPlayer p : spelers()) {
            // Anyone whose level is no longer the arena level is removed before the game's own
            // tick sees him.
            if (p.level() != level()) weg(p, Vertrek.WEG);
        }
        // The counter rises before the hook runs, so the first call to tick() sees ticks() as 1.
        ticks++;
        tick();
    }

    /** De speler is klaar: hij gaat terug waar hij vandaan kwam. */
    protected void klaar(ServerPlayer p) {
        weg(p, Vertrek.KLAAR);
    }

    /** Haalt een speler uit de ronde en zet hem terug. */
    void weg(ServerPlayer p, Vertrek reden) {
        // Removing the UUID first makes repeated calls for the same player return at once, so
        // hooks and restores run only once.
        if (!spelers.remove(p.getUUID())) return;
        // Only an early leave, WEG or UITGELOGD, reaches the game's spelerWeg hook.
        if (reden != Vertrek.KLAAR && reden != Vertrek.GESTOPT) spelerWeg(p, reden);
        Terug t = terug.remove(p.getUUID());
        if (t == null) return;
        // Game gear is wiped, armour slots included, before the saved stacks go back slot by slot,
        // up to the smaller of the saved size and the current size.
        p.getInventory().clearContent();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.isArmor()) p.setItemSlot(slot, ItemStack.EMPTY);
        }
        for (int i = 0; i < t.spullen().size() && i < p.getInventory().getContainerSize(); i++) {
            p.getInventory().setItem(i, t.spullen().get(i));
        }
        ServerLevel waar = level().getServer().getLevel(t.dim());
        // A logged-out player gets his items back but is not moved, and he also stays put if the
        // saved dimension cannot be found.
        if (waar != null && reden != Vertrek.UITGELOGD) {
            p.teleportTo(waar, t.plek().x, t.plek().y, t.plek().z, java.util.Set.of(), t.yaw(), 0.0F, false);
        }
    }

    /** Stopt de ronde: alle spelers terug, en de eigen dingen opgeruimd. */
    public void stop() {
        // The flag is set before anything else, so calls to stop made while stopping return here.
        if (gestopt) return;
        gestopt = true;
        // Online players go through weg with GESTOPT, which restores them without calling
        // spelerWeg; clear then drops any offline UUIDs that remain.
        for (ServerPlayer p : spelers()) weg(p, Vertrek.GESTOPT);
        spelers.clear();
        einde();
        // The session leaves the running list last, after einde has run.
        Sessies.weg(this);
    }
}
