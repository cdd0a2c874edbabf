package nl.qualero.guhs.feature.centrale;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.band.Band;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.techbron.BronBlock;
import nl.qualero.guhs.feature.techbron.BronBlockEntity;
import nl.qualero.guhs.feature.techbron.GuhTrek;
import nl.qualero.guhs.feature.vadskracht.BronSoort;
import nl.qualero.guhs.feature.vadskracht.Kisten;
import nl.qualero.guhs.feature.vadskracht.Snoet;
import nl.qualero.guhs.registry.ModItems;

/**
 * De Mega Knuffelcentrale — tot 16 Guhs.
 *
 * <p><b>Voer.</b> De centrale heeft een eigen klein bakje ({@link Bakje}) met
 * een vak voor voer en een vak voor wol, elk tot 64 items. De groep eet
 * porties uit het bakje; is het voer op, dan zakt de zorg (en daarmee de
 * vad-opbrengst).
 *
 * <p><b>Productie: vads.</b> 22 vads per Guh, geschaald met
 * {@link #zorgProcent}.
 */
public class MegaKnuffelcentraleBlockEntity extends BronBlockEntity {

    /** Afstand tussen de rijen knuffel-plekken. */
    private static final double TUSSEN = 0.95;
    /** Afstand tussen de kolommen knuffel-plekken. */
    private static final double BREED_TUSSEN = 0.92;

    /**
     * At most 16 Guhs in the group, matching the 0–16 clamps elsewhere.
     */
    private final GuhTrek.Groep groep = new GuhTrek.Groep(16, Emote.SLAPEN);
    private final Bakje bakje = new Bakje();
    private int guhs;
    /** Aantal porties dat de groep nog kan opeten voordat er nieuw voer uit het bakje moet. */
    private int porties;
    /** Opgebouwde eet-tellen; elke 120 kost een portie. */
    private int gegeten;
    /** Game-tijd (game time) waarop de huidige wol-dekens op zijn. */
    private long dekensTot;
    /** Of de laatste controle voer vond. */
    private boolean gevoerd;

    public MegaKnuffelcentraleBlockEntity(BlockPos pos, BlockState state) {
        super(CentraleFeature.CENTRALE_BE.get(), pos, state);
    }

    /** Wat het bakje als voer aanneemt: alles met porties. */
    public static boolean isVoer(ItemStack stack) {
        // Derived from portiesVan, so a new food type only needs adding there.
        return portiesVan(stack) > 0;
    }

    /** Wat de centrale-dekens vernieuwt: wol. */
    public static boolean isWol(ItemStack stack) {
        return stack.is(ItemTags.WOOL);
    }

    /**
     * Hoeveel porties een item waard is. Alleen kaas-knabbels, een blok
     * kaas-knabbels en het roze broodje tellen.
     */
    public static int portiesVan(ItemStack stack) {
        if (stack.is(ModItems.KAAS_KNABBELS.get())) return 1;
        // Matched by registry name; any item not listed is worth 0 portions and is refused.
        return switch (BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()) {
            case "guhs:roze_broodje"  -> 4;
            case "guhs:block_of_kaasknabbels" -> 9;
            default -> 0;
        };
    }

    /**
     * Stopt voer of wol uit de stapel in het bakje. Geeft hoeveel items erin
     * gingen; met {@code gratis} (creatief) blijft de stapel heel.
     */
    public int stop(ItemStack stack, boolean gratis) {
        if (!isVoer(stack) && !isWol(stack)) return 0;
        // Kisten.stop returns what did not fit. Example: a stack of 10 with room for 4 leaves a
        // rest of 6, so erin is 4.
        ItemStack rest = Kisten.stop(bakje, stack);
        int erin = stack.getCount() - rest.getCount();
        // In creative the tray still fills but the player's stack keeps its count.
        if (erin > 0 && !gratis) stack.shrink(erin);
        if (erin > 0) sync();
        return erin;
    }

