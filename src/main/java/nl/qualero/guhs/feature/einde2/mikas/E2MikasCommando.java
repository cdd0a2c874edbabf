package nl.qualero.guhs.feature.einde2.mikas;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.registry.ModItems;

/** Testcommando /guhs einde2 mikas toon: bouwt een podium naast de speler met Ender Mika, een Kaasmijt, drie Schuilguhen en twee schuildozen. Alleen buiten productie. */
final class E2MikasCommando {

    /** Listener voor toevoegen van de commands aan dispatchers */
    static void register(RegisterCommandsEvent event) {
        // In production the command is never registered.
        if (FMLEnvironment.isProduction()) return;

        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("einde2")
                        .then(Commands.literal("mikas")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("toon").executes(ctx -> toon(ctx.getSource()))))));
    }

    private static int toon(CommandSourceStack source) throws CommandSyntaxException {
        // Fails with a command error when the source is not a player.
        ServerPlayer speler = source.getPlayerOrException();
        ServerLevel level = source.getLevel();
        // The corner sits five blocks toward -x, four toward +z and one below the player's feet.
        // The floor is therefore level with the block they stand on.
        final BlockPos o = speler.blockPosition().offset(-5, -1, 4);
        var korst = BuiltInRegistries.BLOCK.getValue(Guhs.id("kaaskorst_stenen")).defaultBlockState();

        // Podium: korstvloer, korstwand achteraan en een deels korsten plafond, de rest lucht.
        for (int x = 0; x < 11; x++) {
            for (int z = 0; z < 7; z++) {
                level.setBlock(o.offset(x, 0, z), korst, Block.UPDATE_ALL);
                for (int y = 1; y <= 5; y++) {
                    level.setBlock(o.offset(x, y, z), z == 6 || (y == 5 && z >= 4) ? korst : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }

        // Ender Mika als handelaar, met kaasknabbels in de hand.
        var mika = zet(level, E2MikasFeature.ENDER_MIKA.get(), o.offset(2, 1, 3), 180);
        mika.setHandelaar(true);
        mika.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.KAAS_KNABBELS.get()));

        // Kaasmijt zonder AI.
        var mijt = zet(level, E2MikasFeature.KAASMIJT.get(), o.offset(4, 1, 2), 180);
        mijt.setPersistenceRequired();
        mijt.setNoAi(true);

        // Schuilguhen, elk aan een eigen kant vast.
        zet(level, E2MikasFeature.SCHUILGUH.get(), o.offset(6, 1, 3), 180).setAttachFace(Direction.DOWN);
        // This one is placed against the back wall at z 6, hence SOUTH. The next hangs under the
        // ceiling at y 5, hence UP.
        zet(level, E2MikasFeature.SCHUILGUH.get(), o.offset(8, 3, 5), 0).setAttachFace(Direction.SOUTH);
        zet(level, E2MikasFeature.SCHUILGUH.get(), o.offset(5, 4, 5), 0).setAttachFace(Direction.UP);

        // Twee schuildozen, de tweede open; de eerste krijgt kaasknabbels.
        var doos = E2MikasFeature.SCHUILDOOS.get().defaultBlockState();
        level.setBlock(o.offset(9, 1, 2), doos, Block.UPDATE_ALL);
        level.setBlock(o.offset(9, 1, 4), doos.setValue(SchuildoosBlock.OPEN, true), Block.UPDATE_ALL);
        // Slot 0 is filled only if the placed block produced a SchuildoosBlockEntity.
        if (level.getBlockEntity(o.offset(9, 1, 2)) instanceof SchuildoosBlockEntity b) {
            b.setItem(0, new ItemStack(ModItems.KAAS_KNABBELS.get(), 16));
        }

        source.sendSuccess(() -> Component.literal("einde2 mikas: the stage stands at " + o.toShortString()), false);
        return 1;
    }

    /** Zet het opgegeven Mob bij de gegeven Pos in de gegeven Level met de gegeven Yaw. */
    private static <T extends Mob> T zet(ServerLevel level, EntityType<T> type, net.minecraft.core.BlockPos at, float yaw) {
        var mob = type.create(level, EntitySpawnReason.COMMAND);
        // The 0.5 offsets centre the mob on the block.
        mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0);
        mob.setPersistenceRequired();
        level.addFreshEntity(mob);
        return mob;
    }

    private E2MikasCommando() {
    }
}
