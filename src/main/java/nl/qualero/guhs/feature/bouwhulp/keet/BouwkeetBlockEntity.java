package nl.qualero.guhs.feature.bouwhulp.keet;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.feature.bank.BankFeature;
import nl.qualero.guhs.feature.bank.BankSleutelItem;
import nl.qualero.guhs.feature.bouwhulp.BouwGeluid;
import nl.qualero.guhs.feature.bouwhulp.BouwhulpFeature;
import nl.qualero.guhs.feature.bouwhulp.helpers.Bouwopdracht;
import nl.qualero.guhs.feature.bouwhulp.kern.Bouwer;
import nl.qualero.guhs.feature.bouwhulp.kern.Materiaal;
import nl.qualero.guhs.feature.bouwhulp.kern.Spoken;
import nl.qualero.guhs.feature.bouwhulp.kern.Spook;
import nl.qualero.guhs.feature.bouwhulp.kern.Spookbouw;
import nl.qualero.guhs.feature.vadskracht.MachineBlock;
import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;

/**
 * De bouwkeet: een machine die zelf niets verwerkt, maar als {@link Bouwer} een project bouwt.
 * Hij vraagt vadskracht naar zijn niveau en heeft één vak voor een bank-sleutel.
 *
 * <p>Hier staan aan/uit, het <b>niveau</b> dat bereik en tempo bepaalt, de <b>bank-sleutel</b>,
 * de koppeling met het <b>project</b> en de <b>bouwguhs</b>, en de GeckoLib-animatie.
 */
public class BouwkeetBlockEntity extends MachineBlockEntity implements Bouwer, GeoBlockEntity {

    /** Basistempo zonder bouwguhs of sjouwers. */
    public static final double BASIS = 5.0;
    /** Extra tempo per aanwezige bouwguh of sjouwer. */
    public static final double PER_GUH = 5.0;
    /** Een bouwkeet is klein: hij neemt maximaal vier bouwguhs op. */
    public static final int MAX_BOUWGUHS = 4;
    /** Een project duurt nooit langer dan dit aantal seconden. */
    public static final int MAX_SECONDEN = 3600;

    /** Vak voor de bank-sleutel die hem aan een bank koppelt. */
    public static final int SLEUTEL = 0;

    private int niveau;
    private boolean aanGezet = true;
    @Nullable private UUID bank;
    /** Id van het gekoppelde project. */
    @Nullable private UUID project;
    /** De gekoppelde bouwguhs. */
    private final List<UUID> bouwguhs = new ArrayList<>();

    /** Gesynchroniseerde stand voor het scherm en de animatie; volgt {@link Spook.Status#BOUWT}. */
    private boolean bouwt;
    private int gedaan;
    private int totaal;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public BouwkeetBlockEntity(BlockPos pos, BlockState state) {
        super(BouwhulpFeature.BOUWKEET_BE.get(), pos, state, 0, 1);
    }

    /* --- als machine doet hij niets; het bouwen loopt via de Bouwer-aanroepen --- */

    @Override protected boolean kanWerken() { return false; }
    @Override protected boolean isVol() { return false; }
    @Override protected void werk() { /* bouwen loopt via de Bouwer-aanroepen, niet via deze tik */ }

    /** Aan zolang hij aangezet is. */
    @Override protected boolean aan() { return aanGezet; }
    @Override protected boolean isInvoer(int vak) { return false; }
    @Override protected boolean isUitvoer(int vak) { return false; }

    /** Vraagt vadskracht naar zijn niveau zolang hij aan staat; zonder niveau vraagt hij niets. */
    @Override
    public int vadsVraag() {
        // Level 0 asks for no power, even while switched on.
        return aanGezet && niveau > 0 ? BouwNiveau.van(niveau).vk : 0;
    }

    /* --- niveau: wat de keet kan --- */

    public BouwNiveau niveau() { return BouwNiveau.van(niveau); }

    /**
     * Het niveau waarop de keet nu werkt: zijn eigen niveau, <b>mits</b> hij aan staat en
     * vadskracht heeft; anders handwerk.
     */
    public BouwNiveau werkNiveau() {
        // Level 0, switched off or without power all fall back to HANDWERK. Range, tempo, pof,
        // draadloos and tab access then drop until the keet works again.
        return niveau == 0 || !aanGezet || !heeftKracht() ? BouwNiveau.HANDWERK : BouwNiveau.van(niveau);
    }

