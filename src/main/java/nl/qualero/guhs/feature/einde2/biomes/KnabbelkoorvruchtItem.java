/*
 * Makes a food item that sends the eater to a random spot near where they ate it. finishUsingItem
 * first runs the normal eating handling, then calls flits on the server side only. flits tries up
 * to 16 random targets within a cube BEREIK wide around the eater. It stops at the first one
 * randomTeleport accepts. After a successful jump it sends a teleport game event and a sound,
 * resets the fall state and grants a guide entry to players. In every case it passes the starting
 * position to Kaasmijten.uitVrucht.
 */
package nl.qualero.guhs.feature.einde2.biomes;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.mikas.Kaasmijten;
import nl.qualero.guhs.feature.gids.GidsFeature;

/**
 * Knabbelkoorvrucht: wie hem opeet, flitst naar een willekeurige plek in de buurt.
 */
public class KnabbelkoorvruchtItem extends Item {

    /** Breedte van het gebied (per as) waarbinnen geflitst wordt. */
    public static final double BEREIK = 9.0;

    public KnabbelkoorvruchtItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        // Adds one grey line from the translation key of the item's description id with ".lore"
        // appended.
        tooltip.accept(Component.translatable(getDescriptionId() + ".lore").withStyle(ChatFormatting.GRAY));
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // The parent handles eating and returns the leftover stack, and that stack is what this
        // method returns.
        ItemStack rest = super.finishUsingItem(stack, level, entity);
        if (level instanceof ServerLevel server)
            flits(server, entity);
        return rest;
    }

    /** Flitst {@code eter} naar een willekeurige plek binnen {@link #BEREIK}; geeft terug of dat lukte. */
    public static boolean flits(ServerLevel level, LivingEntity eter) {
        Vec3 van = eter.position();
        boolean weg = false;
        for (int poging = 0; poging < 16 && !weg; poging++) {
            // Each axis gets an offset in [-4.5, 4.5); y is clamped between the level's lowest y
            // and the top of its logical height.
            double x = eter.getX() + (eter.getRandom().nextDouble() - 0.5) * BEREIK;
            double y = Mth.clamp(eter.getY() + (eter.getRandom().nextDouble() - 0.5) * BEREIK,
                    level.getMinY(), level.getMinY() + level.getLogicalHeight() - 1);
            double z = eter.getZ() + (eter.getRandom().nextDouble() - 0.5) * BEREIK;
            // The eater is taken off its mount before the try, even if every later attempt fails.
            if (eter.isPassenger())
                eter.stopRiding();
            weg = eter.randomTeleport(x, y, z, true);
        }
        if (weg) {
            // The event is placed at the starting position, and the sound at the new one, with a
            // pitch between 0.9 and 1.1.
            level.gameEvent(GameEvent.TELEPORT, van, GameEvent.Context.of(eter));
            level.playSound(null, eter.getX(), eter.getY(), eter.getZ(),
                    E2BiomesFeature.VRUCHT_FLITS.get(), SoundSource.PLAYERS, 0.8F, 0.9F + eter.getRandom().nextFloat() * 0.2F);
            eter.resetFallDistance();
            eter.resetCurrentImpulseContext();
            if (eter instanceof ServerPlayer speler)
                GidsFeature.grant(speler, "guheinde/einde2_biomes_flits");
        }
        // Runs whether or not the jump worked; non-players pass null as the player.
        Kaasmijten.uitVrucht(level, van, eter instanceof ServerPlayer speler ? speler : null);
        return weg;
    }
}
