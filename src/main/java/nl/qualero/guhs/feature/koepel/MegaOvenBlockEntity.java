/*
 * Bulk oven: the selected program picks a recipe, and each call to werk advances a progress
 * counter. After BAK_TICKS it takes the ingredients from input slots 0..5 and puts the yield in
 * output slots 6..8. kanWerken lets a cycle go only when all of the program's items are
 * registered, the inputs hold enough and the whole yield fits; isVol reports an output that cannot
 * take the yield. Players cycle programs, empty the outputs or load ingredients through klik, and
 * programma and voortgang are saved and loaded with the block.
 */
package nl.qualero.guhs.feature.koepel;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;
import nl.qualero.guhs.registry.ModItems;

/**
 * De <b>MEGA-OVEN</b>: een BULK-machine. Je kiest een PROGRAMMA en vult de invoervakken --
 * zolang de ingrediënten er zijn en de opbrengst past draait 'ie door, elke tien seconden een
 * recept.
 *
 * <p>Vakken: 0..5 invoer, 6..8 uitvoer.</p>
 */
public class MegaOvenBlockEntity extends MachineBlockEntity implements KoepelBlock.KoepelMachine {

    /**
     * IN is both the first output slot and the exclusive end of the input range; ALLES is the
     * total slot count handed to the super constructor.
     */
    static final int IN = 6;
    static final int ALLES = 9;

    /** Eén bakprogramma: ingrediënten erin, opbrengst eruit. */
    public record Programma(String id, List<Ingr> in, String uit, int aantal) {
        /**
         * False when the output id or any ingredient id resolves to null or air, and that makes
         * kanWerken and isVol false for the program.
         */
        boolean bestaat() {
            return KoepelVakken.bestaat(MegaOvenBlockEntity.item(uit))
                    && in.stream().allMatch(i -> KoepelVakken.bestaat(MegaOvenBlockEntity.item(i.item)));
        }
    }

    public record Ingr(String item, int aantal) {
    }

    /** {@code "minecraft:wheat"} of een bij-naam ({@code "kaas_knabbels"}) van onze mod. */
    static Item item(String id) {
        // Ids with the minecraft: prefix are parsed as full identifiers; any other id is looked up
        // as a path of this mod.
        return id.startsWith("minecraft:")
                ? BuiltInRegistries.ITEM.getValue(Identifier.parse(id)) : KoepelVakken.guhs(id);
    }

    /** De bakprogramma's van de oven. */
    public static final List<Programma> PROGRAMMAS = List.of(
            new Programma("roze_broodjes", List.of(new Ingr("roze_graan", 12)), "roze_broodje", 6),
            new Programma("knabbelkoekjes", List.of(new Ingr("roze_graan", 4), new Ingr("kaas_knabbels", 2)),
                    "roze_knabbelkoekje", 8),
            new Programma("guh_taarten", List.of(new Ingr("kaas_knabbels", 9), new Ingr("minecraft:wheat", 6),
                    new Ingr("minecraft:sugar", 3)), "guh_taart", 3),
            new Programma("cupcakes", List.of(new Ingr("kaas_knabbels", 4), new Ingr("minecraft:wheat", 4),
                    new Ingr("minecraft:sugar", 2)), "guh_cupcake", 8),
            new Programma("broden", List.of(new Ingr("minecraft:wheat", 6)), "minecraft:bread", 3));

    /**
     * Raw index into PROGRAMMAS; every read goes through floorMod, so an out-of-range loaded value
     * still picks a valid program.
     */
    private int programma;
    /**
     * Baking ticks done on the current recipe; it is reset to 0 when a bake completes or the
     * program changes.
     */
    private int voortgang;

    public MegaOvenBlockEntity(BlockPos pos, BlockState state) {
        super(KoepelFeature.MEGA_OVEN_BE.get(), pos, state, KoepelGetallen.MEGA_OVEN, ALLES);
    }

