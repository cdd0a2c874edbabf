/*
 * A block whose block entity, on the server, services once a second the machines near it that
 * carry a marker compound in their persistent data. Kern.tick drives it: once per load it calls
 * uitbouw to find the hall, build the extension while its saved version is still 0, and protect
 * it. It then rebuilds the machine list through zoek when the 600-tick timer runs out or the list
 * is empty, and passes each machine to verzorg. verzorg reads the marker's keys to refill or empty
 * storage and tanks, adopt stations, seat Guhs and chop trees.
 */
package nl.qualero.guhs.feature.techbeurs;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import nl.qualero.guhs.feature.techsaus.SausMachineBlockEntity;
import nl.qualero.guhs.feature.vadskracht.Kisten;
import nl.qualero.guhs.feature.vadskracht.Meerblok;
import nl.qualero.guhs.feature.vadskracht.Sauzen;

/** De beheerder van de beurs: houdt de gemerkte machines in de buurt bevoorraad, leeg en bemand,
 * en bouwt en beschermt de uitbouw van de hal. */
public class BeursBeheer extends BaseEntityBlock {

    public static final MapCodec<BeursBeheer> CODEC = simpleCodec(BeursBeheer::new);

    /** Reikwijdte (blokken). */
    public static final int BEREIK = 48;
    /**
     * Vertical reach: marked machines are found at most 24 blocks above or below the manager,
     * against 48 horizontally.
     */
    public static final int HOOG = 24;
    /** Elke hoeveel ticks de beheerder ronddoet (1 per seconde). */
    static final int ELKE = 20;
    /** Na hoeveel ticks de gemerkte machines opnieuw gezocht worden. */
    static final int OPNIEUW = 600;
    /** Sleutel in de persistente data van een gemerkte machine. */
    public static final String MERK = "guhs_beurs";
    /** Eigenaar van de Guhs die de beurs bemannen. */
    public static final UUID EIGENAAR = UUID.fromString("6775682d-6265-7572-732d-000000000001");

