/*
 * Shared base for the zone-7 dungeon bosses, built on the zone-3 boss logic it extends.
 * `automaat()` picks between two kinds, Automaat and Mika, and that choice drives music,
 * `isMika()` and the death effect in `opPlof`. Summoned helpers are tracked by UUID in `hulpjes`:
 * `roep` adds them, `hulpOver` prunes them, and `weg` discards them. `weg` runs when the boss is
 * defeated and when it is removed for good. Defeat also notifies the NPC system and calls the two
 * `naVerslagen` hooks, first per player and then once with the full list.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.kerker.baas;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Baas;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Muziek;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Z7KerkerLoot;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Z7Mobs;

/**
 * Basisklasse voor de bazen van de zone-7-kerker.
 */
public abstract class Z7Baas extends Z3Baas {

    // Kleuren: koper, stoom, grijs en roze gloed.
    public static final int KOPER = 0xE0884A;
    /**
     * STOOM is the dust colour used by the automaton death effect in `opPlof`.
     */
    public static final int STOOM = 0xF4C6DC;
    public static final int GRIJS = 0x9A98A6;
    public static final int ROZE_GLOED = 0xFF7AC8;

    /** Hulp-mobs die een baas opriep; worden bij de dood van de baas opgeruimd. */
    protected final List<UUID> hulpjes = new ArrayList<>();