    /** Aantal voer-items in het bakje. */
    public long voorraad() {
        return Kisten.tel(bakje, MegaKnuffelcentraleBlockEntity::isVoer);
    }

    /** Aantal wol-items klaar voor de dekens. */
    public long wol() {
        return Kisten.tel(bakje, MegaKnuffelcentraleBlockEntity::isWol);
    }

    /** Aantal Guhs dat de centrale nu opdraait. */
    public int guhs() {
        return guhs;
    }

    /** Zet de groep direct, begrensd op 0–16. */
    public void zetGuhs(int aantal) {
        // Example: 20 becomes 16 and -3 becomes 0.
        this.guhs = Math.max(0, Math.min(16, aantal));
        sync();
    }

    /** Zijn de wol-dekens nog vers? */
    public boolean dekensVers() {
        // Always false without a level, so care then tops out at 75.
        return level != null && level.getGameTime() < dekensTot;
    }

    /** Was de centrale-groep bij de laatste controle <i>gevoerd</i>? ({@link #zorgProcent}-basis) */
    public boolean gevoerd() {
        return gevoerd;
    }

    /** Zorg in procent: 25 zonder voer, 75 met oude dekens, 100 als alles vers is. */
    public int zorgProcent() {
        if (!gevoerd) return 25;
        return dekensVers() ? 100 : 75;
    }

    /** Zit er nog een portie? Verbruikt er eentje uit het bakje als de buffer leeg is. */
    private boolean heeftVoer() {
        // Only when the buffer is empty is one item taken; a block of kaasknabbels then adds 9
        // portions at once.
        if (porties > 0) return true;
        ItemStack uit = Kisten.neem(bakje, MegaKnuffelcentraleBlockEntity::isVoer, 1);
        if (uit.isEmpty()) return false;
        porties += portiesVan(uit);
        return true;
    }

    /** Eet nieuwe wol als de dekens op zijn. */
    private void ververs(ServerLevel level) {
        // Wool is only eaten once the blankets have run out, so a full slot of 64 lasts 64 × 24000
        // ticks.
        if (level.getGameTime() < dekensTot) return;
        if (!Kisten.neem(bakje, MegaKnuffelcentraleBlockEntity::isWol, 1).isEmpty()) {
            // 24000 ticks is one in-game day.
            dekensTot = level.getGameTime() + 24000L;
            setChanged();
        }
    }

    /** Houdt de groep op de been: eet voer uit het bakje, ververst de dekens. */
    public void verzorg(ServerLevel level) {
        ververs(level);
        boolean was = gevoerd;
        // Without Guhs nothing is eaten, but with an empty buffer heeftVoer still draws one item
        // from the tray.
        if (guhs <= 0) {
            gevoerd = heeftVoer();
        } else {
            // One unit per Guh per check; every 120 units cost a portion. With 16 Guhs that is 7.5
            // checks, so about 150 ticks per portion.
            gegeten += guhs;
            gevoerd = heeftVoer();
            while (gevoerd && gegeten >= 120) {
                gegeten -= 120;
                porties--;
                gevoerd = heeftVoer();
            }
            // While hungry, at most one portion is owed, so refilling does not immediately drain a
            // pile of backlog.
            if (!gevoerd) gegeten = Math.min(gegeten, 120); // de achterstand niet te ver laten oplopen
        }
        // Clients are only synced when the fed state flips; otherwise the change is just marked
        // for saving.
        if (was != gevoerd) sync();
        else setChanged();
    }

    /** De centrale levert vads. */
    @Override public BronSoort vadsSoort() { return BronSoort.MEGA_KNUFFELCENTRALE; }

    /** 22 vads per Guh (hoogstens 16), geschaald met {@link #zorgProcent}. */
    @Override
    public int vadsAanbod() {
        // Example: 16 Guhs give 16 × 22 = 352 vads at 100, 264 at 75 and 88 at 25; 5 Guhs at 25
        // give 27.5, rounded to 28.
        return Math.round(Math.min(guhs, 16) * 22 * zorgProcent() / 100f);
    }

