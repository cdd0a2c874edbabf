/*
 * Keeps exactly one wake-up guh on the dream plaza and runs its yes/no wake dialog. Registration
 * hooks entity right-clicks, the dialog reply keyed by SLEUTEL, and a server tick. A click on a
 * tagged entity opens the dialog, and the reply arrives in antwoord, where "yes" wakes a dreaming
 * player. Once a second, while the dream dimension has players, zorg finds tagged entities around
 * the plaza point. It keeps one, removes the rest, spawns a new one through MAKER if none is left,
 * and pulls the kept one back if it drifted.
 */
package nl.qualero.guhs.feature.dromen;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.world.TikWacht;

/**
 * De wekkerguh op het plein van de droom.
 *
 * <p>Klik 'm en hij vraagt of je wakker wilt worden. Zeg je ja terwijl je droomt,
 * dan word je wakker; zeg je nee, dan mag je nog even blijven.</p>
 *
 * <p>Er is er maar eentje, en die staat op het plein.</p>
 */
public final class Wekkerguh {
    /** Entity-tag waaraan de wekkerguh herkend wordt. */
    static final String TAG = "guhs_wekkerguh";
    static final String SLEUTEL = "dromen_wekker";

    /**
     * Count of joke translation keys: nextInt(GRAPJES) picks a suffix from 0 to 4.
     */
    private static final int GRAPJES = 5;

    /**
     * Maakt een nieuwe wekkerguh; standaard een gewone guh met een eigen naam.
     */
    public static Function<ServerLevel, Entity> MAKER = level -> {
        // create can return null; MAKER then returns null and zorg skips this round.
        GuhEntity g = ModEntities.GUH.get().create(level, EntitySpawnReason.STRUCTURE);
        if (g != null) {
            g.setCustomName(Component.translatable("entity.guhs.wekkerguh"));
            g.setCustomNameVisible(true);
        }
        return g;
    };

    private Wekkerguh() {
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(Wekkerguh::onKlik);
        Praat.luister(SLEUTEL, Wekkerguh::antwoord);
        TikWacht.post("Wekkerguh.tick", Wekkerguh::tick);
    }

    public static boolean is(@Nullable Entity e) {
        // Recognition rests only on the entity tag, which zorg adds after MAKER, so a replaced
        // MAKER need not tag anything itself.
        return e != null && e.entityTags().contains(TAG);
    }

    private static void onKlik(PlayerInteractEvent.EntityInteract event) {
        if (!is(event.getTarget())) {
            return;
        }
        // Cancelled for every hand and on both sides before the player checks, so the entity's own
        // interaction never runs; only main-hand server clicks open the dialog.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        Praat.open(p, event.getTarget(), SLEUTEL, "gui.guhs.dromen.wekkerguh.vraag",
                new Object[0],
                new Praat.Optie(0, "gui.guhs.dromen.wekkerguh.ja"),
                new Praat.Optie(1, "gui.guhs.dromen.wekkerguh.nee"));
    }

    static void antwoord(ServerPlayer p, @Nullable Entity spreker, int optie) {
        // Option 0 is "yes"; when the player is not dreaming it does nothing, while "no" always
        // shows the overlay.
        if (optie == 0 && DroomReis.inDroom(p)) {
            p.sendSystemMessage(Component.translatable(
                    "gui.guhs.dromen.wekkerguh.grap" + p.getRandom().nextInt(GRAPJES))
                    .withStyle(ChatFormatting.GOLD));
            DroomReis.wakker(p);
        } else if (optie == 1) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.dromen.wekkerguh.nog_even")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }

    }

    private static void tick(ServerTickEvent.Post event) {
        // Runs once every 20 ticks, on remainder 11.
        if (event.getServer().getTickCount() % 20 != 11) {
            return;
        }
        ServerLevel level = event.getServer().getLevel(DromenFeature.DIM);
        // With no players in the dream dimension nothing is checked or spawned.
        if (level == null || level.players().isEmpty()) {
            return;
        }
        zorg(level);
    }

    /**
     * Zorgt dat er precies één wekkerguh op zijn plek op het plein staat.
     */
    static void zorg(ServerLevel level) {
        DroomEilanden.Punt punt = DroomEilanden.opzet("plein").wekkerguh();
        if (punt == null) {
            return;
        }
        Vec3 plek = DroomEilanden.wereld("plein", punt.plek());
        // If the chunk is unloaded, the existing guh could not be found and a duplicate would be
        // spawned, so the round is skipped.
        if (!level.isLoaded(BlockPos.containing(plek))) {
            return;
        }
        // De eerste levende wekkerguh blijft, de rest gaat weg.
        List<Entity> er = level.getEntities((Entity) null, new AABB(plek, plek).inflate(32), Wekkerguh::is);
        // First living match is kept; dead ones and later matches are discarded, e.g. [dead, A, B]
        // keeps A and discards the dead one and B.
        Entity goed = null;
        for (Entity e : er) {
            if (goed == null && e.isAlive()) {
                goed = e;
            } else {
                e.discard();
            }
        }
        if (goed == null) {
            goed = MAKER.apply(level);
            if (goed == null) {
                return;
            }
            // Tagging here makes is() find it next round; without it a new guh would be spawned
            // every second.
            goed.addTag(TAG);
            goed.snapTo(plek.x, plek.y, plek.z, punt.yaw(), 0F);
            // Invulnerable, without AI and marked persistent, so it stays in place and is not
            // despawned.
            goed.setInvulnerable(true);
            if (goed instanceof Mob m) {
                m.setNoAi(true);
                m.setPersistenceRequired();
                m.setYHeadRot(punt.yaw());
            }
            level.addFreshEntity(goed);
        } else if (goed.position().distanceToSqr(plek) > 0.25) {
            goed.snapTo(plek.x, plek.y, plek.z, punt.yaw(), 0F);
        }
    }
}