    public Programma programma() {
        return PROGRAMMAS.get(Math.floorMod(programma, PROGRAMMAS.size()));
    }

    /**
     * floorMod wraps the index: with five programs, 5 becomes 0 and -1 becomes 4. Progress resets
     * so that a switch never finishes part of an old bake as the new recipe, and sync is called
     * after the change.
     */
    public void zetProgramma(int i) {
        programma = Math.floorMod(i, PROGRAMMAS.size());
        voortgang = 0;
        sync();
    }

    /**
     * Counts across all six input slots, so an ingredient may be split over several of them.
     */
    private boolean heeftAlles(Programma p) {
        for (Ingr i : p.in)
            if (KoepelVakken.tel(vakken(), item(i.item), 0, IN) < i.aantal) return false;
        return true;
    }

    private ItemStack opbrengst(Programma p) {
        return new ItemStack(item(p.uit), p.aantal);
    }

    @Override
    protected boolean kanWerken() {
        Programma p = programma();
        // All three must hold: registered items, enough of every ingredient, and room for the
        // whole yield in slots IN..ALLES.
        return p.bestaat() && heeftAlles(p)
                && KoepelVakken.past(vakken(), opbrengst(p), IN, ALLES);
    }

    @Override
    protected boolean isVol() {
        Programma p = programma();
        return p.bestaat() && !KoepelVakken.past(vakken(), opbrengst(p), IN, ALLES);
    }