    public boolean aanGezet() { return aanGezet; }

    /** Zet hem aan of uit. */
    public void zetAan(boolean aan) {
        if (aan == aanGezet) { return; }
        aanGezet = aan;
        meld();
        sync();
    }

    /** Verhoogt het niveau met precies één stap; een ander niveau wordt geweigerd. */
    public boolean upgrade(BouwNiveau naar) {
        // Only exactly one step up is accepted. Skipping a level or repeating the current one
        // returns false and changes nothing.
        if (naar.nummer() != niveau + 1) { return false; }
        niveau = naar.nummer();
        meld();
        sync();
        // The range depends on the level, so the linked project is told after every level change.
        bereikVeranderd();
        return true;
    }

    /** Stelt het niveau direct in, begrensd op 0 tot en met 4. */
    public void zetNiveau(int n) {
        // Unlike upgrade, any jump is allowed here. For example, 7 becomes 4 and -1 becomes 0.
        niveau = Math.max(0, Math.min(4, n));
        meld();
        sync();
        bereikVeranderd();
    }

    /** Meldt het gekoppelde project dat het bereik van de keet veranderd is. */
    private void bereikVeranderd() {
        // Only a project whose bouwerPos is still this keet is notified; otherwise nothing
        // happens.
        Spook s = project();
        if (s != null && level instanceof ServerLevel sl) { Spoken.van(sl).veranderd(sl, s); }
    }

    /* --- bank & sleutel --- */

    /** De bank: die van de sleutel, anders de los ingestelde. */
    @Nullable
    public UUID bank() {
        ItemStack sleutel = sleutel();
        // A key in the slot always wins, even if it yields no bank. The loose binding only counts
        // with an empty slot.
        return !sleutel.isEmpty() ? BankSleutelItem.bank(sleutel) : bank;
    }

    /** Komt de bank nog uit de losse binding, zonder sleutel in het vak? */
    public boolean bankOud() {
        return bank != null && sleutel().isEmpty();
    }

    /** Stelt de bank handmatig in; een sleutel in het vak gaat voor. */
    public void zetBank(@Nullable UUID bank) {
        this.bank = bank;
        setChanged();
        sync();
    }

    /* --- sleutelvak: de bank-sleutel mag in het vak --- */

    /** De sleutel in het vak, of leeg. */
    public ItemStack sleutel() {
        ItemResource r = vakken().getResource(SLEUTEL);
        // The amount is raised to at least 1, so a stored resource with count 0 still reads as a
        // key.
        return r.isEmpty() ? ItemStack.EMPTY : r.toStack(Math.max(1, vakken().getAmountAsInt(SLEUTEL)));
    }

    /** Is dit een bank-sleutel die aan een bank hangt? */
    public static boolean pastSleutel(ItemStack s) {
        return s.is(BankFeature.BANK_SLEUTEL.get()) && BankSleutelItem.bank(s) != null;
    }

    /** Steekt een sleutel in of haalt 'm eruit; geeft de oude sleutel terug. */
    public ItemStack zetSleutel(ItemStack s) {
        // Read before the slot changes, so the previous key is returned.
        ItemStack oud = sleutel();
        if (s.isEmpty()) {
            vakken().set(SLEUTEL, ItemResource.EMPTY, 0);
        } else {
            // Exactly one item is stored, whatever the count of s.
            vakken().set(SLEUTEL, ItemResource.of(s), 1);
            bank = null;                                     // de sleutel vervangt de losse binding
        }
        setChanged();
        sync();
        return oud;
    }

    @Override protected boolean past(int vak, ItemResource wat) {
        // Only the key slot accepts anything, and only a key that is bound to a bank.
        return vak == SLEUTEL && pastSleutel(wat.toStack());
    }

    /* --- gesynchroniseerde stand voor scherm en animatie --- */

    public boolean bouwt() { return bouwt; }

    public int gedaan() { return gedaan; }

    public int totaal() { return totaal; }

    /* --- het project --- */

    /** Naar welke kant hij kijkt: de deur van het huisje. */
    public Direction voorkant() {
        // Falls back to NORTH when the block state has no FACING.
        return getBlockState().hasProperty(MachineBlock.FACING)
                ? getBlockState().getValue(MachineBlock.FACING) : Direction.NORTH;
    }