    public BeursBeheer(BlockBehaviour.Properties p) { super(p); }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new Kern(pos, state); }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Only the server gets a ticker; the lambda hands each tick to Kern when the block entity
        // and level have the expected types.
        return level.isClientSide() ? null : (l, pos, s, be) -> {
            if (be instanceof Kern k && l instanceof ServerLevel sl) k.tick(sl);
        };
    }

    /**
     * Per-manager state: the marked-machine list, adopted stations, tree timers and two round
     * counters. Only the extension version is written to disk.
     */
    public static class Kern extends BlockEntity {
        /** Per ontdekte machine de plek. */
        private final List<BlockPos> gemerkt = new ArrayList<>();
        /** Stations die we al geadopteerd hebben. */
        private final java.util.Set<BlockPos> geadopteerd = new java.util.HashSet<>();
        private int teller;
        /**
         * Ticks left until the next search; it starts at 0, so the first round always searches.
         */
        private int zoekTeller;

        public Kern(BlockPos pos, BlockState state) {
            super(TechbeursFeature.BEURS_BEHEER_BE.get(), pos, state);
        }

        void tick(ServerLevel level) {
            if (++teller < ELKE) return;
            teller = 0;
            // Eén keer per laden de uitbouw bekijken, niet op een testserver.
            if (!uitbouwBekeken && !(level.getServer() instanceof GameTestServer)) {
                uitbouwBekeken = true;
                uitbouw(level);
            }
            // Searches when the timer has run out, and also every round while the list is empty.
            // After a search the timer is 600 and drops 20 per round, so the next timed search
            // comes 600 ticks later.
            if (zoekTeller <= 0 || gemerkt.isEmpty()) {
                zoek(level);
                zoekTeller = OPNIEUW;
            }
            zoekTeller -= ELKE;

            // Machines in unloaded chunks, or whose block entity is gone, are skipped this round
            // but stay in the list until the next search.
            for (BlockPos p : gemerkt) {
                if (level.isLoaded(p)
                        && level.getBlockEntity(p) instanceof BlockEntity be && !be.isRemoved()) {
                    // Eén fout mag de hele hal niet stoppen: de volgende machine krijgt z'n beurt.
                    try { verzorg(level, be); } catch (RuntimeException ignored) {}
                }
            }
        }

        // --- De uitbouw ------------------------------------------------------------------

        @Nullable private BeursUitbouw.Hal hal;
        private int uitbouw;
        /** Of de uitbouw sinds het laden al bekeken is. Geheugen-only. */
        private boolean uitbouwBekeken;

        /** Vind de hal, bouw waar nodig de uitbouw en bescherm die; geeft terug of er gebouwd is. */
        public boolean uitbouw(ServerLevel level) {
            // When no hall is found, hal stays null, so zoek scans only the normal reach and
            // nothing is protected.
            hal = BeursUitbouw.vind(level, worldPosition);
            if (hal == null) return false;

            boolean gestempeld = false;
            // Builds only while the version is below 1. On success the version becomes 1 and is
            // marked changed so it is saved. The timer and list are also cleared, so the search
            // later in this same tick picks up machines in the new pieces.
            if (uitbouw < 1 && BeursUitbouw.bouw(level, hal, uitbouw == 0)) {
                uitbouw = 1;
                setChanged();
                gestempeld = true;
                // Nieuwe machines erbij: meteen herlezen.
                zoekTeller = 0;
                gemerkt.clear();
            }
            // Staat er niets, geef de hal weer vrij.
            if (uitbouw > 0) BeursUitbouw.bescherm(level, hal);
            else hal = null;
            return gestempeld;
        }

        public int uitbouwVersie() { return uitbouw; }

        @Override
        protected void loadAdditional(ValueInput in) {
            super.loadAdditional(in);
            // A missing "Uitbouw" tag reads as 0, so a fresh manager tries to build on its first
            // check after loading.
            uitbouw = in.getIntOr("Uitbouw", 0);
        }

        @Override
        protected void saveAdditional(ValueOutput uit) {
            super.saveAdditional(uit);
            uit.putInt("Uitbouw", uitbouw);
        }

        /**
         * Rebuilds the list from scratch. Chunks that getChunkNow does not return are skipped, so
         * the search never loads chunks.
         */
        void zoek(ServerLevel level) {
            gemerkt.clear();
            // Alleen geladen chunks.
            int cx0 = worldPosition.getX() - BEREIK >> 4, cx1 = worldPosition.getX() + BEREIK >> 4;
            int cz0 = worldPosition.getZ() - BEREIK >> 4, cz1 = worldPosition.getZ() + BEREIK >> 4;
            for (int cx = cx0; cx <= cx1; cx++) for (int cz = cz0; cz <= cz1; cz++) {
                net.minecraft.world.level.chunk.LevelChunk chunk =
                        level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    BlockPos p = be.getBlockPos();
                    // The chunks cover more than the reach, so each block entity is checked again
                    // against ±48 horizontally and ±24 vertically and must carry the marker key.
                    if (Math.abs(p.getX() - worldPosition.getX()) <= BEREIK
                            && Math.abs(p.getZ() - worldPosition.getZ()) <= BEREIK
                            && Math.abs(p.getY() - worldPosition.getY()) <= HOOG
                            && be.getPersistentData().contains(MERK)) {
                        gemerkt.add(p.immutable());
                    }
                }
            }
            // En in de stukken van de uitbouw, ook buiten het bereik.
            if (hal != null) for (BeursUitbouw.Stuk s : BeursUitbouw.STUKKEN) {
                // Each extension piece's box is scanned too, even beyond the reach; positions
                // already found are not added twice.
                var doos = hal.doos(s);
                for (int cx = doos.minX() >> 4; cx <= doos.maxX() >> 4; cx++)
                 for (int cz = doos.minZ() >> 4; cz <= doos.maxZ() >> 4; cz++) {
                    net.minecraft.world.level.chunk.LevelChunk chunk =
                            level.getChunkSource().getChunkNow(cx, cz);
                    if (chunk == null) continue;
                    for (BlockEntity be : chunk.getBlockEntities().values()) {
                        BlockPos p = be.getBlockPos();
                        if (doos.isInside(p) && be.getPersistentData().contains(MERK)
                                && !gemerkt.contains(p)) gemerkt.add(p.immutable());
                    }
                 }
            }
        }

        public List<BlockPos> gemerkt() { return List.copyOf(gemerkt); }

        // --- Het beheer ------------------------------------------------------------------

        /** Voert de opdrachten uit het merk van een machine uit: bijvullen, leegmaken, sauzen,
         * stations adopteren, Guhs neerzetten en bomen hakken. */
        private void verzorg(ServerLevel level, BlockEntity be) {
            // If the marker is not a compound, an empty tag results and every order below keeps
            // its default of doing nothing.
            CompoundTag r = be.getPersistentData().getCompoundOrEmpty(MERK);
            BlockPos p = be.getBlockPos();

            // Each "Vul" entry names an item id and a target count, which defaults to 16, for the
            // storage reached from above.
            ListTag vul = r.getListOrEmpty("Vul");
            if (!vul.isEmpty()) {
                ResourceHandler<ItemResource> in = Kisten.van(level, p, Direction.UP);
                if (in != null) for (Tag t : vul) if (t instanceof CompoundTag c) {
                    net.minecraft.world.item.Item item = BuiltInRegistries.ITEM
                            .getValue(Identifier.parse(c.getStringOr("id", "minecraft:air")));
                    int wil = c.getIntOr("count", 16);
                    long heeft = Kisten.tel(in, s -> s.is(item));
                    // Refills only below half the target, then adds the difference. With target
                    // 16, holding 7 (14 < 16) inserts 9, while holding 8 inserts nothing.
                    if (heeft * 2 >= wil) continue; // alleen bijvullen onder de helft
                    Kisten.stop(in, new ItemStack(item, wil - (int) heeft));
                }
            }

            int leeg = r.getIntOr("Leeg", 0);
            if (leeg > 0) {
                ResourceHandler<ItemResource> uit = Kisten.van(level, p, Direction.DOWN);
                // Empties the storage reached from below only once it holds at least "Leeg" items
                // in total.
                if (uit != null && Kisten.tel(uit, s -> true) >= leeg) {
                    // Takes up to 64 items per pass for at most 64 passes, stopping early when a
                    // take returns nothing.
                    for (int i = 0; i < 64 && !Kisten.neem(uit, s -> true, 64).isEmpty(); i++) { /* tot leeg */ }
                }
            }

            int vulSaus = r.getIntOr("VulSaus", 0);
            if (vulSaus > 0) {
                // Sauce machines expose all their tanks together; other machines use the fluid
                // capability with no side.
                ResourceHandler<FluidResource> tank = be instanceof SausMachineBlockEntity m
                        ? m.alleTanks() : level.getCapability(Capabilities.Fluid.BLOCK, p, null);
                if (tank != null) {
                    FluidResource kaassaus = Sauzen.kaassaus();
                    long heeft = 0L;
                    for (int i = 0; i < tank.size(); i++)
                        if (tank.getResource(i).equals(kaassaus)) heeft += tank.getAmountAsLong(i);
                    // The same half rule applies to cheese sauce: with target 1000 and 400 present
                    // (800 < 1000), 600 is added.
                    if (heeft * 2 < vulSaus) Sauzen.stop(tank, kaassaus, (int) (vulSaus - heeft), false);
                }
            }
            // Alle tanks in één keer aftappen zodra er samen genoeg in zit.
            int leegSaus = r.getIntOr("LeegSaus", 0);
            if (leegSaus > 0) {
                var tank = level.getCapability(Capabilities.Fluid.BLOCK, p, null);
                if (tank != null) {
                    long totaal = 0;
                    for (int i = 0; i < tank.size(); i++) totaal += tank.getAmountAsLong(i);
                    // Counts every fluid, not only cheese sauce. Each non-empty tank is then
                    // drained fully, with its amount capped at the int range, inside one
                    // transaction committed after the last tank.
                    if (totaal >= leegSaus) {
                        try (Transaction tx = Transaction.openRoot()) {
                            for (int i = 0; i < tank.size(); i++) {
                                var f = tank.getResource(i);
                                if (!f.isEmpty()) tank.extract(i, f,
                                        (int) Math.min(Integer.MAX_VALUE, tank.getAmountAsLong(i)), tx);
                            }
                            tx.commit();
                        }
                    }
                }
            }

            // Een station wordt één keer geadopteerd.
            if (r.getBooleanOr("Station", false)
                    && be instanceof nl.qualero.guhs.feature.techbezorg.StepstationBlockEntity st
                    && !geadopteerd.contains(p)) {
                // The adopted set is not saved, so after the manager reloads each station is
                // adopted once more.
                st.adopteer(level, true);
                geadopteerd.add(p.immutable());
            }

            // A positive "Guhs" count reseats Guhs every round, using the machine's block state to
            // find its floor.
            int guhs = r.getIntOr("Guhs", 0);
            if (guhs > 0) zetGuhs(level, p, be.getBlockState(), guhs);

            // Een volgroeide boom wordt na "Hak" ticks gehakt.
            int hak = r.getIntOr("Hak", 0);
            // The timer only grows while the planter is in the tree stand; any other stand resets
            // it.
            if (hak > 0 && be instanceof nl.qualero.guhs.feature.techmachine.PlantagebakBlockEntity bak) {
                if (bak.stand() == nl.qualero.guhs.feature.techmachine.PlantagebakBlockEntity.Stand.BOOM) {
                    // Adds 20 ticks per round. With "Hak" 100, the tree is chopped on the fifth
                    // round it has stood, and the timer starts over.
                    int t = boomTijd.merge(p.immutable(), ELKE, Integer::sum);
                    if (t >= hak) { bak.hak(null); boomTijd.remove(p); }
                } else boomTijd.remove(p);
            }
        }

        /** Per plantagebak hoe lang er al een boom staat (ticks). */
        private final java.util.Map<BlockPos, Integer> boomTijd = new java.util.HashMap<>();

        /** Zet tot n Guhs uit de buurt (wilde of van de beurs) tam en zittend op de vloer van de
         * machine, dichtstbijzijnde eerst. */
        private void zetGuhs(ServerLevel level, BlockPos kern, BlockState gitaarblok, int n) {
            // Floor spots are the machine position plus its multiblock parts, lowest first, then
            // nearest by Manhattan distance.
            List<BlockPos> vloer = new ArrayList<>();
            vloer.add(kern);
            vloer.addAll(Meerblok.delen(kern, gitaarblok));
            vloer.sort(Comparator.<BlockPos>comparingInt(BlockPos::getY)
                    .thenComparing(x -> x.distManhattan(kern)));
            // Searches the one-block box grown by 5 horizontally and 2 vertically, so 11 by 5 by
            // 11. Guhs tamed by anyone other than EIGENAAR are left alone.
            List<nl.qualero.guhs.entity.GuhEntity> guhs = level.getEntitiesOfClass(
                    nl.qualero.guhs.entity.GuhEntity.class, new AABB(kern).inflate(5, 2, 5),
                    g -> g.isAlive() && (!g.isTame() || EIGENAAR.equals(eigenaar(g))));
            guhs.sort(Comparator.comparingDouble(g -> g.distanceToSqr(kern.getCenter())));
            // Op een disco-dynamo zitten ze lager.
            double hoogte = gitaarblok.getBlock() instanceof nl.qualero.guhs.feature.techbron.DiscoDynamoBlock
                    ? 0.25 : 0.375;
            for (int i = 0; i < Math.min(n, guhs.size()); i++) {
                nl.qualero.guhs.entity.GuhEntity g = guhs.get(i);
                // Wild Guhs, and EIGENAAR's Guhs without AI, get AI back and become persistent,
                // non-wandering Guhs owned by EIGENAAR.
                if (!g.isTame() || g.isNoAi()) {
                    g.setNoAi(false);
                    g.setTame(true, false);
                    g.setOwnerUUID(EIGENAAR);
                    g.setWandering(false);
                    g.setPersistenceRequired();
                }
                if (!g.isOrderedToSit()) {
                    g.setOrderedToSit(true);
                    g.setInSittingPose(true);
                }
                // More Guhs than spots wrap around: with 3 spots, the fourth and fifth Guh share
                // spots 0 and 1.
                BlockPos plek = vloer.get(i % vloer.size());
                // A Guh is moved only when it has left its spot. The 0.25 or 0.375 height keeps
                // its block position on the spot, so a seated Guh is not moved again while it
                // stays put.
                if (!g.blockPosition().equals(plek)) {
                    g.snapTo(plek.getX() + 0.5, plek.getY() + hoogte,
                            plek.getZ() + 0.5, g.getYRot(), 0f);
                }
            }
        }

        /** De eigenaar van een Guh, of null als die er niet is. */
        @Nullable
        private static UUID eigenaar(nl.qualero.guhs.entity.GuhEntity g) {
            net.minecraft.world.entity.EntityReference<net.minecraft.world.entity.LivingEntity> r =
                    g.getOwnerReference();
            // A missing reference gives null, which never equals EIGENAAR in the filter above.
            return r == null ? null : r.getUUID();
        }
    }
}
