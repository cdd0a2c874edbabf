/*
 * Keeps each player's weather unlocks as lists of string ids in the quest save data returned by
 * GuhQuests.saved, under two keys. KEY holds the unlocked weathers and GEKREGEN the weathers whose
 * jar has already been handed out. heeft counts weathers flagged altijd as unlocked without
 * storing them. ontgrendel and potjeEenmalig add ids with sounds, particles or messages, voegToe
 * adds silently, and wis clears both lists. Every check rereads the stored list through ids.
 */
package nl.qualero.guhs.feature.weer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.kleding.KledingFeature;
import nl.qualero.guhs.quest.GuhQuests;

public final class WeerUnlocks {

    /**
     * Save-data key of the list of unlocked weather ids.
     */
    public static final String KEY = "guhs_weertjes";
    /** Weertjes waarvan het potje al eens is uitgedeeld. */
    public static final String GEKREGEN = "guhs_weerpotjes_gekregen";

    private WeerUnlocks() {
    }

    /** Heeft deze speler dit weertje (of is het altijd beschikbaar)? */
    public static boolean heeft(Player player, Weertje w) {
        // The altijd flag short-circuits, so always-available weathers never need a stored entry;
        // otherwise the whole list is read and searched on each call.
        return w.altijd || ids(player, KEY).contains(w.id());
    }

    public static Set<Weertje> alle(Player player) {
        Set<Weertje> out = EnumSet.noneOf(Weertje.class);
        for (Weertje w : Weertje.values()) {
            if (heeft(player, w)) {
                out.add(w);
            }
        }
        return out;
    }

    /** Ontgrendel een weertje; {@code true} als het nieuw was. */
    public static boolean ontgrendel(ServerPlayer player, Weertje w) {
        // An owned weather only gets a refusal message and sound, and false tells the caller, such
        // as WeerVadserBlock, not to use up the jar.
        if (heeft(player, w)) {
            player.sendOverlayMessage(Component.translatable("gui.guhs.weer.al_gehad",
                            Component.translatable(w.key()))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            player.level().playSound(null, player.blockPosition(),
                    SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.5f, 1.6f);
            return false;
        }
        // The id is stored before any effect plays, so the feedback below always follows a
        // successful unlock.
        voegToe(player, w);
        ServerLevel level = player.level();
        level.playSound(null, player.blockPosition(), SoundEvents.CHICKEN_EGG, SoundSource.PLAYERS,
                1f, 1.4f);
        level.playSound(null, player.blockPosition(),
                KledingFeature.ONTGRENDEL_SOUND.get(), SoundSource.PLAYERS, 1f, 1.1f);
        level.sendParticles(KledingFeature.CONFETTI.get(), player.getX(),
                player.getY() + 1.6, player.getZ(), 40, 0.5, 0.3, 0.5, 0.15);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, player.getX(), player.getY() + 1.0,
                player.getZ(), 12, 0.6, 0.6, 0.6, 0.0);
        player.sendSystemMessage(Component.translatable("gui.guhs.weer.ontgrendeld",
                        Component.translatable(w.key()).withStyle(ChatFormatting.GOLD))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** Voegt het weertje stil toe aan de ontgrendelingen. */
    public static void voegToe(Player player, Weertje w) {
        // Same test as heeft, so ids are never duplicated and altijd weathers are never written.
        if (w.altijd || ids(player, KEY).contains(w.id())) {
            return;
        }
        ListTag lijst = GuhQuests.saved(player).getListOrEmpty(KEY);
        lijst.add(StringTag.valueOf(w.id()));
        // Putting the list back makes sure it is stored even when the key did not exist yet and
        // getListOrEmpty returned a fresh empty list.
        GuhQuests.saved(player).put(KEY, lijst);
    }

    /** Alle ontgrendelingen en uitgedeelde potjes wissen. */
    public static void wis(Player player) {
        GuhQuests.saved(player).remove(KEY);
        // GEKREGEN is cleared too, so after a wipe each weather's one-time jar can be handed out
        // again.
        GuhQuests.saved(player).remove(GEKREGEN);
    }

    /**
     * Geeft eenmalig per weertje en speler een potje, zolang het weertje nog niet
     * ontgrendeld is. Geeft {@code true} als er een potje is gegeven.
     */
    public static boolean potjeEenmalig(ServerPlayer player, Weertje w) {
        // No jar is given for a weather that is already unlocked or was given once before. The id
        // is recorded before the item is given, so each player gets at most one jar per weather
        // until wis runs.
        if (heeft(player, w) || ids(player, GEKREGEN).contains(w.id())) {
            return false;
        }
        ListTag lijst = GuhQuests.saved(player).getListOrEmpty(GEKREGEN);
        lijst.add(StringTag.valueOf(w.id()));
        GuhQuests.saved(player).put(GEKREGEN, lijst);
        Minigames.give(player,
                new ItemStack(WeerFeature.potje(w)));
        player.sendSystemMessage(Component.translatable("gui.guhs.weer.potje_gekregen",
                        Component.translatable(w.key()).withStyle(ChatFormatting.GOLD))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    public static List<String> ontgrendeldeIds(Player player) {
        // Returns a separate list, so callers can change it without touching the save data.
        return new ArrayList<>(ids(player, KEY));
    }

    private static List<String> ids(Player player, String key) {
        ListTag lijst = GuhQuests.saved(player).getListOrEmpty(key);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lijst.size(); i++) {
            // An entry that cannot be read as a string gets the fallback value instead of raising
            // an error.
            out.add(lijst.getStringOr(i, ""));
        }
        return out;
    }
}
