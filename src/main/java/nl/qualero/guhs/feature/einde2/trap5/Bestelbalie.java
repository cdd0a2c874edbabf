/*
 * A counter block takes an order for an item and a count, has Bestelplan turn the recipes of
 * crafting machines near it and the linked bank's storage into a task list, and then works those
 * machines one task at a time. Block sends key use to linking and empty-hand use to the list or to
 * cancelling, while BlockEntityImpl holds all order state and advances it in werk every fifth
 * tick. PER_BANK is one static map shared by every counter: onLoad, setRemoved, sleutel and laden
 * keep each counter's position filed under its bank, and van reads it back. An order ends through
 * klaar or stop, and both reset through leeg. A helper entity is looked up or spawned from isVol
 * on a 40-tick cadence.
 */
package nl.qualero.guhs.feature.einde2.trap5;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.block.entity.BankGuhBlockEntity;
import nl.qualero.guhs.feature.bank.BankAdressen;
import nl.qualero.guhs.feature.bank.BankFeature;
import nl.qualero.guhs.feature.bank.BankSleutelItem;
import nl.qualero.guhs.feature.erfenis.Plot;
import nl.qualero.guhs.feature.techmachine.Bouwtekening;
import nl.qualero.guhs.feature.techmachine.KnutselmachineBlockEntity;
import nl.qualero.guhs.feature.vadskracht.Kisten;
import nl.qualero.guhs.feature.vadskracht.MachineBlock;
import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;

/**
 * De bestelbalie: neemt een bestelling aan, maakt een {@link Bestelplan} uit de
 * knutselmachines in de buurt en de voorraad van de gekoppelde bank, en laat die
 * machines het plan taak voor taak afwerken.
 */
public final class Bestelbalie {

    private Bestelbalie() {
    }

    /** De bestelbalie. */
    public static class Block extends MachineBlock {

        public static final MapCodec<Block> CODEC = simpleCodec(Block::new);

        public Block(BlockBehaviour.Properties p) {
            super(p);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Override
        public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new BlockEntityImpl(pos, state);
        }

