/*
 * Machine block entity that keeps one chosen weather in a zone around itself while it has vads
 * power. It stores the weather and an antenna count of 0..3. Radius and level are derived through
 * WeerZones from that count, and the cost is read from WeerFeature.KRACHTEN. The
 * MachineBlockEntity base drives the cycle: aan is true for every weather except NORMAAL,
 * vadsVraag then asks for the cost, and werk reapplies the zone each time it runs. Choosing
 * NORMAAL releases the zone at once. Breaking the block drops one antenna item per placed level.
 * Only the weather id and the antenna count are saved.
 */
package nl.qualero.guhs.feature.weer;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;
import nl.qualero.guhs.network.ModNetworking;

/**
 * De weervadser: houdt het gekozen weertje vast in een zone rond de machine.
 * Een wolkenantenne erin vergroot de straal en vraagt meer vads.
 */
public class WeerVadserBlockEntity extends MachineBlockEntity {

    /**
     * Starts as NORMAAL, which counts as switched off.
     */
    private Weertje weertje = Weertje.NORMAAL;
    /** Aantal geplaatste wolkenantennes (0..3). */
    private int antenne;

    public WeerVadserBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType) WeerFeature.WEER_VADSER_BE.get(), pos, state, 20, 0);
    }

    public Weertje weertje() {
        return weertje;
    }

    /** Het effectieve antenneniveau. */
    public int niveau() {
        // Worked out by WeerZones from the world, the position and the stored count, not read
        // straight from antenne.
        return WeerZones.antenneNiveau(level, worldPosition, antenne);
    }

    /** De huidige straal van de weerzone. */
    public int straal() {
        return WeerZones.straalVan(level, worldPosition, antenne);
    }

    /** Vadsvraag bij het huidige antenneniveau. */
    public int kosten() {
        // The index is clamped to 0..3, so KRACHTEN needs at least four entries, and an
        // out-of-range level such as 5 still reads index 3.
        return WeerFeature.KRACHTEN[Math.max(0, Math.min(3, niveau()))];
    }

    /** Zet het antenneniveau direct (begrensd op 0..3). */
    public void zetAntenne(int niveau) {
        // Out-of-range input is clamped, e.g. 7 becomes 3 and -1 becomes 0, before the change is
        // synced.
        this.antenne = Math.max(0, Math.min(3, niveau));
        sync();
        meld();
    }

    /** Een wolkenantenne erin: alleen het eerstvolgende niveau past. */
    public void antenneErin(ServerPlayer player, int niveau, ItemStack stack) {
        // Antennas must go in level by level. With antenne at 1, a level 1 antenna gets the
        // "already" message, a level 3 gets "place level 2 first", and only a level 2 antenna is
        // accepted.
        if (niveau <= antenne) {
            player.sendOverlayMessage(Component.translatable("gui.guhs.weer.antenne.al",
                    niveau).withStyle(ChatFormatting.GRAY));
            return;
        }
        if (niveau != antenne + 1) {
            player.sendOverlayMessage(Component.translatable("gui.guhs.weer.antenne.eerst",
                    antenne + 1).withStyle(ChatFormatting.GOLD));
            return;
        }
        // Creative players keep the stack; everyone else loses one antenna.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        zetAntenne(niveau);
        ServerLevel level = player.level();
        level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.BLOCKS, 1f, 1.2f);
        level.sendParticles(ParticleTypes.CLOUD, worldPosition.getX() + 0.5,
                worldPosition.getY() + 1.3, worldPosition.getZ() + 0.5, 12, 0.4, 0.3, 0.4, 0.02);
        // straal and kosten are read after zetAntenne, so the message shows the new radius and
        // cost.
        player.sendOverlayMessage(Component.translatable("gui.guhs.weer.antenne.erin",
                niveau, straal(), kosten()).withStyle(ChatFormatting.AQUA));
    }

    /** Kies een weertje (alleen een ontgrendelde). */
    public void kies(ServerPlayer player, Weertje w) {
        // The unlock check uses the player who is choosing, not any stored owner.
        if (!WeerUnlocks.heeft(player, w)) {
            player.sendOverlayMessage(Component.translatable("gui.guhs.weer.op_slot",
                    Component.translatable(w.key())).withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        zet(w);
        ServerLevel level = player.level();
        level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.BLOCKS, 1f, 1.2f);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, worldPosition.getX() + 0.5,
                worldPosition.getY() + 1.2, worldPosition.getZ() + 0.5, 8, 0.4, 0.3, 0.4, 0.0);
        // NORMAAL gets the "switched off" message; otherwise a powered machine reports the weather
        // with its radius, and an unpowered one reports the vads cost it needs.
        player.sendOverlayMessage(w == Weertje.NORMAAL
                ? Component.translatable("gui.guhs.weer.uitgezet")
                : heeftKracht()
                ? Component.translatable("gui.guhs.weer.gekozen",
                Component.translatable(w.key()), straal())
                : Component.translatable("gui.guhs.weer.gekozen_slaapt",
                Component.translatable(w.key()), kosten()));
    }

    /** Zet het weertje direct, zonder ontgrendelcheck. */
    public void zet(Weertje w) {
        this.weertje = w;
        // Only NORMAAL releases the zone here; any other weather is applied to the zone by the
        // next werk call.
        if (w == Weertje.NORMAAL && level instanceof ServerLevel sl) {
            WeerZones.laatLos(sl, worldPosition);
        }
        sync();
    }

    /** Open het menu op deze machine voor {@code player}. */
    public void open(ServerPlayer player) {
        // The weather is sent by ordinal, and Kies sends an index back that is decoded with
        // Weertje.byIndex. The unlock list belongs to the receiving player.
        ModNetworking.sendTo(player, new WeerPayloads.Open(worldPosition, weertje.ordinal(),
                heeftKracht(), WeerUnlocks.ontgrendeldeIds(player), straal(), kosten()));
    }

    /** Geeft de geplaatste antennes terug als items. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level != null && !level.isClientSide()) {
            // On the server, drops the first antenne entries of ANTENNE_ITEMS, one item per level,
            // never going past the end of that list.
            for (int i = 0; i < antenne && i < WeerFeature.ANTENNE_ITEMS.size(); i++) {
                Containers.dropItemStack(level, pos.getX() + 0.5,
                        pos.getY() + 0.5, pos.getZ() + 0.5,
                        new ItemStack((ItemLike) WeerFeature.ANTENNE_ITEMS.get(i).get()));
            }
        }
    }

    // --- MachineBlockEntity ---

    @Override
    protected boolean aan() {
        return weertje != Weertje.NORMAAL;
    }

    @Override
    protected boolean kanWerken() {
        // Neither a work condition nor a full output ever stops this machine; whether it runs
        // depends on aan and the power.
        return true;
    }

    @Override
    protected boolean isVol() {
        return false;
    }

    @Override
    protected void werk() {
        if (level instanceof ServerLevel sl) {
            // The radius is recomputed on each call, so a new antenna level takes effect on the
            // next run.
            WeerZones.houdVast(sl, worldPosition, weertje, straal());
        }
    }

    @Override
    public int vadsVraag() {
        // An idle machine set to NORMAAL asks for no power.
        return aan() ? kosten() : 0;
    }

    @Override
    public void vadsRegels(Consumer<Component> regels) {
        regels.accept(Component.translatable("gui.guhs.weer.uitlezing",
                Component.translatable(weertje.key())).withStyle(ChatFormatting.GRAY));
        regels.accept(Component.translatable("gui.guhs.weer.uitlezing.straal",
                straal(), niveau()).withStyle(ChatFormatting.DARK_AQUA));
    }

    // --- opslag ---

    @Override
    protected void opslaan(ValueOutput uit) {
        // The weather is saved by string id, while the network payloads use the ordinal.
        uit.putString("Weertje", weertje.id());
        uit.putInt("Antenne", antenne);
    }

    @Override
    protected void laden(ValueInput in) {
        Weertje w = Weertje.byId(in.getStringOr("Weertje", "normaal"));
        // An unknown or absent id falls back to NORMAAL, and an absent antenna count reads as 0.
        weertje = w == null ? Weertje.NORMAAL : w;
        antenne = in.getIntOr("Antenne", 0);
    }
}
