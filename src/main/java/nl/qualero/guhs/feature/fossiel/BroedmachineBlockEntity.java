package nl.qualero.guhs.feature.fossiel;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.band.BandEvents;
import nl.qualero.guhs.feature.vadskracht.Kisten;
import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;

/**
 * De broedmachine: draait op vadskracht (zoals de andere machines). Met een
 * fossiel en genoeg knabbels begint een broed; na {@link FossielFeature#BROED_TICKS}
 * komt er een baby-Oerguh uit.
 *
 * De kast onthoudt het EI (de soort die broedt), zodat de voortgang alleen
 * naar het ei kijkt.
 */
public class BroedmachineBlockEntity extends MachineBlockEntity {

    /** Het vak voor het ene fossiel. */
    public static final int FOSSIEL = 0;
    /** Het vak voor de knabbels. */
    public static final int KNABBEL = 1;

    /** Zo vaak sturen we de voortgang door naar de klanten (ticks). */
    private static final int SYNC = 100;

    /**
     * The species locked in for the brood; null while the case is empty.
     */
    @Nullable
    private OerSoort ei;
    private int voortgang;

    public BroedmachineBlockEntity(BlockPos pos, BlockState state) {
        // The machine needs KRACHT vadskracht; the 2 is the count of the slots FOSSIEL and
        // KNABBEL.
        super(FossielFeature.BROEDMACHINE_BE.get(), pos, state, FossielFeature.KRACHT, 2);
    }

    /** Wat er in de kast zit: het ei. */
    @Nullable
    public OerSoort ei() {
        return ei;
    }

    /** Voortgang 0..1 over de broedtijd (voor de klanten). */
    public float voortgang() {
        // Clamped because zetVoortgang can set more than BROED_TICKS; 6000 of 24000 ticks gives
        // 0.25.
        return Math.min(1f, voortgang / (float) FossielFeature.BROED_TICKS);
    }

    @Override
    protected boolean isInvoer(int vak) {
        // Every slot takes input and none gives output, which is why isVol is always false.
        return true;
    }

    @Override
    protected boolean isUitvoer(int vak) {
        return false;
    }

    @Override
    protected boolean past(int vak, ItemResource wat) {
        var stack = wat.toStack(1);
        // Slot FOSSIEL takes only fossils; every other slot takes only knabbels.
        return vak == FOSSIEL
                ? OerSoort.van(stack) != null
                : stack.is(ModItems.KAAS_KNABBELS);
    }

    private ItemStack fossiel() {
        ItemResource r = vakken().getResource(FOSSIEL);
        // The int cast holds because fossils stack to at most 16.
        return r.isEmpty() ? ItemStack.EMPTY : r.toStack((int) vakken().getAmountAsLong(FOSSIEL));
    }

    private long knabbels() {
        return Kisten.tel(vakken(), s -> s.is(ModItems.KAAS_KNABBELS));
    }

    @Override
    protected boolean kanWerken() {
        // een lopende broed gaat door tot het uitkomt; anders eerst een fossiel + genoeg knabbels
        return OerSoort.van(fossiel()) != null && (voortgang > 0 || knabbels() >= FossielFeature.KNABBELS);
    }

    @Override
    protected boolean isVol() {
        // nooit vol: er komt geen uitvoer in de kast
        return false;
    }