        @Override
        protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
            // Only the bank key is handled here; any other item returns TRY_WITH_EMPTY_HAND, so
            // the game goes on to useWithoutItem.
            if (!stack.is(BankFeature.BANK_SLEUTEL.get())) {
                return InteractionResult.TRY_WITH_EMPTY_HAND;
            }
            // Linking only happens server side, but SUCCESS is returned either way, so the key's
            // use is consumed even when no block entity matched.
            if (player instanceof ServerPlayer speler && level.getBlockEntity(pos) instanceof BlockEntityImpl b) {
                b.sleutel(speler, stack);
            }
            return InteractionResult.SUCCESS;
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                   Player player, BlockHitResult hit) {
            // Sneaking with an empty hand cancels only while an order is running; when idle,
            // sneaking opens the list like a normal click.
            if (player instanceof ServerPlayer speler && level.getBlockEntity(pos) instanceof BlockEntityImpl b) {
                // sluipen met lege hand op een draaiende bestelling annuleert ‘m
                if (player.isSecondaryUseActive() && b.bezigMetBestelling()
                        && level instanceof ServerLevel server) {
                    b.stop(server, Component.translatable("block.guhs.bestelbalie.geannuleerd"));
                } else {
                    b.openLijst(speler);
                }
            }
            return InteractionResult.SUCCESS;
        }
    }

    /**
     * Het block entity van de bestelbalie: houdt de lopende bestelling bij en
     * stuurt de bestelguh aan.
     */
    public static class BlockEntityImpl extends MachineBlockEntity {

        /** De bank waaraan deze balie gekoppeld is. */
        private @Nullable UUID bank;
        /** Oefenbalies tonen geen lijst en slaan de hint over. */
        boolean oefen;

        /** De bestelguh die erbij hoort (opgezocht). */
        private @Nullable UUID guhId;
        /**
         * Counts consecutive upkeep checks in zorgVoorGuh that found no helper; a new helper is
         * spawned only on the second such miss.
         */
        private int geenGuh;

        /** Het bestelplan, stap voor stap op te lopen. */
        private final List<Bestelplan.Taak> taken = new ArrayList<>();
        /**
         * Index into taken of the task being worked; laden drops the whole plan when this is past
         * the end.
         */
        private int taakNr;
        /** Hoe vaak de machine voor de huidige taak nog bijgevuld moet worden. */
        private int keerOver;
        /** Hoeveel resultaat van de huidige taak er al gemaakt is. */
        private int gemaakt;
        /**
         * Game time of the last progress; werk gives up once more than 2400 ticks pass without an
         * update.
         */
        private long laatsteVooruit;

        /**
         * Player who placed the order, looked up by UUID for messages; when they are offline the
         * messages are skipped.
         */
        private @Nullable UUID besteller;
        /**
         * One-count copy of the ordered item, used only for its display name; the count lives in
         * bestelAantal.
         */
        private ItemStack bestelling = ItemStack.EMPTY;
        private int bestelAantal;
        /** Het ingrediënt waar we op wachten als de bank het zelf niet kan leveren. */
        private @Nullable ItemStack wachtOp;

        public BlockEntityImpl(BlockPos pos, BlockState state) {
            super(E2Trap5Feature.BESTELBALIE_BE.get(), pos, state,
                    8, 1);
        }

        public @Nullable UUID bank() {
            return bank;
        }

        public boolean bezigMetBestelling() {
            // An order is running exactly when the task list is non-empty; leeg clears it at the
            // end of every order.
            return !taken.isEmpty();
        }

        // ----- per bank bijhouden -----

        @Override
        public void onLoad() {
            super.onLoad();
            // Files this counter under its bank in PER_BANK; meldAdres does nothing on the client
            // or while no bank is linked.
            meldAdres(true);
        }

        @Override
        public void setRemoved() {
            super.setRemoved();
            meldAdres(false);
        }

        /**
         * Adds or removes this counter's dimension and position under the current bank. Because it
         * always uses the current value of bank, callers changing the bank must unregister first
         * and register after, as sleutel does, or the old bank keeps a stale entry.
         */
        private void meldAdres(boolean erbij) {
            if (!(level instanceof ServerLevel server) || bank == null) {
                return;
            }
            GlobalPos g = GlobalPos.of(server.dimension(), worldPosition);
            if (erbij) {
                PER_BANK.computeIfAbsent(bank, k -> ConcurrentHashMap.newKeySet()).add(g);
            } else {
                Set<GlobalPos> s = PER_BANK.get(bank);
                if (s != null) {
                    s.remove(g);
                }
            }
        }

        // ----- de sleutel -----

        void sleutel(ServerPlayer player, ItemStack sleutel) {
            // A key that carries no bank gives null, and the existing link stays as it was.
            UUID id = BankSleutelItem.bank(sleutel);
            if (id == null) {
                player.sendOverlayMessage(Component.translatable("block.guhs.bestelbalie.sleutel_leeg"));
                return;
            }
            // Unregister, switch, register: for a counter linked to bank A and a key for bank B,
            // A's set loses this position and B's set gains it.
            meldAdres(false);
            bank = id;
            meldAdres(true);
            sync();
            player.sendOverlayMessage(Component.translatable("block.guhs.bestelbalie.gekoppeld"));
            level.playSound(null, worldPosition, SoundEvents.EXPERIENCE_ORB_PICKUP,
                    SoundSource.BLOCKS, 0.6F, 1.3F);
        }

        // ----- bestelplan en de lijst -----

        /** De bestelbare items bij de machines in de buurt. */
        List<ItemStack> kan(ServerLevel level) {
            // Recipes are gathered around this counter's position; an empty result makes openLijst
            // show the geen_machines warning.
            return Bestelplan.kan(Bestelplan.recepten(level, worldPosition));
        }

        void openLijst(ServerPlayer player) {
            // Practice counters only ever get the hint message; the list is never sent for them.
            if (oefen) {
                player.sendSystemMessage(Component.translatable(
                        "block.guhs.bestelbalie.oefen").withStyle(ChatFormatting.AQUA));
                return;
            }
            if (!(level instanceof ServerLevel server)) {
                return;
            }
            if (bank == null) {
                player.sendOverlayMessage(Component.translatable("block.guhs.bestelbalie.los"));
                return;
            }
            // The list is sent before the machine check, so a player near no machines still gets
            // the list together with the overlay warning.
            T5Payloads.stuurLijst(player, worldPosition, false, List.of(this), bank);
            if (kan(server).isEmpty()) {
                player.sendOverlayMessage(Component.translatable(
                        "block.guhs.bestelbalie.geen_machines", 12));
            }
        }

        /**
         * Neemt een bestelling aan en plant hem tegen de voorraad van de gekoppelde
         * bank.
         */
        boolean bestel(ServerPlayer player, ItemStack wat, int aantal) {
            // Every refusal below returns false before any order field is touched, so a refused
            // order never disturbs a running one.
            if (!(level instanceof ServerLevel server) || bank == null) {
                return false;
            }
            if (!taken.isEmpty()) {
                player.sendSystemMessage(Component.translatable(
                        "block.guhs.bestelbalie.al_bezig", bestelAantal, bestelling.getHoverName())
                        .withStyle(ChatFormatting.GOLD));
                return false;
            }
            if (!heeftKracht()) {
                player.sendSystemMessage(Component.translatable("block.guhs.bestelbalie.slaapt")
                        .withStyle(ChatFormatting.GOLD));
                return false;
            }
            BankGuhBlockEntity b = BankAdressen.zoek(server.getServer(), bank, true);
            if (b == null) {
                player.sendSystemMessage(Component.translatable("block.guhs.guhterminal.bank_weg")
                        .withStyle(ChatFormatting.GOLD));
                return false;
            }
            Bestelplan.Uitkomst plan = Bestelplan.maak(Bestelplan.recepten(server, worldPosition),
                    b.getStorage(), wat, aantal);
            // A failed plan picks the te_veel message when teVeel is set, otherwise mist with the
            // missing count and name, falling back to 0 and an empty name when mist is null.
            if (!plan.gelukt()) {
                player.sendSystemMessage((plan.teVeel()
                        ? Component.translatable("block.guhs.bestelbalie.te_veel", 512)
                        : Component.translatable("block.guhs.bestelbalie.mist",
                                plan.mist() == null ? 0 : plan.mist().getCount(),
                                plan.mist() == null ? Component.empty() : plan.mist().getHoverName()))
                        .withStyle(ChatFormatting.GOLD));
                return false;
            }

            // From here the plan succeeded; taken.get(0) requires a successful plan to hold at
            // least one task, and keerOver starts at that task's number of fillings.
            taken.clear();
            taken.addAll(plan.taken());
            taakNr = 0;
            keerOver = taken.get(0).keer();
            gemaakt = 0;
            besteller = player.getUUID();
            bestelling = wat.copyWithCount(1); // het ene model; de teller zegt hoe vaak
            bestelAantal = aantal;
            wachtOp = null;
            // Progress time starts at acceptance, so the 2400-tick timeout counts from the moment
            // the order was taken.
            laatsteVooruit = server.getGameTime();
            sync();

            player.sendSystemMessage(Component.translatable("block.guhs.bestelbalie.aangenomen",
                    aantal, wat.getHoverName(), taken.size()).withStyle(ChatFormatting.AQUA));
            server.playSound(null, worldPosition, SoundEvents.VILLAGER_YES,
                    SoundSource.BLOCKS, 0.6F, 1.6F);
            return true;
        }

        // ----- de machine-regels -----

        /** Altijd werkbaar; of er iets te doen is, bepaalt {@link #werk()} zelf. */
        @Override
        protected boolean kanWerken() {
            return true;
        }

        /** Deze balie heeft geen uitvoervakken. */
        @Override
        protected boolean isUitvoer(int vak) {
            return false;
        }

        @Override
        protected boolean isVol() {
            // Helper upkeep piggybacks on isVol every 40 ticks, offset by the packed position so
            // different counters check on different ticks; floorMod keeps the remainder
            // non-negative even when asLong is negative.
            if (level instanceof ServerLevel server
                    && Math.floorMod(server.getGameTime() + worldPosition.asLong(), 40L) == 0L) {
                zorgVoorGuh(server);
            }
            // Reports true only while a shortage is being waited on; wachtOp is set in werk and
            // cleared after a filling or in leeg.
            return wachtOp != null; // vol zolang we op een ingrediënt wachten
        }

        @Override
        protected boolean isInvoer(int vak) {
            return false; // geen invoervakken
        }

        /**
         * Elke vijf ticks: de machine van de huidige taak leeghalen naar de bank,
         * hem bijvullen uit de bank en zo nodig doorgaan naar de volgende taak.
         */
        @Override
        protected void werk() {
            if (!(level instanceof ServerLevel server) || taken.isEmpty()) {
                return;
            }
            // Work and the timeout check both run only on game ticks divisible by 5.
            if (Math.floorMod(server.getGameTime(), 5L) != 0L) {
                return;
            }

            // opgegeven: twee minuten zonder vooruitgang
            if (server.getGameTime() - laatsteVooruit > 2400L) {
                stop(server, wachtOp != null
                        ? Component.translatable("block.guhs.bestelbalie.opgegeven.mist",
                        wachtOp.getHoverName())
                        : Component.translatable("block.guhs.bestelbalie.opgegeven"));
                return;
            }

            // An unreachable bank only skips this run without marking progress, so a bank that
            // stays away ends the order through the timeout.
            BankGuhBlockEntity b = bank == null ? null : BankAdressen.zoek(server.getServer(), bank, true);
            if (b == null) {
                // bank even niet bereikbaar: wachten tot de time-out
                return;
            }
            BankAdressen.houdWakker(b);

            Bestelplan.Taak taak = taken.get(taakNr);
            // The task's machine must be loaded, be a knutselmachine, and hold a blueprint whose
            // result matches the task; swapping the blueprint mid-order therefore aborts the
            // order.
            if (!server.isLoaded(taak.machine())
                    || !(server.getBlockEntity(taak.machine()) instanceof KnutselmachineBlockEntity km)
                    || km.tekening() == null
                    || !ItemStack.isSameItemSameComponents(km.tekening().resultaat(), taak.resultaat())) {
                stop(server, Component.translatable("block.guhs.bestelbalie.machine_weg"));
                return;
            }
            Bouwtekening t = km.tekening();

            // de guh loopt naar de machine
            BestelguhEntity guh = guh(server);
            if (guh != null) {
                guh.ren(naast(server, taak.machine()));
            }

            // uitladen: alles uit de machine gaat naar de bank
            while (true) {
                ItemStack uit = Kisten.neem(km.handler(null), s -> true, 64);
                if (uit.isEmpty()) {
                    break;
                }
                if (ItemStack.isSameItemSameComponents(uit, taak.resultaat())) {
                    gemaakt += uit.getCount();
                }
                ItemStack rest = b.getStorage().insert(uit);
                if (!rest.isEmpty()) {
                    Containers.dropItemStack(server, worldPosition.getX() + 0.5,
                            worldPosition.getY() + 1.1, worldPosition.getZ() + 0.5, rest);
                }
                laatsteVooruit = server.getGameTime();
            }

            // bijvullen: ingrediënten uit de bank in de machine
            if (keerOver > 0 && !km.mist(t).isEmpty()) {
                ItemStack mist = mistWat(b, km, t);
                if (mist == null) {
                    for (ItemStack ing : t.ingredienten()) {
                        // Shortfall per ingredient: blueprint count minus what the machine holds,
                        // so a blueprint needing 4 with 1 in the machine extracts 3.
                        int tekort = ing.getCount() - km.inVoorraad(ing);
                        if (tekort <= 0) {
                            continue;
                        }
                        ItemStack genomen = b.getStorage().extract(ing, tekort);
                        // What does not fit in the machine goes back to the bank, and only what
                        // the bank also refuses is dropped.
                        ItemStack rest = Kisten.stop(km.handler(null), genomen);
                        if (!rest.isEmpty()) {
                            rest = b.getStorage().insert(rest);
                            if (!rest.isEmpty()) {
                                Containers.dropItemStack(server, worldPosition.getX() + 0.5,
                                        worldPosition.getY() + 1.1, worldPosition.getZ() + 0.5, rest);
                            }
                        }
                    }
                    // keerOver counts fillings, not items, so one pass over all ingredients uses
                    // up one.
                    keerOver--;
                    wachtOp = null;
                    laatsteVooruit = server.getGameTime();
                    server.playSound(null, taak.machine(), SoundEvents.BUNDLE_INSERT,
                            SoundSource.BLOCKS, 0.5F, 1.2F);
                } else if (wachtOp == null || !ItemStack.isSameItemSameComponents(wachtOp, mist)) {
                    wachtOp = mist; // alleen melden als het tekort nieuw is
                    ServerPlayer p = T5Machine.speler(server, besteller);
                    if (p != null) {
                        p.sendOverlayMessage(Component.translatable(
                                "block.guhs.bestelbalie.wacht", mist.getCount(), mist.getHoverName()));
                    }
                }
            }

            // opgeleverd?
            int per = Math.max(1, taak.resultaat().getCount());
            if (keerOver <= 0 && gemaakt >= taak.keer() * per) {
                taakNr++;
                gemaakt = 0;
                // After the last task the order completes; otherwise the next task's fillings are
                // loaded, and gemaakt was reset so each task counts only its own output.
                if (taakNr >= taken.size()) {
                    klaar(server);
                } else {
                    keerOver = taken.get(taakNr).keer();
                }
                sync();
            }
        }

        /**
         * Het eerste ingrediënt dat de bank niet genoeg heeft voor de volgende
         * vulling, of {@code null} als alles er is.
         */
        private @Nullable ItemStack mistWat(BankGuhBlockEntity b, KnutselmachineBlockEntity km, Bouwtekening t) {
            // For a blueprint needing 4 of an item, a machine holding 1 and a bank holding 2, the
            // shortfall 3 exceeds the bank's 2, so a 3-count copy is returned.
            for (ItemStack ing : t.ingredienten()) {
                int tekort = ing.getCount() - km.inVoorraad(ing);
                if (tekort > 0 && b.getStorage().count(ing) < tekort) {
                    return ing.copyWithCount(tekort);
                }
            }
            return null;
        }

        /** Een vrije plek naast de machine waar de guh kan staan, anders erboven. */
        private BlockPos naast(ServerLevel server, BlockPos machine) {
            // Takes the first horizontal neighbour where both that block and the one above have no
            // collision shape, giving two blocks of room; with none free it falls back to the spot
            // above the machine.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos p = machine.relative(d);
                if (server.getBlockState(p).getCollisionShape(server, p).isEmpty()
                        && server.getBlockState(p.above()).getCollisionShape(server, p.above()).isEmpty()) {
                    return p;
                }
            }
            return machine.above();
        }

        /** Bestelling klaar: bonnetje naar de besteller en de balie weer leeg. */
        private void klaar(ServerLevel server) {
            // The receipt and the p_bestel report go only to an online orderer, practice counters
            // skip the report, and the counter is reset either way.
            ServerPlayer p = T5Machine.speler(server, besteller);
            if (p != null) {
                p.sendSystemMessage(Component.translatable("block.guhs.bestelbalie.bonnetje",
                        bestelAantal, bestelling.getHoverName()).withStyle(ChatFormatting.GREEN));
                if (!oefen) {
                    E2Trap5.meld(p, "p_bestel");
                }
            }
            BestelguhEntity guh = guh(server);
            if (guh != null) {
                guh.ren(null);
                guh.bonnetje();
                server.sendParticles(ParticleTypes.HAPPY_VILLAGER, guh.getX(), guh.getY() + 1.4, guh.getZ(),
                        8, 0.3, 0.3, 0.3, 0.0);
            }
            server.playSound(null, worldPosition, SoundEvents.UI_STONECUTTER_TAKE_RESULT,
                    SoundSource.BLOCKS, 0.7F, 1.3F);
            leeg();
        }

        /** Breekt de bestelling af en meldt de besteller waarom. */
        void stop(ServerLevel server, Component waarom) {
            // Shared by cancelling, the timeout and a lost machine; the helper is told to stop
            // walking with ren(null) before the state is reset.
            ServerPlayer p = T5Machine.speler(server, besteller);
            if (p != null) {
                p.sendSystemMessage(waarom.copy().withStyle(ChatFormatting.GOLD));
            }
            BestelguhEntity guh = guh(server);
            if (guh != null) {
                guh.ren(null);
            }
            leeg();
        }

        /**
         * Resets only order state; bank, oefen, guhId and laatsteVooruit are kept.
         */
        private void leeg() {
            taken.clear();
            taakNr = 0;
            keerOver = 0;
            gemaakt = 0;
            besteller = null;
            bestelling = ItemStack.EMPTY;
            bestelAantal = 0;
            wachtOp = null;
            sync();
        }

        // ----- de bestelguh -----

        @Nullable BestelguhEntity guh(ServerLevel server) {
            // Null when no id is recorded, the entity is not in this level, is of another type, or
            // is dead.
            return guhId != null && server.getEntity(guhId) instanceof BestelguhEntity g
                    && g.isAlive() ? g : null;
        }

        /**
         * In the decoratie dimension every helper within 16 blocks bound to this counter is
         * removed and none is kept. Elsewhere a live known helper ends the check; otherwise an
         * existing helper bound to this counter is adopted, and a new one is spawned only after
         * two consecutive misses, at least 40 ticks apart given the cadence in isVol.
         */
        private void zorgVoorGuh(ServerLevel server) {
            if (decoratie(server)) {
                for (BestelguhEntity g : server.getEntitiesOfClass(BestelguhEntity.class,
                        new AABB(worldPosition).inflate(16), g1 -> worldPosition.equals(g1.balie()))) {
                    g.discard();
                }
                guhId = null;
                geenGuh = 0;
                return;
            }
            if (guh(server) != null) {
                geenGuh = 0;
                return;
            }
            AABB rond = new AABB(worldPosition).inflate(16);
            // While this chunk's entities are not loaded, a search could miss an existing helper,
            // so the check returns without counting a miss.
            if (!server.areEntitiesLoaded(ChunkPos.pack(worldPosition))) {
                return;
            }
            for (BestelguhEntity g : server.getEntitiesOfClass(BestelguhEntity.class, rond,
                    g1 -> worldPosition.equals(g1.balie()))) {
                guhId = g.getUUID();
                geenGuh = 0;
                return;
            }
            if (++geenGuh < 2) {
                return;
            }
            BestelguhEntity g = E2Trap5Feature.BESTELGUH.get().create(server, EntitySpawnReason.TRIGGERED);
            if (g == null) {
                return;
            }
            // The new helper stands centred on a free spot beside the counter, and zetBalie binds
            // it so later searches by balie() find it.
            BlockPos staan = naast(server, worldPosition);
            g.snapTo(staan.getX() + 0.5, staan.getY(), staan.getZ() + 0.5, 0, 0);
            g.zetBalie(worldPosition);
            server.addFreshEntity(g);
            guhId = g.getUUID();
            geenGuh = 0;
        }

        public static boolean decoratie(ServerLevel server) {
            return server.dimension() == Plot.DIM;
        }

        @Override
        public void preRemoveSideEffects(BlockPos pos, BlockState state) {
            // The counter's own helper is discarded before the base removal runs.
            if (level instanceof ServerLevel server) {
                BestelguhEntity g = guh(server);
                if (g != null) {
                    g.discard();
                }
            }
            super.preRemoveSideEffects(pos, state);
        }

        // ----- het bord -----

        @Override
        public void vadsRegels(Consumer<Component> regels) {
            // The sign shows one of three states: not linked, idle, or busy with an optional line
            // for the awaited ingredient.
            if (bank == null) {
                regels.accept(Component.translatable("block.guhs.bestelbalie.los")
                        .withStyle(ChatFormatting.GOLD));
            } else if (taken.isEmpty()) {
                regels.accept(Component.translatable("block.guhs.bestelbalie.wacht_op_bestelling")
                        .withStyle(ChatFormatting.GRAY));
            } else {
                // taakNr + 1 makes the task count 1-based for the player.
                regels.accept(Component.translatable("block.guhs.bestelbalie.bezig",
                        bestelAantal, bestelling.getHoverName(), taakNr + 1, taken.size())
                        .withStyle(ChatFormatting.AQUA));
                if (wachtOp != null) {
                    regels.accept(Component.translatable(
                            "block.guhs.bestelbalie.wacht", wachtOp.getCount(), wachtOp.getHoverName())
                            .withStyle(ChatFormatting.GOLD));
                }
            }
        }

        // ----- opslag -----

        @Override
        protected void opslaan(ValueOutput uit) {
            uit.storeNullable("Bank", UUIDUtil.CODEC, bank);
            uit.putBoolean("Oefen", oefen);
            // Order fields are written only while an order runs; on loading, the absent keys fall
            // back to 0, null or empty, which is the idle state.
            if (!taken.isEmpty()) {
                uit.store("Taken", Bestelplan.Taak.CODEC.listOf(), List.copyOf(taken));
                uit.putInt("TaakNr", taakNr);
                uit.putInt("KeerOver", keerOver);
                uit.putInt("Gemaakt", gemaakt);
                uit.putLong("Vooruit", laatsteVooruit);
                uit.storeNullable("Besteller", UUIDUtil.CODEC, besteller);
                if (!bestelling.isEmpty()) {
                    uit.store("Bestelling", ItemStack.CODEC, bestelling);
                }
                uit.putInt("Aantal", bestelAantal);
            }
        }

        @Override
        protected void laden(ValueInput in) {
            // The previous bank is kept so its PER_BANK entry can be removed when the loaded data
            // names another bank.
            UUID oud = bank;
            bank = in.read("Bank", UUIDUtil.CODEC).orElse(null);
            oefen = in.getBooleanOr("Oefen", false);
            taken.clear();
            in.read("Taken", Bestelplan.Taak.CODEC.listOf()).ifPresent(taken::addAll);
            // Negative values are clamped to 0, and a task index past the end drops the plan, so
            // inconsistent data loads as idle instead of indexing out of range.
            taakNr = Math.max(0, in.getIntOr("TaakNr", 0));
            keerOver = Math.max(0, in.getIntOr("KeerOver", 0));
            gemaakt = Math.max(0, in.getIntOr("Gemaakt", 0));
            laatsteVooruit = in.getLongOr("Vooruit", 0);
            besteller = in.read("Besteller", UUIDUtil.CODEC).orElse(null);
            bestelling = in.read("Bestelling", ItemStack.CODEC).orElse(ItemStack.EMPTY);
            bestelAantal = Math.max(0, in.getIntOr("Aantal", 0));
            if (taakNr >= taken.size()) {
                taken.clear();
            }
            // aan een andere bank gekoppeld: uit de lijst van de oude bank halen
            if (oud != null && !oud.equals(bank)) {
                Set<GlobalPos> s = PER_BANK.get(oud);
                if (s != null && level != null) {
                    s.remove(GlobalPos.of(level.dimension(), worldPosition));
                }
            }
        }
    }

    // ----- de per-bank verzameling -----

    /** Per bank: de posities van de gekoppelde bestelbalies. */
    static final Map<UUID, Set<GlobalPos>> PER_BANK = new ConcurrentHashMap<>();

    /** De geladen bestelbalies die aan deze bank gekoppeld zijn. */
    static List<BlockEntityImpl> van(MinecraftServer server, UUID bank) {
        // Iterates a copy of the set and returns only counters that are loaded, still of this type
        // and still linked to this bank; stale entries stay in the set.
        List<BlockEntityImpl> uit = new ArrayList<>();
        Set<GlobalPos> alle = PER_BANK.get(bank);
        if (alle == null) {
            return uit;
        }
        for (GlobalPos g : List.copyOf(alle)) {
            ServerLevel level = server.getLevel(g.dimension());
            if (level != null && level.isLoaded(g.pos())
                    && level.getBlockEntity(g.pos()) instanceof BlockEntityImpl b
                    && bank.equals(b.bank)) {
                uit.add(b);
            }
        }
        return uit;
    }
}