    @Override
    protected void werk() {
        // Pre-increment, so the bake happens on the call where voortgang reaches 200. Calls 20,
        // 40, ..., 180 emit smoke, which is nine puffs per recipe.
        if (++voortgang < KoepelGetallen.BAK_TICKS) {
            if (level instanceof ServerLevel sl && voortgang % 20 == 0) // de oven rookt tijdens het bakken
                sl.sendParticles(ParticleTypes.SMOKE, worldPosition.getX() + 0.5,
                        worldPosition.getY() + 2.3, worldPosition.getZ() + 1.0, 3, 0.3, 0.1, 0.3, 0.01);
            return;
        }
        voortgang = 0;
        Programma p = programma();
        // Ingredients come out of slots 0..IN in slot order, and the yield goes into IN..ALLES,
        // filling matching slots before empty ones.
        for (Ingr i : p.in) KoepelVakken.neem(vakken(), item(i.item), i.aantal, 0, IN);
        KoepelVakken.stop(vakken(), opbrengst(p), IN, ALLES);
        if (level instanceof ServerLevel sl) {
            sl.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_BELL.value(),
                    SoundSource.BLOCKS, 0.8f, 1.4f);
            sl.sendParticles(ParticleTypes.HEART, worldPosition.getX() + 0.5,
                    worldPosition.getY() + 1.6, worldPosition.getZ() - 0.2, 4, 0.5, 0.2, 0.2, 0.0);
        }
    }

    @Override
    protected boolean isInvoer(int vak) {
        return vak < IN;
    }

    @Override
    protected boolean isUitvoer(int vak) {
        return vak >= IN;
    }

    @Override
    protected boolean past(int vak, ItemResource wat) {
        // Output slots accept anything. Inputs accept any ingredient of any program, not only the
        // current one, so wheat goes in even while roze_broodjes is selected.
        if (vak >= IN) return true;
        for (Programma p : PROGRAMMAS) // alles wat in een recept voorkomt mag erin
            for (Ingr i : p.in) if (wat.is(item(i.item))) return true;
        return false;
    }

    /** LEGE hand = volgend PROGRAMMA kiezen en het RECEPT op de actionbar.
     * Shift met lege hand = de uitvoer leeghalen. Met een ingrediënt in de hand = inproppen. */
    @Override
    public boolean klik(ServerPlayer speler, ItemStack inHand) {
        if (inHand.isEmpty()) {
            // Shift with an empty hand moves each non-empty output slot into the player's
            // inventory and then clears that slot.
            if (speler.isShiftKeyDown()) {
                for (int i = IN; i < ALLES; i++) {
                    ItemResource r = vakken().getResource(i);
                    if (!r.isEmpty()) {
                        speler.getInventory().placeItemBackInInventory(r.toStack(vakken().getAmountAsInt(i)));
                        vakken().set(i, ItemResource.EMPTY, 0);
                    }
                }
                return true;
            }
            // Advances from the raw field; zetProgramma wraps, so after program 4 comes 0.
            zetProgramma(programma + 1);
            Programma p = programma();
            speler.sendOverlayMessage(Component.translatable("gui.guhs.koepel.oven.programma",
                    Component.translatable("gui.guhs.koepel.oven.p." + p.id()), recept(p))
                    .withStyle(ChatFormatting.GOLD));
            return true;
        }
        // Slot 0 is just an input index here, so this asks whether the held item is an ingredient
        // of any recipe.
        if (past(0, ItemResource.of(inHand))) {
            // All or nothing: if the whole stack fits in 0..IN, a copy is inserted and rest is
            // what stop left; otherwise rest is the full count and nothing moves. shrink then
            // removes exactly what went in, so 64 held with room for 70 leaves an empty hand. It
            // returns true even when nothing fit.
            ItemStack een = inHand.copy();
            int rest = KoepelVakken.past(vakken(), een, 0, IN)
                    ? KoepelVakken.stop(vakken(), een, 0, IN) : een.getCount();
            inHand.shrink(inHand.getCount() - rest);
            return true;
        }
        return false;
    }

    /** Bijvoorbeeld "12x Roze graan -> 6x Roze broodje". */
    static Component recept(Programma p) {
        // Ingredients are joined with " + ", each written as its count, "x" and the item's hover
        // name.
        MutableComponent c = Component.empty();
        for (int i = 0; i < p.in.size(); i++) {
            Ingr in = p.in.get(i);
            if (i > 0) c.append(" + ");
            c.append(in.aantal + "x ").append(new ItemStack(item(in.item)).getHoverName());
        }
        return c.append(" -> " + p.aantal + "x ")
                .append(new ItemStack(item(p.uit)).getHoverName());
    }

    @Override
    protected void clientTick() {
        // bezig comes from the super class; while it holds, one cosy smoke particle rises every
        // sixth game tick with a small random x jitter.
        if (bezig() && level != null && level.getGameTime() % 6 == 0) {
            RandomSource r = level.getRandom();
            level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    worldPosition.getX() + 0.5 + (r.nextDouble() - 0.5) * 0.4,
                    worldPosition.getY() + 2.2, worldPosition.getZ() + 1.2, 0.0, 0.04, 0.0);
        }
    }

    @Override
    public void vadsRegels(Consumer<Component> regels) { // uitlezing: het gekozen programma
        regels.accept(Component.translatable("gui.guhs.koepel.oven.uitlezing",
                        Component.translatable("gui.guhs.koepel.oven.p." + programma().id()))
                .withStyle(ChatFormatting.GRAY));
    }

    @Override
    protected void opslaan(ValueOutput uit) {
        // laden reads the same keys and falls back to 0 when they are absent, so a block without
        // them starts at program 0 with no progress.
        uit.putInt("Programma", programma);
        uit.putInt("Voortgang", voortgang);
    }

    @Override
    protected void laden(ValueInput in) {
        programma = in.getIntOr("Programma", 0);
        voortgang = in.getIntOr("Voortgang", 0);
    }

    public int voortgang() {
        return voortgang;
    }

    /**
     * Matches the registered KAAS_KNABBELS item; isKnabbelblok below matches block_of_kaasknabbels
     * by its path in this mod.
     */
    static boolean isKnabbel(ItemStack s) {
        return s.is(ModItems.KAAS_KNABBELS.get());
    }

    static boolean isKnabbelblok(ItemStack s) {
        return s.is(KoepelVakken.guhs("block_of_kaasknabbels"));
    }
}
