package nl.qualero.guhs.feature.guhwinter.kern;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * Items en blokken uit de smelt-tags verdwijnen zodra de winter afgelopen is, met een sissend geluid
 * en wat waterdruppels. De tags bepalen wat er smelt.
 */
public final class Smelten {
    /**
     * Radius in chunks around each player, so 4 covers a 9 by 9 square of 81 chunks per player.
     */
    public static final int STRAAL = 4;
    /** Hoeveel chunks uit de wachtrij per serverticket worden nagelopen. */
    private static final int CHUNKS_PER_TICK = 8;
    /**
     * Filled by opChunk and drained by wachtrij. The queue is thread-safe, so adding and polling
     * need no lock.
     */
    private static final Queue<Wacht> WACHT = new ConcurrentLinkedQueue<>();
    /** Gate: alleen als de winter afgelopen is wordt er gesmolten. */
    static volatile boolean afgelopen;

    /**
     * Only the dimension key and packed chunk position are kept, not the chunk itself. The chunk
     * is looked up again when the entry is processed.
     */
    private record Wacht(ResourceKey<Level> dim, long chunk) {}

    private Smelten() {}

    /**
     * An empty stack never melts.
     */
    static boolean smelt(ItemStack stack) {
        return !stack.isEmpty() && stack.is(KernRegistry.SMELT);
    }

    /** Maakt de smeltes van een speler op en geeft hoeveel verschillende soorten er weggingen. */
    public static int speler(ServerPlayer p) {
        Map<Item, ItemStack> weg = new LinkedHashMap<>();
        var inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (smelt(s)) {
                // putIfAbsent keeps only the first stack of each item type, so two stacks of the
                // same item count as one kind and give one message. The copy is taken before the
                // slot is emptied.
                weg.putIfAbsent(s.getItem(), s.copy());
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
        // en de stack aan de muis
        ItemStack hand = p.containerMenu.getCarried();
        if (smelt(hand)) {
            weg.putIfAbsent(hand.getItem(), hand.copy());
            p.containerMenu.setCarried(ItemStack.EMPTY);
        }

        // Changes are only marked and synced when something was actually removed.
        if (!weg.isEmpty()) {
            inv.setChanged();
            p.containerMenu.broadcastChanges();
        }
        meld(p, weg);
        return weg.size();
    }

    /**
     * Maakt de smeltes op in de slots van een container-menu. Geeft de slots vrij + dezelfde
     * boodschap. Geeft hoeveel soorten er weggingen.
     */
    public static int menu(ServerPlayer p, AbstractContainerMenu menu) {
        Map<Item, ItemStack> weg = new LinkedHashMap<>();
        for (Slot slot : menu.slots) {
            ItemStack s = slot.getItem();
            if (smelt(s)) {
                weg.putIfAbsent(s.getItem(), s.copy());
                slot.set(ItemStack.EMPTY);
            }
        }
        if (!weg.isEmpty()) {
            menu.broadcastChanges();
        }
        meld(p, weg);
        return weg.size();
    }

    private static void meld(ServerPlayer p, Map<Item, ItemStack> weg) {
        if (weg.isEmpty()) return;
        for (ItemStack s : weg.values()) {
            // één bericht per gesmolten soort
            p.sendSystemMessage(Component.translatable("guhwinter.kern.smelt.item", s.getHoverName())
                    .withStyle(ChatFormatting.AQUA));
        }
        // een zacht sissen
        p.level().playSound(null, p.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS,
                0.35f, 1.7f);
        // Droplets appear about 1.2 blocks above the player's feet, 12 in total.
        p.level().sendParticles(ParticleTypes.FALLING_WATER, p.getX(), p.getY() + 1.2, p.getZ(),
                12, 0.35, 0.4, 0.35, 0.0);
    }

    // --- event-handlers -----------------------------------------------------------------

    /** Een container opent (server-kant): maak de smeltes erin op. */
    static void opContainer(PlayerContainerEvent.Open e) {
        // Only server players are handled, so nothing is removed on the client side.
        if (afgelopen && e.getEntity() instanceof ServerPlayer p) menu(p, e.getContainer());
    }

    /** Een item-entity komt de wereld in: houd hem tegen als hij smelt. */
    static void opEntiteit(EntityJoinLevelEvent e) {
        if (afgelopen && !e.getLevel().isClientSide()
                && e.getEntity() instanceof ItemEntity item && smelt(item.getItem())) {
            // Cancelling stops the item entity from entering the world, so a dropped melting item
            // disappears straight away.
            e.setCanceled(true);
        }
    }

    /** Zit er minstens één blok in de smelt-blok-tag? Zo niet, dan hoeven er geen chunks nagelopen te worden. */
    static boolean blokkenBestaan() {
        return BuiltInRegistries.BLOCK
                .getTagOrEmpty(KernRegistry.SMELT_BLOK).iterator().hasNext();
    }

    /** Onthoudt een geladen chunk; de wachtrij loopt hem later na. */
    static void opChunk(ChunkEvent.Load e) {
        // Only fully loaded LevelChunks are queued. Other chunk kinds from the load event are
        // skipped.
        if (afgelopen && e.getLevel() instanceof ServerLevel level && e.getChunk() instanceof LevelChunk) {
            WACHT.add(new Wacht(level.dimension(), e.getChunk().getPos().pack()));
        }
    }

    /** Loopt een stuk van de wachtrij door (server-tick). Smal genoeg om lag te vermijden. */
    static void wachtrij(MinecraftServer server) {
        // Clearing the queue throws away chunks queued earlier, and they are not revisited later.
        // After that, only rondSpelers reaches them.
        if (!afgelopen) { WACHT.clear(); return; }
        // zonder blokken in de smelt-tag valt er niets te doen
        if (!blokkenBestaan()) { WACHT.clear(); return; }
        // At most 8 chunks are handled per tick, and the rest wait for later ticks.
        for (int n = 0; n < CHUNKS_PER_TICK && !WACHT.isEmpty(); n++) {
            Wacht w = WACHT.poll();
            ServerLevel level = server.getLevel(w.dim());
            if (level == null) continue;
            ChunkPos c = ChunkPos.unpack(w.chunk());
            // getChunkNow does not load chunks. An entry whose chunk was unloaded in the meantime
            // is dropped.
            LevelChunk chunk = level.getChunkSource().getChunkNow(c.x(), c.z());
            if (chunk != null) chunk(level, chunk);
        }
    }

    /** Loopt de chunks rond alle spelers na. Geeft hoeveel blokken er weggingen. */
    public static int rondSpelers(MinecraftServer server) {
        if (!blokkenBestaan()) return 0;
        int n = 0;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            ServerLevel level = p.level();
            ChunkPos c = p.chunkPosition();
            for (int dx = -Smelten.STRAAL; dx <= Smelten.STRAAL; dx++) {
                for (int dz = -Smelten.STRAAL; dz <= Smelten.STRAAL; dz++) {
                    LevelChunk chunk = level.getChunkSource().getChunkNow(c.x() + dx, c.z() + dz);
                    // Overlapping player areas are scanned twice, but the second pass finds only
                    // air, so n is not counted double.
                    if (chunk != null) n += chunk(level, chunk);
                }
            }
        }
        return n;
    }

