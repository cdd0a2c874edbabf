package nl.qualero.guhs.feature.dromen;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.droomsfeer.DroomsfeerFeature;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.storage.Nbt;

/**
 * De reis tussen je huis in de echte wereld en de droom. Je thuis-plek onthouden we *voordat* je weg
 * gaat, op je {@link GuhQuests}-opslag. Wat je meeneemt krijg je bij het wakker worden terug via
 * {@link Minigames}.
 */
public final class DroomReis {
    static final String KEY = "guhs_droom";
    static final String SESSIE = "Sessie";

    private DroomReis() {}

    /** Het droom-deel van je opslag; wordt aangemaakt als het er nog niet is. */
    static CompoundTag data(ServerPlayer p) {
        // Putting the tag back means the returned tag is the one stored under KEY. Writes through
        // it are kept even when it was just created.
        CompoundTag saved = GuhQuests.saved(p);
        CompoundTag t = saved.getCompoundOrEmpty(KEY);
        saved.put(KEY, t);
        return t;
    }

    /** Volgnummer van je droomroes; gaat omhoog bij elke nieuwe reis de droom in. */
    public static long sessie(ServerPlayer p) {
        // 0 before the first trip, so the first trip into the dream gets number 1.
        return data(p).getLongOr(SESSIE, 0);
    }

    /** Begin een nieuwe droomroes. */
    public static void nieuweSessie(ServerPlayer p) {
        data(p).putLong(SESSIE, sessie(p) + 1);
    }

    public static boolean inDroom(@Nullable Player p) {
        return p != null && DromenFeature.isDroom(p.level());
    }

    /** Waarom je nu niet in de droom mág — of null als het mag. */
    @Nullable
    public static Component weigering(ServerPlayer p) {
        // Null means the dream dimension is not on this server.
        if (p.level().getServer().getLevel(DromenFeature.DIM) == null)
            return Component.translatable("gui.guhs.dromen.reis.geen_droom");
        if (Minigames.playing(p) != null)
            return Component.translatable("gui.guhs.dromen.reis.spel_bezig");
        return null;
    }

