package nl.qualero.guhs.feature.einde2.vetbootje;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * De vouwbare heteluchtballon.
 *
 * <p>Een gegeven ballon-stapel is gebonden aan zijn eigenaar en een ballon-nummer; alleen de
 * stapel met het actuele nummer van de eigenaar vouwt uit. Stapels zonder eigenaar zijn altijd
 * geldig.
 */
public final class Heteluchtballon {

    /**
     * Advancement id. It is granted only when geef hands out the first balloon.
     */
    public static final String GEKREGEN = "einde2_vetbootje_ballon";

    public static boolean heeft(ServerPlayer player) {
        return Vetbootje.blad(player).ballon;
    }

    /**
     * Geef de ballon, eenmalig: zet hem op het blad, geeft een aan de speler gebonden stapel
     * en kent de advancement toe.
     */
    public static void geef(ServerPlayer player) {
        Vloot.Boot boot = Vetbootje.blad(player);

        // A second call does nothing and gives no extra stack. Use opnieuw for a replacement.
        if (boot.ballon) {
            return;
        }

        boot.ballon = true;
        // Numbering starts at 1. A bound stack without "Nr" reads as 0 and never matches.
        boot.ballonNr = 1;

        boot.eigenaarNaam = player.getGameProfile().name();

        // The sheet is saved before the stack is given, so the stack's number is already the
        // current one.
        boot.bewaar();

        Minigames.give(player, stapel(player.getUUID(), boot.ballonNr));

        GuhAdvancements.grant(player, GEKREGEN);

        player.sendSystemMessage(Component.translatable("gui.guhs.einde2_vetbootje.ballon.gekregen")
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * Een nieuwe ballon voor wie er al een had. Het nummer gaat omhoog, dus oudere stapels
     * worden ongeldig.
     */
    public static boolean opnieuw(ServerPlayer player) {
        Vloot.Boot boot = Vetbootje.blad(player);

        // Returns false if the player never got a balloon. Then geef has to come first.
        if (!boot.ballon) {
            return false;
        }

        // For example, 2 becomes 3. A stack still carrying Nr 2 now fails geldig.
        boot.ballonNr++;

        boot.bewaar();

        Minigames.give(player, stapel(player.getUUID(), boot.ballonNr));

        return true;
    }

    /** Een ballon-stapel, gebonden aan {@code eigenaar}/{@code nr} — of anoniem zonder eigenaar. */
    public static ItemStack stapel(@Nullable UUID eigenaar, int nr) {
        ItemStack stack = new ItemStack(E2VetbootjeFeature.HETELUCHTBALLON_ITEM.get());

        // Without an owner there is no custom data, so eigenaar reads null and the stack is always
        // valid.
        if (eigenaar != null) {
            CompoundTag tag = new CompoundTag();

            tag.store("Eigenaar", UUIDUtil.CODEC, eigenaar);
            tag.putInt("Nr", nr);

            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }

        return stack;
    }

    /** Op wiens naam deze ballon staat — `null` zonder eigenaar. */
    @Nullable
    public static UUID eigenaar(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);

        return data == null ? null : data.copyTag().read("Eigenaar", UUIDUtil.CODEC).orElse(null);
    }

    /** Het ballon-nummer van deze stapel; 0 zonder gegevens. */
    static int nr(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);

        return data == null ? 0 : data.copyTag().getIntOr("Nr", 0);
    }

    /** Nog geldige ballon voor {@code eigenaar}? (Eigenaarloze ballons zijn altijd geldig.) */
    public static boolean geldig(MinecraftServer server, @Nullable UUID eigenaar, int nr) {
        if (eigenaar == null) {
            return true;
        }

        // If the owner's sheet has ballon false, every stack of that owner is invalid, whatever
        // its number.
        Vloot.Boot boot = Vloot.van(server).boot(eigenaar);

        return boot.ballon && boot.ballonNr == nr;
    }

    /**
     * Vouw de ballon uit op {@code plek}. Geeft null als de stapel ongeldig is, de entiteit
     * niet gemaakt kan worden of er geen ruimte is.
     */
    @Nullable
    public static HeteluchtballonEntity vouwUit(ServerLevel level, Vec3 plek, float yaw, ItemStack stack) {
        UUID eigenaar = eigenaar(stack);

        // Validity is checked before any entity is made, so an invalid stack costs nothing.
        if (!geldig(level.getServer(), eigenaar, nr(stack))) {
            return null;
        }

        HeteluchtballonEntity ballon = E2VetbootjeFeature.HETELUCHTBALLON.get()
                .create(level, EntitySpawnReason.TRIGGERED);

        if (ballon == null) {
            return null;
        }

        // Position first, because the collision checks below use the bounding box at this spot.
        ballon.snapTo(plek.x, plek.y, plek.z, yaw, 0.0F);

        // Ruimte op de plek zelf en anderhalf blok erboven.
        if (!level.noCollision(ballon, ballon.getBoundingBox().deflate(0.05)) ||
                !level.noCollision(ballon.getBoundingBox().move(0.0, 1.5, 0.0))) {
            // The entity was never added to the level, so discarding it only drops it.
            ballon.discard();

            return null;
        }

        // The entity keeps the stack's owner and number.
        ballon.zetEigenaar(eigenaar);
        ballon.nr = nr(stack);

        level.addFreshEntity(ballon);

        // A null player sends the sound to every nearby player, the user included.
        level.playSound(null, ballon.blockPosition(), E2VetbootjeFeature.VOUW.get(),
                SoundSource.NEUTRAL, 0.9F, 0.9F);

        return ballon;
    }

    private Heteluchtballon() {
    }
}