    /** Haalt alle smelt-blokken uit een chunk weg, met wat deeltjes. Geeft hoeveel blokken er weggingen. */
    public static int chunk(ServerLevel level, LevelChunk chunk) {
        var secties = chunk.getSections();
        int x0 = chunk.getPos().getMinBlockX();
        int z0 = chunk.getPos().getMinBlockZ();
        // Positions are collected first and removed afterwards, so no section is changed while it
        // is being read.
        List<BlockPos> weg = new ArrayList<>();
        for (int i = 0; i < secties.length; i++) {
            var sectie = secties[i];
            if (sectie == null || sectie.hasOnlyAir()) continue;
            // A cheap palette check skips sections that cannot hold a melting block.
            if (!sectie.maybeHas(Smelten::smeltBlok)) continue;
            // This converts the section index to a world Y. For example, section Y of -4 gives y0
            // = -64.
            int y0 = chunk.getSectionYFromSectionIndex(i) << 4;
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                if (smeltBlok(sectie.getBlockState(x, y, z)))
                    weg.add(new BlockPos(x0 + x, y0 + y, z0 + z));
            }
        }
        for (BlockPos p : weg) {
            // A waterlogged block leaves its water behind.
            level.removeBlock(p, false);
            // met een deeltje, zodat een speler het smelten ziet
            level.sendParticles(ParticleTypes.FALLING_WATER,
                    p.getX() + 0.5, p.getY() + 0.6, p.getZ() + 0.5, 4, 0.3, 0.2, 0.3, 0.0);
        }
        return weg.size();
    }

    static boolean smeltBlok(BlockState s) {
        return s.is(KernRegistry.SMELT_BLOK);
    }
}