    /**
     * Op reis naar het {@code eiland}. Kom je van buiten de droom, dan onthouden we je huis en begint
     * een nieuwe droomroes. Heb je nog geen droomkussen, dan krijg je er een. Geeft {@code false} als
     * het even niet kán.
     */
    public static boolean naarDroom(ServerPlayer p, String eiland) {
        Component nee = weigering(p);
        if (nee != null) {
            p.sendSystemMessage(nee.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
            return false;
        }
        ServerLevel droom = p.level().getServer().getLevel(DromenFeature.DIM);
        // Home and a new session are only recorded when coming from outside. A trip between
        // islands keeps both.
        if (!inDroom(p)) {
            onthoudThuis(p);
            data(p).putLong(SESSIE, sessie(p) + 1); // een nieuwe droomroes
        }
        // Leave the bed before teleporting away.
        if (p.isSleeping()) p.stopSleepInBed(true, true);
        DroomEilanden.zorg(droom);
        DroomsfeerFeature.fade(p, DroomsfeerFeature.Soort.INSLAPEN, eiland);
        zetOp(p, droom, eiland, DroomEilanden.opzet(eiland).aankomst());
        p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1f, 0.7f);
        // A pillow is only handed out when none is in the inventory.
        if (!heeftKussen(p)) {
            Minigames.give(p, new ItemStack(DromenFeature.DROOMKUSSEN.get()));
            p.sendSystemMessage(Component.translatable("gui.guhs.dromen.reis.kussen")
                                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return true;
    }

    static void zetOp(ServerPlayer p, ServerLevel level, String eiland, DroomEilanden.Punt punt) {
        Vec3 plek = DroomEilanden.wereld(eiland, punt.plek());
        p.stopRiding();
        // Same level: teleportTo with no relative axes. Another level goes through a
        // TeleportTransition.
        if (p.level() == level) {
            // Zelfde dimensie: gewoon verplaatsen
            p.teleportTo(level, plek.x, plek.y, plek.z, Set.of(), punt.yaw(), 0f, true);
        } else {
            // Andere dimensie: via een TeleportTransition
            p.teleport(new TeleportTransition(level, plek, Vec3.ZERO, punt.yaw(), 0f, TeleportTransition.DO_NOTHING));
        }
        // Clear speed and fall distance so a fall that triggered the bubble does not carry on at
        // the arrival spot.
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        // Laatste points at the new island, so a later bubble brings the player back here.
        data(p).putString("Laatste", eiland);
        // Resets the 60-tick pier pause that steiger checks.
        data(p).putLong("Aangekomen", level.getGameTime()); // even je draai vinden voordat een steiger je meeneemt
    }

    /** Zweef naar het {@code eiland}; doet niets buiten de droom. */
    public static void zweef(ServerPlayer p, String eiland) {
        if (!(p.level() instanceof ServerLevel level) || !DromenFeature.isDroom(level)) return;
        DroomEilanden.zorg(level, eiland); // zorg dat het eiland er staat
        // Sent before zetOp at the old spot; the same call after zetOp lands at the new spot.
        level.sendParticles(ParticleTypes.BUBBLE_POP, p.getX(), p.getY() + 1, p.getZ(), 30, 0.6, 0.8, 0.6, 0.05);
        level.playSound(null, p.blockPosition(), SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE,
                SoundSource.PLAYERS, 1f, 1.2f);
        DroomsfeerFeature.fade(p, DroomsfeerFeature.Soort.ZWEEF, eiland);
        zetOp(p, level, eiland, DroomEilanden.opzet(eiland).aankomst());
        level.sendParticles(ParticleTypes.BUBBLE_POP, p.getX(), p.getY() + 1, p.getZ(), 30, 0.6, 0.8, 0.6, 0.05);
        level.playSound(null, p.blockPosition(), SoundEvents.BUBBLE_POP,
                SoundSource.PLAYERS, 1f, 1.1f);
    }

    static long sindsAankomst(ServerPlayer p) {
        // A missing Aangekomen counts as 0, so the result is the full game time.
        return p.level().getGameTime() - data(p).getLongOr("Aangekomen", 0);
    }

    /** Je slaapplek hier en nu — het bed waar je ligt, of de plek waar je staat. */
    private static void onthoudThuis(ServerPlayer p) {
        CompoundTag t = new CompoundTag();
        // If the player lies in a bed, home is 0.6 above the bed's bottom centre; otherwise it is
        // where they stand.
        BlockPos bed = p.getSleepingPos().orElse(null);
        Vec3 plek = bed != null
                    ? Vec3.atBottomCenterOf(bed).add(0, 0.6, 0) // boven op het bed
                    : p.position();
        // Saved as an identifier string; thuis parses it back.
        t.putString("Dim", p.level().dimension().identifier().toString());
        t.putDouble("X", plek.x);
        t.putDouble("Y", plek.y);
        t.putDouble("Z", plek.z);
        t.putFloat("Yaw", p.getYRot());
        t.putFloat("Pitch", p.getXRot());
        data(p).put("Thuis", t);
    }

    /** Wakker worden: terug naar je thuis-plek, of anders je respawnplek. Geeft {@code false} als je niet in de droom liep. */
    public static boolean wakker(ServerPlayer p) {
        if (!inDroom(p)) return false;
        // Work out the destination while still in the dream, before teleporting.
        TeleportTransition tr = thuis(p);
        DroomsfeerFeature.fade(p, DroomsfeerFeature.Soort.WAKKER, "");
        p.teleport(tr);
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        // Clear the effects right away instead of waiting for the next 10-tick check.
        DroomRegels.weg(p); // zweef-effecten opruimen
        DroomSlapen.wekGuh(p, true);
        // Handed back after the teleport, so the items reach the player at home.
        geefMeeTerug(p);
        p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 0.6f, 1.6f);
        return true;
    }

    /** De plek waar je ging slapen, of — als die wegvalt — je respawnplek. */
    static TeleportTransition thuis(ServerPlayer p) {
        CompoundTag t = data(p).getCompoundOrEmpty("Thuis");
        if (t.contains("Dim")) {
            // If the text does not parse, level stays null and the player goes to their respawn
            // spot instead.
            Identifier dim = Identifier.tryParse(t.getStringOr("Dim", ""));
            ServerLevel level = dim == null ? null : p.level().getServer()
                    .getLevel(ResourceKey.create(Registries.DIMENSION, dim));
            // Een thuis in de droom zelf telt niet.
            if (level != null && !DromenFeature.isDroom(level))
                return new TeleportTransition(level,
                        new Vec3(t.getDoubleOr("X", 0), t.getDoubleOr("Y", 0), t.getDoubleOr("Z", 0)),
                        Vec3.ZERO, t.getFloatOr("Yaw", 0), t.getFloatOr("Pitch", 0),
                        TeleportTransition.DO_NOTHING);
        }
        return p.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING);
    }

    // ---- wat je meeneemt ----------------------------------------------------------------

    /** Bewaar wat je meeneemt; een lege stack wist het. */
    static void bewaarMee(ServerPlayer p, ItemStack stack) {
        // An empty stack removes the key instead of storing an empty tag.
        if (stack.isEmpty()) data(p).remove("Mee");
        else data(p).put("Mee", Nbt.saveStack(p.registryAccess(), stack));
    }

    static ItemStack mee(ServerPlayer p) {
        return Nbt.parseStack(p.registryAccess(), data(p).getCompoundOrEmpty("Mee"));
    }

    /** Geef wat je meenam terug en wis het uit de opslag. */
    static void geefMeeTerug(ServerPlayer p) {
        ItemStack stack = mee(p);
        // Storage is cleared whether or not anything was carried.
        data(p).remove("Mee");
        if (!stack.isEmpty()) Minigames.give(p, stack);
    }

    // ---- het kussen ---------------------------------------------------------------------

    /** Het droomkussen: in de droom word je wakker, daarbuiten krijg je een melding. */
    static InteractionResult kussen(Level level, Player player) {
        // The client only reports success; the server does the waking.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            if (inDroom(sp)) wakker(sp);
            else sp.sendOverlayMessage(Component.translatable("gui.guhs.dromen.kussen.thuis")
                                               .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return InteractionResult.SUCCESS;
    }

    private static boolean heeftKussen(ServerPlayer p) {
        return p.getInventory().contains(new ItemStack(DromenFeature.DROOMKUSSEN.get()));
    }
}