    /** De plek vóór de deur, {@code afstand} blokken verder. */
    public BlockPos voorDeDeur(int afstand) {
        return worldPosition.relative(voorkant(), afstand);
    }

    /** Het gekoppelde project, alleen als het nog aan deze keet hangt. */
    @Nullable
    public Spook project() {
        if (project != null && level instanceof ServerLevel sl) {
            Spook s = Spookbouw.get(sl, project);
            // Returns null on the client, or once the project points at another position. altijd
            // then drops the stale id.
            return s != null && worldPosition.equals(s.bouwerPos()) ? s : null;
        }
        return null;
    }

    /** Het id van het gekoppelde project. */
    @Nullable
    public UUID projectId() { return project; }

    /** Koppelt een project aan de keet; weigert als het oude project nog bouwt. */
    public boolean zetProject(ServerLevel level, Spook s) {
        Spook oud = project();
        // Re-linking the same project skips the unlink. A different project that is still building
        // blocks the switch; one that is not building is unlinked first.
        if (oud != null && oud != s) {
            if (oud.status() == Spook.Status.BOUWT) { return false; }
            Spookbouw.koppel(level, oud, null);   // oude project loskoppelen
        }
        project = s.id();
        Spookbouw.koppel(level, s, worldPosition);
        // Progress is copied at once so the screen does not wait for the next once-per-second
        // tick.
        totaal = s.totaal();
        gedaan = s.gedaan();
        sync();
        return true;
    }

    /** Pauzeert het project en laat het los. */
    public void laatProjectLos(ServerLevel level) {
        Spook s = project();
        if (s != null) {
            // The project is paused before it is unlinked. The id is cleared even when project()
            // already returned null.
            Spookbouw.pauzeer(level, s);
            Spookbouw.koppel(level, s, null);
        }
        project = null;
        bouwt = false;
        sync();
    }

    /* --- de bouwguhs --- */

    /** De gekoppelde bouwguhs. */
    public List<UUID> bouwguhs() { return bouwguhs; }

    void zetBouwguhs(List<UUID> lijst) {
        bouwguhs.clear();
        // Keeps only the first MAX_BOUWGUHS entries; a list of 6 keeps the first 4.
        bouwguhs.addAll(lijst.subList(0, Math.min(MAX_BOUWGUHS, lijst.size())));
        sync();
    }

    /* --- Bouwer --- */

    @Override
    public int bereik(ServerLevel level) { return werkNiveau().bereik; }

    @Override
    public double tempo(ServerLevel level, Spook spook) {
        // Bouwguhs count only when the working level allows them. Sjouwers from bouwopdrachten
        // always count, even at HANDWERK.
        int guhs = werkNiveau().bouwguhs() ? Bouwguhs.aanwezig(level, this) : 0;
        guhs += Bouwopdracht.sjouwers(level, this);   // sjouwers van bouwopdrachten tellen ook mee
        // Worked example: 3 guhs gives 5 + 5 * 3 = 20. A project with totaal 144000 has a floor of
        // 144000 / 3600 = 40, so the tempo returned is 40.
        double t = BASIS + PER_GUH * guhs;
        // Nooit zo traag dat het project langer duurt dan MAX_SECONDEN:
        return Math.max(t, spook.totaal() / (double) MAX_SECONDEN);
    }

    @Override
    public Materiaal.Bronnen bronnen(ServerLevel level, Spook spook, @Nullable ServerPlayer bouwer) {
        // Materiaal uit de bank; op een draadloos niveau telt ook de plek van de keet mee.
        return Materiaal.bronnen(level, bouwer, bank(), werkNiveau().draadloos() ? worldPosition : null);
    }

    @Override
    public boolean tachtigProcent() {
        // True at every level.
        return true;
    }

    @Override
    public boolean oneindigWater() {
        return true;
    }

    @Override
    public boolean pof(ServerLevel level, Spook spook) {
        return werkNiveau().pof();
    }

