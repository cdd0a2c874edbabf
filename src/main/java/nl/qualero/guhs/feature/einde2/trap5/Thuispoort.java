/*
 * A teleport pad block and its block entity. Placing the pad registers it under the placer in the
 * server-wide Thuispoorten network. Using it sends the player a panel payload listing the pads
 * they can reach, and panel buttons come back through actie to jump, rename, grant or revoke
 * access, or set an icon. The charge in lading is filled only through vadsLaad, up to 4000, and
 * each jump spends the cost the network reports for the target owner. Pads flagged oefen skip the
 * network and jump for free to oefenTwee, while onLoad and preRemoveSideEffects keep the network
 * entry in step with the block.
 */
package nl.qualero.guhs.feature.einde2.trap5;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadskracht.MachineBlock;
import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;
import nl.qualero.guhs.feature.vadskracht.VadsOpslag;

/**
 * De Thuispoort. Elke inschrijving is een poort in [Thuispoorten]; de eigenaar
 * bepaalt wie zijn poorten mag gebruiken, ook over werelden heen.
 */
public final class Thuispoort {
    /**
     * Holder for the nested block, block entity and helper; never instantiated.
     */
    private Thuispoort() {}

    public static class Block extends MachineBlock {
        /**
         * Codec built from the properties constructor; codec() hands it back for block
         * serialization.
         */
        public static final MapCodec<Block> CODEC = simpleCodec(Block::new);

        public Block(BlockBehaviour.Properties p) {
            super(p);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Override
        @Nullable
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new BlockEntityImpl(pos, state);
        }

        /**
         * Only a placing ServerPlayer gets the pad registered, so a pad placed by anything else
         * keeps a null id until open registers its first user.
         */
        @Override
        public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                ItemStack stack) {
            super.setPlacedBy(level, pos, state, placer, stack);
            // bij het plaatsen is de bouwer de eigenaar.
            if (placer instanceof ServerPlayer player
                    && level.getBlockEntity(pos) instanceof BlockEntityImpl p) p.inschrijven(player);
        }