    protected Z7Baas(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** true = Automaat; false = Mika. */
    protected boolean automaat() {
        // Subclasses override this to return false for a Mika; every kind-dependent branch below
        // reads it.
        return true;
    }

    @Override
    protected boolean isMika() {
        return !automaat();
    }

    @Override
    public String titelKey() {
        return "vadsrijk.z7kerker.baas." + baasId();
    }

    @Override
    public int baasZone() {
        return 7;
    }

    @Override
    public void intro(ServerPlayer p, boolean eersteKeer) {
        super.intro(p, eersteKeer);
        Tips.toon(p, "vadsrijk.z7kerker.tip." + baasId());
    }

    /** 35% van de baas-XP voor het (begrensde) mob-level, minstens 1. */
    @Override
    public int xp() {
        // The level is clamped to 1..99 before lookup, so out-of-range levels reuse an end value.
        // For example, a reward of 1000 XP gives round(350.0) = 350, and anything below 1 becomes
        // 1.
        int l = Math.max(1, Math.min(99, mobLevel()));
        return (int) Math.max(1, Math.round(nl.qualero.guhs.feature.vadsrijk.kern.Levels.beloningXp(l) * 0.35));
    }

    @Override
    protected int enrageTicks() {
        // 20 ticks per second × 60 × 9 = 10800 ticks, i.e. nine minutes.
        return 20 * 60 * 9;
    }

    /** Automaten en Mika's hebben elk hun eigen nummer. */
    @Override
    @Nullable
    public net.minecraft.resources.Identifier muziek() {
        return nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Muziek.id(
                automaat() ? "astrolabiumwachter" : "glimmertje");
    }

    @Override
    protected LootTabel.Resultaat kistInhoud(ServerPlayer p, boolean eersteKill) {
        return Z7KerkerLoot.kist(baasId(), p, mobLevel(), eersteKill, getRandom());
    }

    /** Laat de baas een vertaalde regel uitspreken. */
    public void praat(String key, Object... args) {
        spreek("vadsrijk.z7kerker." + key, args);
    }

    @Override
    public void verslagen(@Nullable LivingEntity laatste) {
        // `geplofd()` is sampled before and after the super call, so the block below runs only on
        // the call where it flips from false to true. A second `verslagen` call repeats no
        // notifications.
        boolean was = geplofd();
        super.verslagen(laatste);
        if (!was && geplofd() && level() instanceof ServerLevel sl) {
            // Helpers are discarded before any player is notified.
            weg(sl);
            // Wie bijdroeg of meedoet, telt mee voor de melding en de nabehandeling.
            java.util.List<ServerPlayer> wie = new java.util.ArrayList<>();
            for (ServerPlayer p : sl.players()) {
                if (bijdragen().spelers().contains(p.getUUID()) || zDoetMee(p)) {
                    wie.add(p);
                }
            }
            for (ServerPlayer p : wie) {
                // Each player gets the NPC notification before their own `naVerslagen` hook runs.
                nl.qualero.guhs.feature.vadsrijk.npc.NpcApi.meld(p, "z7_baas", baasId());
                naVerslagen(p);
            }
            // Runs after all per-player hooks, with the same list; the list may be empty.
            naVerslagenAlle(sl, wie);
        }
    }

    /** Per deelnemende speler, na het verslaan. */
    protected void naVerslagen(ServerPlayer p) {
    }

    /** Eén keer, na het verslaan, met alle deelnemende spelers. */
    protected void naVerslagenAlle(ServerLevel sl, java.util.List<ServerPlayer> wie) {
    }

    @Override
    public void remove(RemovalReason reason) {
        // `shouldDestroy()` is false for chunk unloads, so helpers survive when the boss is only
        // saved away and are cleared when it is killed or discarded.
        if (level() instanceof ServerLevel sl && reason.shouldDestroy()) {
            weg(sl);
        }
        super.remove(reason);
    }

    /** Ruim alle opgeroepen hulp-mobs op. */
    protected void weg(ServerLevel sl) {
        // Helpers not found in this level, for example in unloaded chunks, are skipped, yet still
        // forgotten by the `clear()` below.
        for (UUID u : hulpjes) {
            Entity e = sl.getEntity(u);
            if (e != null) {
                e.discard();
            }
        }
        hulpjes.clear();
    }

    /** Roep n hulp-mobs van een gegeven type om zich heen; registreer ze. */
    protected int roep(ServerLevel sl, String naam, int n, Vec3 c, double r) {
        int k = 0;
        for (int i = 0; i < n; i++) {
            // Each helper gets a random angle on a circle of radius r around c, at c's height.
            // `BlockPos.containing` floors the coordinates to a block.
            double a = getRandom().nextDouble() * Math.PI * 2;
            BlockPos b = BlockPos.containing(c.x + Math.cos(a) * r, c.y, c.z + Math.sin(a) * r);
            // Helper level is at least 60: mobLevel 75 gives 74, and mobLevel 40 gives 60.
            VadsrijkMob m = Z7Mobs.zet(sl, naam, b, Math.max(60, mobLevel() - 1), false, null,
                    "z7kerker:" + baasId() + "#hulp", "guhs_z7kerker");
            if (m != null) {
                hulpjes.add(m.getUUID());
                nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx.zand(sl, m.position(), 1.2);
                k++;
            }
        }
        // Failed spawns are not retried, so the result can be less than n.
        return k;
    }

    /** Aantal nog levende hulp-mobs. */
    protected int hulpOver(ServerLevel sl) {
        // Pruning mutates `hulpjes`: an entry is dropped if it is missing from the level, not a
        // VadsrijkMob, `geplofd`, or removed.
        hulpjes.removeIf(u -> {
            Entity e = sl.getEntity(u);
            return !(e instanceof VadsrijkMob m) || m.geplofd() || m.isRemoved();
        });
        return hulpjes.size();
    }

    @Override
    protected void opPlof() {
        // Effects are sent from the server only; the client side does nothing.
        if (!(level() instanceof ServerLevel sl)) return;
        // Centre of the bounding box, used as the origin of the automaton effects.
        Vec3 v = position().add(0, getBbHeight() / 2, 0);
        if (!automaat()) {
            // Mika's verdwijnen alleen in rook.
            rook(sl, position(), getBbWidth());
            return;
        }
        // Automaten: feestvuurwerk, stoomdeeltjes en geluid.
        Z6Vfx.feest(sl, v, Math.max(1.5, getBbWidth()));
        // 80 dust particles spread over half the box in each axis, with a small speed of 0.05.
        sl.sendParticles(new DustParticleOptions(STOOM, 2.2f), v.x, v.y, v.z, 80, getBbWidth() / 2, getBbHeight() / 2, getBbWidth() / 2, 0.05);
        sl.playSound(null, blockPosition(), SoundEvents.COPPER_BULB_TURN_ON, SoundSource.NEUTRAL, 2f, 0.8f);
        sl.playSound(null, blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 1f, 1.4f);
    }

}