    /** Begint een broed? Dan knabbelen we daarvoor eerst onze portie kaasjes. */
    @Override
    protected void werk() {
        // Spawning, sounds and particles need a ServerLevel.
        if (!(level instanceof ServerLevel sl)) {
            return;
        }
        // First tick of a brood: kanWerken already saw at least KNABBELS, so the full portion can
        // be taken, and the species is locked here.
        if (voortgang == 0) {
            Kisten.neem(vakken(), s -> s.is(ModItems.KAAS_KNABBELS), FossielFeature.KNABBELS);
            ei = OerSoort.van(fossiel());
            sl.playSound(null, worldPosition, SoundEvents.SNIFFER_EGG_PLOP, SoundSource.BLOCKS, 1f, 1.1f);
            sync();
        }
        voortgang++;
        // Also marks the block changed, so the saved progress lags at most 100 ticks.
        if (voortgang % SYNC == 0) {
            sync();
            setChanged();
        }
        // Every 40 ticks, about two seconds.
        if (voortgang % 40 == 0) {
            // groene sterretjes uit de broedkast
            sl.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    worldPosition.getX() + 0.5, worldPosition.getY() + 0.9, worldPosition.getZ() + 0.5,
                    1, 0.2, 0.15, 0.2, 0);
        }
        if (voortgang >= FossielFeature.BROED_TICKS) {
            uitkomen(sl);
        }
    }

    /** Het ei komt uit! Er verschijnt een baby-Oerguh boven de machine. */
    @Nullable
    public GuhEntity uitkomen(ServerLevel sl) {
        // het ei zelf weet wat er uitkomt; anders kijken we naar het fossiel
        OerSoort soort = ei != null ? ei : OerSoort.van(fossiel());
        // Reset before any exit below, so every path leaves the machine idle.
        voortgang = 0;
        ei = null;
        if (soort == null) {
            sync();
            return null;
        }
        // Uses up exactly one fossil of the hatching species.
        Kisten.neem(vakken(), s -> OerSoort.van(s) == soort, 1);

        GuhEntity baby = ModEntities.GUH.get().create(sl, EntitySpawnReason.TRIGGERED);
        if (baby == null) {
            sync();
            return null;
        }
        baby.setVariant(soort.variant);
        // A negative age of 24000 ticks makes a baby that grows up after one game day.
        baby.setAge(-24000); // hij begint als baby
        // Centred just above the glass case, which tops out at 15/16 of a block, facing a random
        // way.
        baby.snapTo(worldPosition.getX() + 0.5, worldPosition.getY() + 1.05, worldPosition.getZ() + 0.5,
                sl.getRandom().nextFloat() * 360f, 0f);

        ServerPlayer baas = eigenaar() == null ? null : sl.getServer().getPlayerList().getPlayer(eigenaar());
        if (baas != null) {
            baby.tame(baas);
        } else if (eigenaar() != null) {
            // baas even niet online - hij wordt toch al van hem
            baby.setOwnerUUID(eigenaar());
            baby.setTame(true, true);
        }
        sl.addFreshEntity(baby);
        // Without an owner the baby stays wild and skips the band event.
        if (baby.isTame()) {
            BandEvents.geboren(baby);
        }
        sl.playSound(null, worldPosition, SoundEvents.SNIFFER_EGG_HATCH, SoundSource.BLOCKS, 1f, 1.2f);
        sl.sendParticles(ParticleTypes.HEART,
                baby.getX(), baby.getY() + 0.6, baby.getZ(), 8, 0.4, 0.3, 0.4, 0.02);
        // Message and advancements only reach an owner who is online.
        if (baas != null) {
            baas.sendSystemMessage(Component.translatable("gui.guhs.fossiel.uitgekomen",
                    Component.translatable("entity.guhs.guh." + soort.variant.id())).withStyle(ChatFormatting.GOLD));
            GuhAdvancements.grant(baas, "fossiel_uitgebroed");
            GuhAdvancements.grant(baas, "fossiel_" + soort.id);
        }
        sync();
        setChanged();
        return baby;
    }

    /** Voor tests: zet de voortgang direct (en het ei, als dat er nog niet is). */
    public void zetVoortgang(int ticks) {
        // Skips the start step, so no knabbels are eaten when a test sets a nonzero value.
        voortgang = ticks;
        if (ei == null) {
            ei = OerSoort.van(fossiel());
        }
        sync();
    }

    /** De broedtijd die voorbij is (ticks). */
    public int voortgangTicks() {
        return voortgang;
    }

    @Override
    protected void vakkenVeranderd() {
        // zolang er nog niet gebroed wordt, volgt het ei het fossiel in de kast
        if (voortgang == 0) {
            // After a brood has started, swapping the fossil no longer changes the egg.
            var nu = OerSoort.van(fossiel());
            if (nu != ei) {
                ei = nu;
                sync();
            }
        }
    }

    /** Voor de klanten-balk: wat er in de kast zit en hoe ver we zijn. */
    public Component status() {
        var soort = ei != null ? ei : OerSoort.van(fossiel());
        // Order: empty case, brooding with percent, short of knabbels, else waiting for
        // vadskracht.
        if (soort == null) {
            return Component.translatable("gui.guhs.fossiel.status.leeg");
        }
        var naam = Component.translatable("entity.guhs.guh." + soort.variant.id());
        if (voortgang > 0) {
            return Component.translatable(heeftKracht() ? "gui.guhs.fossiel.status.broedt"
                            : "gui.guhs.fossiel.status.broedt_slaapt",
                    naam, Math.round(voortgang() * 100));
        }
        if (knabbels() < FossielFeature.KNABBELS) {
            return Component.translatable("gui.guhs.fossiel.status.knabbels",
                    naam, knabbels(), FossielFeature.KNABBELS);
        }
        return Component.translatable("gui.guhs.fossiel.status.kracht", naam, FossielFeature.KRACHT);
    }

    @Override
    protected void opslaan(ValueOutput uit) {
        uit.putString("Ei", ei == null ? "" : ei.id);
        uit.putInt("Voortgang", voortgang);
    }

    @Override
    protected void laden(ValueInput in) {
        // A missing key reads as idle with progress 0.
        ei = OerSoort.byId(in.getStringOr("Ei", ""));
        voortgang = in.getIntOr("Voortgang", 0);
    }
}