    @Override
    protected Snoet gezicht() {
        if (guhs <= 0) return Snoet.SLAAPT;
        // Full crew + alles verzorgd = de blozende Mega Knuffelcentrale.
        return guhs >= 16 && zorgProcent() >= 100 ? Snoet.VOL : Snoet.WERKT;
    }

    @Override
    public void vadsRegels(Consumer<Component> regels) {
        if (guhs <= 0) {
            regels.accept(Component.translatable("gui.guhs.centrale.leeg", 8)
                    .withStyle(ChatFormatting.GRAY));
        } else {
            regels.accept(Component.translatable("gui.guhs.centrale.guhs", guhs, 16)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        regels.accept(zorgRegel());
    }

    /** Zorg-regel in drie standen: hongerig · oude dekens · tevreden. */
    private net.minecraft.network.chat.Component zorgRegel() {
        if (!gevoerd)
            return net.minecraft.network.chat.Component.translatable("gui.guhs.centrale.honger", 25)
                    .withStyle(net.minecraft.ChatFormatting.RED);
        if (!dekensVers())
            return net.minecraft.network.chat.Component.translatable("gui.guhs.centrale.dekens_oud", 75)
                    .withStyle(net.minecraft.ChatFormatting.GOLD);
        return net.minecraft.network.chat.Component.translatable("gui.guhs.centrale.tevreden",
                        voorraad(), wol())
                .withStyle(net.minecraft.ChatFormatting.GREEN);
    }

    /** Status voor de actiebalk: guhs · maximum · zorg · voorraad · wol. */
    public net.minecraft.network.chat.Component status() {
        return net.minecraft.network.chat.Component.translatable("gui.guhs.centrale.status",
                guhs, 16, zorgProcent(), voorraad(), wol());
    }

    /**
     * Tot 16 knuffel-plekken op de vloer: drie rijen van zes, rond het midden
     * van de vloer en gedraaid naar de kijkrichting van het blok.
     */
    public List<Vec3> plekken() {
        AABB vloer = vloer();
        // Midden van de vloer, iets boven de bodem.
        Vec3 midden = new Vec3((vloer.minX + vloer.maxX) / 2, vloer.minY + 0.375, (vloer.minZ + vloer.maxZ) / 2);
        Direction facing = getBlockState().getValue(BronBlock.FACING);
        Direction rechts = facing.getClockWise();                 // +dwars over de breedte
        Direction achter = facing.getOpposite();                  // +diep
        List<Vec3> uit = new ArrayList<>(16);
        // Three rows of six make 18 spots; the size checks stop at 16, so the back row gets only
        // four.
        for (int rij = 0; rij < 3 && uit.size() < 16; rij++) {
            for (int k = 0; k < 6 && uit.size() < 16; k++) {
                // k − 2.5 spreads six columns symmetrically: from −2.3 to +2.3 blocks across.
                double r = (k - (6 - 1) / 2.0) * BREED_TUSSEN;
                // Rows sit at −0.95, 0 and +0.95 along the depth, with the middle row on the
                // centre.
                double v = (rij - 1) * TUSSEN;
                uit.add(midden.add(
                        rechts.getStepX() * r + achter.getStepX() * v, 0,
                        rechts.getStepZ() * r + achter.getStepZ() * v));
            }
        }
        return uit;
    }

    /** De kijk-zone — het volume waarbinnen een groepslid wordt bijgehouden. */
    public AABB zone() {
        return zone(0.5);
    }

    @Override
    protected void tik(ServerLevel level) {
        // Eens per 20 ticks, per positie verspreid.
        if (Math.floorMod(level.getGameTime() + worldPosition.asLong(), 20) != 0) return;
        kijk(level);
        verzorg(level);
        // A 1 in 4 chance per check gives on average one heart every 80 ticks.
        if (guhs > 0 && level.getRandom().nextInt(4) == 0) {
            AABB z = vloer();
            level.sendParticles(ParticleTypes.HEART, z.getCenter().x, z.minY + 0.8, z.getCenter().z,
                    1, 1.2, 0.1, 1.2, 0);
        }
    }

    /** Werkt de groep Guhs in deze centrale bij. */
    public void kijk(ServerLevel level) {
        int nu = groep.kijk(level, worldPosition, zone(), zone(0), plekken(), Float.NaN);
        for (GuhEntity guh : groep.bezig()) {
            // Keeps each busy Guh happy for 1200 ticks; each check renews it.
            Band.maakBlij(guh, 1200);
        }
        // Zodra er guhs in de centrale zitten, telt de mega-prestatie.
        if (nu > 0) beloon("mega_knuffelcentrale");
        // Sync only when the count changes, so clients are not updated every check.
        if (nu != guhs) {
            guhs = nu;
            sync();
        }
    }

    /**
     * kant is not used: every side sees the same two slots.
     */
    public ResourceHandler<ItemResource> handler(final @Nullable Direction kant) {
        return new ResourceHandler<>() {
            @Override public int size() { return bakje.size(); }
            @Override public ItemResource getResource(int index) { return bakje.getResource(index); }
            @Override public long getAmountAsLong(int index) { return bakje.getAmountAsLong(index); }
            @Override public long getCapacityAsLong(int index, ItemResource resource) { return bakje.getCapacityAsLong(index, resource); }
            @Override public boolean isValid(int index, ItemResource resource) { return bakje.isValid(index, resource); }
            @Override
            public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
                return bakje.insert(index, resource, amount, transaction);
            }
            /** De centrale eet alleen — wat erin gaat, is weg. */
            @Override
            public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
                // Always 0, so pipes and hoppers can fill the tray but never empty it.
                return 0;
            }
        };
    }