        /**
         * Returns SUCCESS on both sides even when no panel opens, so the click is always consumed;
         * the panel logic itself only runs for a ServerPlayer.
         */
        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                BlockHitResult hit) {
            if (player instanceof ServerPlayer speler
                    && level.getBlockEntity(pos) instanceof BlockEntityImpl p) p.open(speler);
            return InteractionResult.SUCCESS;
        }
    }

    public static class BlockEntityImpl extends MachineBlockEntity implements VadsOpslag {
        /** De netwerkkaart van deze poort. Null zolang er niemand inschreef. */
        @Nullable UUID id;
        /**
         * Charge in the same units as the VadsOpslag methods; zetLading and vadsLaad keep it
         * within 0..4000.
         */
        private long lading;

        /** Oefenkamer: de ene poort zet je altijd neer boven de andere. */
        boolean oefen;
        /**
         * Target position for the practice jump; while it is null, a practice pad does nothing
         * when used.
         */
        @Nullable BlockPos oefenTwee;

        public BlockEntityImpl(BlockPos pos, BlockState state) {
            super(E2Trap5Feature.THUISPOORT_BE.get(), pos, state, 0, 1);
        }

        public long lading() {
            return lading;
        }

        /**
         * Clamps into 0..4000 before storing and marks the entity dirty: 5000 becomes 4000 and -3
         * becomes 0.
         */
        void zetLading(long vk) {
            lading = Math.max(0, Math.min(4000L, vk));
            setChanged();
        }

        /** Schrijf deze paal in op de naam van de speler. */
        void inschrijven(ServerPlayer player) {
            if (oefen) return; // de oefenpoort schrijft niemand in
            Thuispoorten net = Thuispoorten.van(player.level().getServer());
            if (id == null) id = UUID.randomUUID();
            int nr = net.van(player.getUUID()).size() + 1;
            net.zet(id, player.getUUID(), GlobalPos.of(player.level().dimension(), worldPosition),
                    Component.translatable("block.guhs.thuispoort.naam_n", nr).getString(), "guhs:thuispoort");
            zetEigenaar(player.getUUID());
            sync();
        }

        // --- werelddienst --------------------------------------------------------

        @Override
        public void onLoad() {
            super.onLoad();
            if (level instanceof ServerLevel server && id != null && eigenaar() != null && !oefen) {
                Thuispoorten net = Thuispoorten.van(server.getServer());
                Thuispoorten.Poort p = net.poort(id);
                GlobalPos hier = GlobalPos.of(server.dimension(), worldPosition);
                if (p == null) net.zet(id, eigenaar(), hier, "Thuispoort", "guhs:thuispoort");
                else if (!p.plek.equals(hier)) net.zet(id, eigenaar(), hier, p.naam, p.icoon);
            }
        }

        /**
         * The entry is removed before the superclass side effects run; practice pads and
         * unregistered pads have nothing to remove.
         */
        @Override
        public void preRemoveSideEffects(BlockPos pos, BlockState state) {
            // een verwijderde poort gaat uit het netwerk.
            if (level instanceof ServerLevel server && id != null && !oefen)
                Thuispoorten.van(server.getServer()).wis(id);
            super.preRemoveSideEffects(pos, state);
        }

        // --- VadsOpslag -----------------------------------------------------------

        @Override
        public long vadsInhoud() {
            // Always reports 0 stored, and vadsOntlaad always returns 0, so charge can be pushed
            // in from outside but never drawn back out.
            return 0;
        }

        @Override
        public long vadsMax() {
            // Reports remaining room rather than total capacity: with lading 1500 this gives 2500.
            return 4000L - lading;
        }

        @Override
        public long vadsLaad(long vk) {
            // Accepts at most the free room and never a negative amount: offering 3000 at lading
            // 2500 takes 1500 and fills to 4000, and offering -50 takes 0 and changes nothing.
            long erin = Math.max(0, Math.min(vk, 4000L - lading));
            if (erin > 0) {
                lading += erin;
                setChanged();
            }
            return erin;
        }

        @Override
        public long vadsOntlaad(long vk) {
            return 0;
        }

        // --- paal-stijl ------------------------------------------------------------

        @Override
        protected boolean kanWerken() {
            return true;
        }

        @Override
        protected boolean isVol() {
            return lading >= 4000L;
        }

        @Override
        protected void werk() {}

        @Override
        protected boolean isInvoer(int vak) {
            return false;
        }

        @Override
        protected boolean isUitvoer(int vak) {
            return false;
        }

        @Override
        public void vadsRegels(Consumer<Component> regels) {
            regels.accept(Component.translatable("block.guhs.thuispoort.lading", lading, 4000L)
                    .withStyle(ChatFormatting.AQUA));
            if (level instanceof ServerLevel server && eigenaar() != null) {
                regels.accept(Component.translatable("block.guhs.thuispoort.kost",
                                Thuispoorten.van(server.getServer()).kosten(eigenaar()))
                        .withStyle(ChatFormatting.GRAY));
            }
        }

        // --- openen & spreken -------------------------------------------------------

        void open(ServerPlayer speler) {
            if (oefen) {
                oefenSprong(speler);
                return;
            }
            Thuispoorten net = Thuispoorten.van(speler.level().getServer());
            Thuispoorten.Poort hier = id == null ? null : net.poort(id);
            if (hier == null) {
                // heeft de paal nog geen eigenaar, schrijf hem dan nu in op naam van de speler.
                if (eigenaar() == null) {
                    inschrijven(speler);
                    // Re-read after inschrijven so the fresh entry is used for the permission
                    // check and the panel.
                    hier = net.poort(id);
                }
                if (hier == null) {
                    speler.sendOverlayMessage(Component.translatable("block.guhs.thuispoort.niet_van_jou"));
                    return;
                }
            }
            if (!net.mag(hier.eigenaar, speler.getUUID())) {
                speler.sendOverlayMessage(Component.translatable("block.guhs.thuispoort.niet_van_jou"));
                return;
            }
            T5Payloads.stuur(speler, new T5Payloads.PoortOpen(worldPosition, scherm(speler, net, hier)));
        }

        /** Wat het paneel nodig heeft: stand, poortenlijst en toegelaten spelers. */
        private CompoundTag scherm(ServerPlayer speler, Thuispoorten net, Thuispoorten.Poort hier) {
            CompoundTag d = new CompoundTag();
            d.putString("Naam", hier.naam);
            d.putString("Icoon", hier.icoon);
            d.putLong("Lading", lading);
            d.putLong("Max", 4000L);
            d.putInt("Kost", net.kosten(hier.eigenaar));
            d.putBoolean("Eigenaar", hier.eigenaar.equals(speler.getUUID()));

            ListTag lijst = new ListTag();
            for (Thuispoorten.Poort p : net.bereikbaar(speler.getUUID())) {
                // The pad being used is left out of its own destination list.
                if (p.id.equals(hier.id)) continue;
                CompoundTag c = new CompoundTag();
                c.putString("Id", p.id.toString());
                c.putString("Naam", p.naam);
                c.putString("Icoon", p.icoon);
                c.putString("Dim", p.plek.dimension().identifier().toString());
                c.putInt("X", p.plek.pos().getX());
                c.putInt("Y", p.plek.pos().getY());
                c.putInt("Z", p.plek.pos().getZ());
                c.putBoolean("Eigen", p.eigenaar.equals(speler.getUUID()));
                lijst.add(c);
            }
            d.put("Poorten", lijst);

            ListTag toe = new ListTag();
            // Only the stored names of allowed players go to the client; their UUIDs stay on the
            // server.
            net.toegelaten(hier.eigenaar).values().forEach(n -> {
                CompoundTag c = new CompoundTag();
                c.putString("Naam", n);
                toe.add(c);
            });
            d.put("Toegelaten", toe);
            return d;
        }

        /** Een knop in het paneel. Naam in [tekst] (ook de poort voor "spring"). */
        void actie(ServerPlayer speler, int actie, String tekst) {
            if (oefen || id == null) return;
            // alleen binnen 8 blokken van de paal.
            if (speler.distanceToSqr(Vec3.atCenterOf(worldPosition)) > 64) return;
            Thuispoorten net = Thuispoorten.van(speler.level().getServer());
            Thuispoorten.Poort hier = net.poort(id);
            if (hier == null || !net.mag(hier.eigenaar, speler.getUUID())) return;
            boolean eigen = hier.eigenaar.equals(speler.getUUID());

            switch (actie) {
                // A text that is not a valid UUID is dropped silently. A jump returns without
                // resending the panel because the player may have left.
                case 0 -> { // springen
                    UUID naar;
                    try {
                        naar = UUID.fromString(tekst);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    spring(speler, net, hier, naar);
                    return;
                }
                case 1 -> { // hernoemen (alleen eigenaar)
                    // Blank names are ignored and surrounding whitespace is stripped. A
                    // non-owner's request does nothing, but the panel is still resent.
                    if (eigen && !tekst.isBlank()) net.hernoem(id, tekst.strip());
                }
                case 2, 3 -> { // toelaten / weg-laten (alleen eigenaar)
                    if (eigen && !tekst.isBlank()) {
                        boolean toe = actie == 2;
                        // online spelers op naam; wie offline is kan alleen nog uit de
                        // toegelatenlijst worden gehaald.
                        ServerPlayer ander = speler.level().getServer().getPlayerList()
                                .getPlayerByName(tekst.strip());
                        UUID wie = ander != null ? ander.getUUID() : null;
                        if (wie == null && !toe) {
                            for (Map.Entry<UUID, String> e : net.toegelaten(hier.eigenaar).entrySet())
                                if (e.getValue().equalsIgnoreCase(tekst.strip())) wie = e.getKey();
                        }
                        // The owner can never grant or revoke themselves; that case shows the same
                        // message as an unknown name.
                        if (wie == null || wie.equals(speler.getUUID())) {
                            speler.sendOverlayMessage(Component.translatable(
                                    "block.guhs.thuispoort.wie_niet", tekst.strip()));
                        } else {
                            // Stores the profile's name when the player is online, otherwise the
                            // typed text.
                            net.laatToe(hier.eigenaar, wie,
                                    ander != null ? ander.getGameProfile().name() : tekst.strip(), toe);
                        }
                    }
                }
                case 4 -> { // icoon uit de hand
                    ItemStack hand = speler.getMainHandItem();
                    if (eigen && !hand.isEmpty()) {
                        // The icon is stored as the held item's registry key string; an empty hand
                        // changes nothing.
                        net.icoon(id, BuiltInRegistries.ITEM.getKey(hand.getItem()).toString());
                        speler.sendOverlayMessage(Component.translatable(
                                "block.guhs.thuispoort.icoon", hand.getHoverName()));
                    }
                }
                default -> {
                    return;
                }
            }
            // Re-reads the entry so a rename or icon change just made shows in the refreshed
            // panel.
            T5Payloads.stuur(speler, new T5Payloads.PoortOpen(worldPosition,
                    scherm(speler, net, net.poort(id))));
        }

        /** De sprong zelf: controles, de lading afschrijven, en overzetten. */
        private void spring(ServerPlayer speler, Thuispoorten net, Thuispoorten.Poort hier, UUID naarId) {
            Thuispoorten.Poort naar = net.poort(naarId);
            if (naar == null || !net.mag(naar.eigenaar, speler.getUUID())) return;
            int kost = net.kosten(naar.eigenaar);
            if (lading < kost) {
                speler.sendSystemMessage(Component.translatable(
                        "block.guhs.thuispoort.te_weinig", lading, kost).withStyle(ChatFormatting.GOLD));
                return;
            }
            ServerLevel doel = speler.level().getServer().getLevel(naar.plek.dimension());
            if (doel == null) {
                speler.sendSystemMessage(Component.translatable("block.guhs.thuispoort.weg")
                        .withStyle(ChatFormatting.GOLD));
                return;
            }
            // de doelpaal moet er nog staan én nog bij déze poort horen; anders gaat
            // de verouderde poort uit het netwerk.
            doel.getChunk(naar.plek.pos());
            // A missing pad, or a pad now carrying another id, means the entry is stale, so it is
            // removed before reporting failure.
            if (!(doel.getBlockEntity(naar.plek.pos()) instanceof BlockEntityImpl p)
                    || !naarId.equals(p.id)) {
                net.wis(naarId);
                speler.sendSystemMessage(Component.translatable("block.guhs.thuispoort.weg")
                        .withStyle(ChatFormatting.GOLD));
                return;
            }
            lading -= kost;
            setChanged();
            // aankomst boven op de doelpaal.
            Vec3 aankomst = Vec3.atBottomCenterOf(naar.plek.pos().above());
            verplaats(speler, doel, aankomst);
            E2Trap5.meld(speler, "p_thuispoort");
        }

        /**
         * Zet een speler over naar [doel] en neem zijn rijdier en de dieren die hij
         * aan de lijn heeft mee.
         */
        public static void verplaats(ServerPlayer speler, ServerLevel doel, Vec3 aankomst) {
            ServerLevel van = speler.level();
            // deeltjes en geluid bij vertrek.
            van.sendParticles(net.minecraft.core.particles.ParticleTypes.PORTAL,
                    speler.getX(), speler.getY() + 1, speler.getZ(), 40, 0.4, 0.8, 0.4, 0.4);
            van.playSound(null, speler.blockPosition(), net.minecraft.sounds.SoundEvents.PLAYER_TELEPORT,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.2F);

            // Vehicle and leashed mobs are captured before anything moves, while they are still
            // linked to the player.
            Entity rijdier = speler.getVehicle();
            List<Mob> aanDeLijn = new ArrayList<>();
            // Only mobs leashed to this player within 12 blocks of the player's block box come
            // along.
            for (Mob m : van.getEntitiesOfClass(Mob.class, new AABB(speler.blockPosition()).inflate(12),
                    m -> m.getLeashHolder() == speler)) aanDeLijn.add(m);

            // eerst afstappen; het rijdier gaat apart mee en de speler stapt daarna weer op.
            if (rijdier != null) speler.stopRiding();
            speler.teleport(new TeleportTransition(doel, aankomst, Vec3.ZERO, speler.getYRot(),
                    speler.getXRot(), Set.of(), TeleportTransition.DO_NOTHING));
            Entity nieuwRijdier = null;
            // A vehicle that is a player is not moved.
            if (rijdier != null && !(rijdier instanceof net.minecraft.world.entity.player.Player)) {
                nieuwRijdier = rijdier.teleport(new TeleportTransition(doel, aankomst, Vec3.ZERO,
                        rijdier.getYRot(), 0, Set.of(), TeleportTransition.DO_NOTHING));
            }

            List<Mob> nieuw = new ArrayList<>();
            for (Mob m : aanDeLijn) {
                // Each mob is unleashed before its teleport and leashed again in the deferred
                // task.
                m.removeLeash(); // oude lijn losmaken
                // Each mob lands up to 1 block off the arrival point on x and z, so they do not
                // stack on one spot.
                Entity e = m.teleport(new TeleportTransition(doel,
                        aankomst.add((m.getRandom().nextDouble() - 0.5) * 2, 0,
                                (m.getRandom().nextDouble() - 0.5) * 2),
                        Vec3.ZERO, m.getYRot(), 0, Set.of(), TeleportTransition.DO_NOTHING));
                // Keeps the entity teleport returns, since that is the one in the target level;
                // null or non-mob results are dropped.
                if (e instanceof Mob nm) nieuw.add(nm);
            }
            // Effectively final copy so the lambda can capture it.
            Entity rij = nieuwRijdier;
            // opstappen en aanlijnen pas in een volgende servertaak, als alles is aangekomen.
            doel.getServer().execute(() -> {
                // The player is looked up again by UUID; if they are gone, nothing is reattached.
                ServerPlayer nu = doel.getServer().getPlayerList().getPlayer(speler.getUUID());
                if (nu == null) return;
                // Remounting and releashing only happen when the entity is alive and in the
                // player's current level.
                if (rij != null && rij.isAlive() && rij.level() == nu.level())
                    nu.startRiding(rij, true, true);
                for (Mob m : nieuw) if (m.isAlive() && m.level() == nu.level())
                    m.setLeashedTo(nu, true);
            });

            // Arrival effects use the reverse portal particle and a higher pitch than departure.
            doel.sendParticles(net.minecraft.core.particles.ParticleTypes.REVERSE_PORTAL,
                    aankomst.x, aankomst.y + 1, aankomst.z, 40, 0.4, 0.8, 0.4, 0.05);
            doel.playSound(null, BlockPos.containing(aankomst), net.minecraft.sounds.SoundEvents.PLAYER_TELEPORT,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.4F);
        }

        /** De oefensprong: geen paneel, geen kost. */
        private void oefenSprong(ServerPlayer speler) {
            if (oefenTwee == null || !(speler.level() instanceof ServerLevel server)) return;
            speler.sendOverlayMessage(Component.translatable("block.guhs.thuispoort.oefen"));
            verplaats(speler, server, Vec3.atBottomCenterOf(oefenTwee.above()));
        }

        @Override
        protected void clientTick() {
            // About one tick in six spawns a particle, spread ±0.5 around the pad centre on x and
            // z at 1.1 blocks above its base.
            if (level != null && level.getRandom().nextInt(6) == 0) {
                level.addParticle(net.minecraft.core.particles.ParticleTypes.PORTAL,
                        worldPosition.getX() + 0.5 + (level.getRandom().nextDouble() - 0.5),
                        worldPosition.getY() + 1.1,
                        worldPosition.getZ() + 0.5 + (level.getRandom().nextDouble() - 0.5),
                        0, 0.2, 0);
            }
        }

        @Override
        protected void opslaan(ValueOutput uit) {
            uit.storeNullable("Id", UUIDUtil.CODEC, id);
            uit.putLong("Lading", lading);
            uit.putBoolean("Oefen", oefen);
            uit.storeNullable("OefenTwee", BlockPos.CODEC, oefenTwee);
        }

        @Override
        protected void laden(ValueInput in) {
            id = in.read("Id", UUIDUtil.CODEC).orElse(null);
            // Missing keys default to null, 0 or false, and a negative stored charge is raised to
            // 0.
            lading = Math.max(0, in.getLongOr("Lading", 0));
            oefen = in.getBooleanOr("Oefen", false);
            oefenTwee = in.read("OefenTwee", BlockPos.CODEC).orElse(null);
        }
    }

    /** Een dimensienaam die mensen snappen, voor de poortenlijst. */
    static net.minecraft.network.chat.Component dimensie(GlobalPos plek) {
        return nl.qualero.guhs.feature.band.GuhVolger.dimensie(plek.dimension());
    }
}
