// Stand-in for Minecraft's GameTestHelper: only the members that the mod calls.
package net.minecraft.gametest.framework;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * What a game test works with: its own area of the level (positions relative to the area's origin),
 * assertions that throw a {@link GameTestAssertException}, and the ways a test ends or waits.
 */
public class GameTestHelper {
    private final GameTestInfo test;

    GameTestHelper(GameTestInfo test) {
        this.test = test;
    }

    public ServerLevel getLevel() {
        return test.getLevel();
    }

    public long getTick() {
        return test.getTick();
    }

    // ----- positions -----

    /** A position in the test's area, turned as the area is, in the level. */
    public BlockPos absolutePos(BlockPos relative) {
        BlockPos turned = relative;
        int sx = test.getSize().getX(), sz = test.getSize().getZ();
        for (int i = 0; i < (test.getRotationSteps() & 3); i++) {
            turned = new BlockPos(sz - 1 - turned.getZ(), turned.getY(), turned.getX());
            int t = sx;
            sx = sz;
            sz = t;
        }
        return test.getOrigin().offset(turned);
    }

    public Vec3 absoluteVec(Vec3 relative) {
        BlockPos block = BlockPos.containing(relative);
        BlockPos abs = absolutePos(block);
        Vec3 inBlock = relative.subtract(block.getX(), block.getY(), block.getZ());
        for (int i = 0; i < (test.getRotationSteps() & 3); i++) inBlock = new Vec3(1 - inBlock.z, inBlock.y, inBlock.x);
        return new Vec3(abs.getX() + inBlock.x, abs.getY() + inBlock.y, abs.getZ() + inBlock.z);
    }

    /** A position in the level, given relative to the test's area. */
    public BlockPos relativePos(BlockPos absolute) {
        BlockPos rel = absolute.subtract(test.getOrigin());
        int sx = test.getSize().getX(), sz = test.getSize().getZ();
        for (int i = 0; i < (test.getRotationSteps() & 3); i++) {
            int t = sx;
            sx = sz;
            sz = t;
        }
        for (int i = 0; i < (test.getRotationSteps() & 3); i++) {
            rel = new BlockPos(rel.getZ(), rel.getY(), sx - 1 - rel.getX());
            int t = sx;
            sx = sz;
            sz = t;
        }
        return rel;
    }

    /** The test's area in the level. */
    public AABB getBounds() {
        BlockPos o = test.getOrigin();
        boolean turned = (test.getRotationSteps() & 1) == 1;
        int sx = turned ? test.getSize().getZ() : test.getSize().getX();
        int sz = turned ? test.getSize().getX() : test.getSize().getZ();
        return new AABB(o.getX(), o.getY(), o.getZ(), o.getX() + sx, o.getY() + test.getSize().getY(), o.getZ() + sz);
    }

    // ----- blocks -----

    public void setBlock(BlockPos pos, Block block) {
        setBlock(pos, block.defaultBlockState());
    }

    public void setBlock(BlockPos pos, BlockState state) {
        getLevel().setBlock(absolutePos(pos), state, 3);
    }

    public void setBlock(int x, int y, int z, Block block) {
        setBlock(new BlockPos(x, y, z), block);
    }

    public void setBlock(int x, int y, int z, BlockState state) {
        setBlock(new BlockPos(x, y, z), state);
    }

    public BlockState getBlockState(BlockPos pos) {
        return getLevel().getBlockState(absolutePos(pos));
    }

    /** The block entity at the position, of the given class; a failed assertion when there is none. */
    public <T extends BlockEntity> T getBlockEntity(BlockPos pos, Class<T> type) {
        BlockEntity be = getLevel().getBlockEntity(absolutePos(pos));
        if (be == null) throw assertionException(pos, "Expected a block entity, got none");
        if (!type.isInstance(be)) {
            throw assertionException(pos, "Expected a block entity of " + type.getSimpleName() + ", got " + be.getClass().getSimpleName());
        }
        return type.cast(be);
    }

    /** The player uses the block at the position with the item in the main hand, else with an empty hand. */
    public void useBlock(BlockPos pos, ServerPlayer player) {
        BlockPos abs = absolutePos(pos);
        BlockState state = getLevel().getBlockState(abs);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(abs), Direction.NORTH, abs, true);
        InteractionResult result = state.useItemOn(player.getItemInHand(InteractionHand.MAIN_HAND), getLevel(), player,
                InteractionHand.MAIN_HAND, hit);
        // When neither call consumes the action, Minecraft's helper goes on to use the held item
        // on the block, but this stub stops after the empty-hand use.
        if (!result.consumesAction() && result instanceof InteractionResult.TryEmptyHandInteraction) {
            state.useWithoutItem(getLevel(), player, hit);
        }
    }

    // ----- entities -----

    public <E extends Entity> E spawn(EntityType<E> type, BlockPos pos) {
        return spawn(type, Vec3.atBottomCenterOf(pos));
    }

    public <E extends Entity> E spawn(EntityType<E> type, int x, int y, int z) {
        return spawn(type, new BlockPos(x, y, z));
    }

    public <E extends Entity> E spawn(EntityType<E> type, Vec3 pos) {
        E entity = type.create(getLevel(), EntitySpawnReason.STRUCTURE);
        if (entity == null) throw new GameTestAssertException("Failed to create entity " + type);
        Vec3 abs = absoluteVec(pos);
        entity.snapTo(abs.x, abs.y, abs.z, entity.getYRot(), entity.getXRot());
        // Minecraft's helper also marks a spawned mob as persistence-required so that it does not
        // despawn, but this stub leaves that flag unset.
        getLevel().addFreshEntity(entity);
        return entity;
    }

    /** Spawns a mob that does not think for itself: no AI of its own. */
    public <E extends net.minecraft.world.entity.Mob> E spawnWithNoFreeWill(EntityType<E> type, BlockPos pos) {
        E mob = spawn(type, pos);
        // Minecraft's helper clears the mob's goals and brain behaviours instead, while this stub
        // switches its AI off as a whole with setNoAi.
        mob.setNoAi(true);
        return mob;
    }

    /** A player of the given game mode at the test's origin, that is not put in the level. */
    public Player makeMockPlayer(GameType mode) {
        @SuppressWarnings({"unchecked", "rawtypes"})
        EntityType<Player> type = (EntityType) EntityType.PLAYER;
        Player player = new Player(type, getLevel()) {
            @Override public boolean isCreative() { return mode == GameType.CREATIVE; }
            @Override public boolean isSpectator() { return mode == GameType.SPECTATOR; }
        };
        // The UUID comes from the test's name, so each mock player of one test gets the same one,
        // whereas Minecraft's helper gives a random UUID.
        player.setGameProfile(new GameProfile(UUID.nameUUIDFromBytes(("test-mock-player" + test.getTestName())
                .getBytes(StandardCharsets.UTF_8)), "test-mock-player"));
        Vec3 at = Vec3.atBottomCenterOf(test.getOrigin());
        player.snapTo(at.x, at.y, at.z, 0, 0);
        return player;
    }

    /** A player that stands in the level at the test's origin and is on the server's player list. */
    public ServerPlayer makeMockServerPlayerInLevel() {
        @SuppressWarnings({"unchecked", "rawtypes"})
        EntityType<ServerPlayer> type = (EntityType) EntityType.PLAYER;
        ServerPlayer player = new ServerPlayer(type, getLevel());
        // a mock player has no client: its connection knows no payload channel
        player.connection = new net.minecraft.server.network.ServerGamePacketListenerImpl(player) {
            @Override public boolean hasChannel(net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?> t) { return false; }
        };
        // a mock player is no operator of the server, and starts in creative mode
        player.setPermissionLevel(0);
        player.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
        String name = "test-mock-player";
        // The UUID comes from the count of this test's mock players and the test's name, so it
        // repeats across runs, whereas Minecraft's helper uses a random UUID.
        player.setGameProfile(new GameProfile(UUID.nameUUIDFromBytes((name + test.mockPlayers.size() + test.getTestName())
                .getBytes(StandardCharsets.UTF_8)), name));
        Vec3 at = Vec3.atBottomCenterOf(test.getOrigin());
        player.snapTo(at.x, at.y, at.z, 0, 0);
        getLevel().addFreshEntity(player);
        getLevel().getServer().getPlayerList().placeNewPlayer(player);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(player));
        test.mockPlayers.add(player);
        return player;
    }

    // ----- assertions -----

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void assertTrue(Boolean condition, String message) {
        assertTrue(condition != null && condition, message);
    }

    public void assertFalse(boolean condition, String message) {
        if (condition) throw new GameTestAssertException(message);
    }

    public void assertFalse(Boolean condition, String message) {
        assertFalse(condition == null || condition, message);
    }

    public void assertBlockPresent(Block block, BlockPos pos) {
        BlockState state = getBlockState(pos);
        if (!state.is(block)) throw assertionException(pos, "Expected " + name(block) + ", got " + name(state.getBlock()));
    }

    public void assertBlockNotPresent(Block block, BlockPos pos) {
        if (getBlockState(pos).is(block)) throw assertionException(pos, "Did not expect " + name(block));
    }

    public <T extends Comparable<T>> void assertBlockProperty(BlockPos pos, Property<T> property, T value) {
        BlockState state = getBlockState(pos);
        if (!state.hasProperty(property)) throw assertionException(pos, "Expected property " + property.getName() + " on " + name(state.getBlock()));
        T actual = state.getValue(property);
        if (!Objects.equals(actual, value)) {
            throw assertionException(pos, "Expected " + property.getName() + " to be " + value + ", got " + actual);
        }
    }

    /** The number of the item in item entities within the distance of the position's centre. */
    public void assertItemEntityCountIs(Item item, BlockPos pos, double distance, int count) {
        Vec3 centre = Vec3.atCenterOf(absolutePos(pos));
        int found = 0;
        // This stub counts only items within a sphere about the block's centre, whereas
        // Minecraft's helper counts every live item entity in the block's box grown by the
        // distance, which is a cube.
        for (ItemEntity e : getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(centre, centre).inflate(distance))) {
            if (e.isAlive() && e.getItem().is(item) && e.position().distanceTo(centre) <= distance) found += e.getItem().getCount();
        }
        if (found != count) throw assertionException(pos, "Expected " + count + " of " + item + ", got " + found);
    }

    public GameTestAssertException assertionException(Component message) {
        return new GameTestAssertException(message.getString());
    }

    private GameTestAssertException assertionException(BlockPos pos, String message) {
        BlockPos abs = absolutePos(pos);
        return new GameTestAssertException(message + " at " + abs.toShortString() + " (relative " + pos.toShortString() + ")");
    }

    private static String name(Block block) {
        return block.getName().getString();
    }

    // ----- ending and waiting -----

    public void succeed() {
        test.succeed();
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    /** Passes the test at the first tick at which the check does not throw. */
    public void succeedWhen(Runnable check) {
        test.succeedWhen(check);
    }

    public void runAfterDelay(long ticks, Runnable action) {
        test.runAfterDelay(ticks, action);
    }

    public void onEachTick(Runnable action) {
        test.onEachTick(action);
    }

    public GameTestSequence startSequence() {
        return test.startSequence();
    }
}