    /**
     * Het bakje van de centrale: voer in slot 0 ({@link #portiesVan}) en wol
     * in slot 1 (de dekens), elk tot 64 items.
     */
    private final class Bakje extends ItemStacksResourceHandler {
        Bakje() { super(2); }

        @Override
        public boolean isValid(int index, ItemResource resource) {
            // Slot 0 takes only food and slot 1 only wool; any other index is checked as wool.
            return index == 0 ? resource.test(MegaKnuffelcentraleBlockEntity::isVoer)
                    : resource.test(MegaKnuffelcentraleBlockEntity::isWol);
        }

        @Override
        protected int getCapacity(int index, ItemResource resource) { return 64; }

        @Override
        protected void onContentsChanged(int index, ItemStack previousContents) {
            // Marks the block entity dirty so changes to the tray are saved.
            MegaKnuffelcentraleBlockEntity.this.setChanged();
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Only the server releases the group and drops the tray; super runs afterwards on both
        // sides.
        if (level instanceof ServerLevel server) {
            groep.laatLos(server, pos);
            // Wat nog ligt valt op de vloer bij de sloop — geen voer in de muren.
            for (ItemStack stack : bakje.copyToList())
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Negative saved values are clamped to 0. A missing DekensTot gives 0, so the blankets
        // count as expired.
        guhs = Math.max(0, in.getIntOr("Guhs", 0));
        porties = Math.max(0, in.getIntOr("Porties", 0));
        gegeten = Math.max(0, in.getIntOr("Gegeten", 0));
        dekensTot = in.getLongOr("DekensTot", 0L);
        gevoerd = in.getBooleanOr("Gevoerd", false);
        bakje.deserialize(in.childOrEmpty("Bakje"));
    }

    @Override
    protected void saveAdditional(ValueOutput uit) {
        super.saveAdditional(uit);
        uit.putInt("Guhs", guhs);
        uit.putInt("Porties", porties);
        uit.putInt("Gegeten", gegeten);
        uit.putLong("DekensTot", dekensTot);
        uit.putBoolean("Gevoerd", gevoerd);
        bakje.serialize(uit.child("Bakje"));
    }
}