    @Override
    public void geplaatst(ServerLevel level, Spook spook, BlockPos pos) {
        // gedaan is updated here without a sync. Only the first placement after a stop syncs, when
        // bouwt flips to true.
        gedaan = spook.gedaan();
        if (!bouwt) {
            bouwt = true;
            sync();
            level.playSound(null, getBlockPos(), BouwGeluid.KRAAN.get(), SoundSource.BLOCKS, 0.7f, 1.0f);
        }
        // Geluid: om de zes geplaatste blokken een plonk, en af en toe ook de kraan.
        if (++geplaatstSindsGeluid >= 6) {
            geplaatstSindsGeluid = 0;
            level.playSound(null, pos, BouwGeluid.PLONK.get(), SoundSource.BLOCKS,
                    0.45f, 0.9f + level.getRandom().nextFloat() * 0.3f);
            if (level.getRandom().nextInt(8) == 0) {
                level.playSound(null, getBlockPos(), BouwGeluid.KRAAN.get(), SoundSource.BLOCKS,
                        0.5f, 0.9f + level.getRandom().nextFloat() * 0.2f);
            }
        }
    }

    /**
     * Not saved, so it restarts at 0 after a reload.
     */
    private int geplaatstSindsGeluid;

    @Override
    public void gestopt(ServerLevel level, Spook spook, boolean klaar) {
        bouwt = false;
        gedaan = spook.gedaan();
        // Only a finished project is unlinked. A stopped one stays linked so it can resume.
        if (klaar) {
            project = null;
            Bouwguhs.juich(level, this);   // de bouwguhs vieren het klare project
        }
        sync();
    }

    /* --- de tik, de bouwguhs en de animatie --- */

    /**
     * Eén keer per seconde (per keet op een eigen tik): de stand van het project syncen,
     * een verdwenen project loslaten en de bouwguhs bijwerken.
     */
    void altijd() {
        if (!(level instanceof ServerLevel sl)) { return; }
        // Each keet runs once every 20 game ticks, in a phase taken from its own position.
        // floorMod keeps negative packed positions in range, so a remainder of -3 becomes slot 17.
        if (sl.getGameTime() % 20 != Math.floorMod(worldPosition.asLong(), 20)) { return; }   // ieder zijn eigen tik

        Spook s = project();
        boolean nu = s != null && s.status() == Spook.Status.BOUWT;
        int g = s == null ? 0 : s.gedaan();
        int t = s == null ? 0 : s.totaal();
        // Syncs only when something changed, not every second.
        if (nu != bouwt || g != gedaan || t != totaal) {
            bouwt = nu;
            gedaan = g;
            totaal = t;
            sync();
        }
        if (s == null && project != null) {
            project = null;   // project bestaat niet meer of hangt niet meer aan deze keet
            setChanged();
        }

        Bouwguhs.tickKeet(sl, this, s);
    }

    /* --- opslaan --- */

    @Override
    protected void opslaan(ValueOutput uit) {
        // These keys must match those read in laden.
        uit.putInt("Niveau", niveau);
        uit.putBoolean("Aan", aanGezet);
        uit.storeNullable("Bank", UUIDUtil.CODEC, bank);
        uit.storeNullable("Project", UUIDUtil.CODEC, project);
        uit.store("Bouwguhs", UUIDUtil.CODEC.listOf(), List.copyOf(bouwguhs));
        uit.putBoolean("Bouwt", bouwt);
        uit.putInt("Gedaan", gedaan);
        uit.putInt("Totaal", totaal);
    }

    @Override
    protected void laden(ValueInput in) {
        // The defaults match the field initialisers, so a keet without saved data loads switched
        // on at level 0.
        niveau = in.getIntOr("Niveau", 0);
        aanGezet = in.getBooleanOr("Aan", true);
        bank = in.read("Bank", UUIDUtil.CODEC).orElse(null);
        project = in.read("Project", UUIDUtil.CODEC).orElse(null);
        // Cleared first so loading twice does not append.
        bouwguhs.clear();
        in.read("Bouwguhs", UUIDUtil.CODEC.listOf()).ifPresent(bouwguhs::addAll);
        bouwt = in.getBooleanOr("Bouwt", false);
        gedaan = in.getIntOr("Gedaan", 0);
        totaal = in.getIntOr("Totaal", 0);
    }

    /* --- animatie: de kraan rust of bouwt --- */

    private static final RawAnimation RUST = RawAnimation.begin().thenLoop("animation.bouwkeet.rust");
    private static final RawAnimation BOUWT = RawAnimation.begin().thenLoop("animation.bouwkeet.bouwt");

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 8 ticks between rust and bouwt. bouwt is the synced field, so the client
        // animation follows the server.
        controllers.add(new AnimationController<>("kraan", 8,
                state -> state.setAndContinue(bouwt ? BOUWT : RUST)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
