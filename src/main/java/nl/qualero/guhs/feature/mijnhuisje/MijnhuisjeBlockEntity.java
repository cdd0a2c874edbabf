package nl.qualero.guhs.feature.mijnhuisje;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.block.entity.BankGuhBlockEntity;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.Protected;
import nl.qualero.guhs.feature.band.Band;
import nl.qualero.guhs.feature.band.BandFeature;
import nl.qualero.guhs.feature.band.GuhVolger;
import nl.qualero.guhs.feature.band.PlekSoort;
import nl.qualero.guhs.feature.bank.BankAdressen;
import nl.qualero.guhs.feature.bank.BankFeature;
import nl.qualero.guhs.feature.bank.BankSleutelItem;
import nl.qualero.guhs.feature.huisje.HuisjeFeature;
import nl.qualero.guhs.feature.huisje.Huisjes;
import nl.qualero.guhs.item.PickedUpGuhItem;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.registry.ModSounds;
import nl.qualero.guhs.storage.BankStorage;

/**
 * Verwerkt de tik en bewaart de staat van een Guhhuisje.
 */
public class MijnhuisjeBlockEntity extends BlockEntity implements MenuProvider {
    /** In welk vak de knabbels horen, en de bankpas. */
    public static final int VAK_KNABBELS = 0;
    public static final int VAK_SLEUTEL = 1;
    public static final int VAKKEN = 2;

    /** Punten die één blok kost. */
    public static final int PUNTEN_PER_BLOK = 80;
    /** Punten per werker per tik, zonder en met knabbels. */
    public static final int VRIJ = 1;
    public static final int GEVOERD = 4;
    /** Zo veel mijn-beurten zit één knabbel. */
    public static final int BLOKKEN_PER_KNABBEL = 100;
    /** Zo veel knabbels mag een stapel. */
    public static final int KNABBEL_STAPEL = 9999;
    /** Niet meer dan zo veel Guhs in één huisje. */
    public static final int MAX_BEWONERS = 4;
    /** Binnen deze afstand telt een Guh als werker. */
    public static final int BEREIK = 48;
    /** Verder weg dan dit gaat een Guh uit het huisje. */
    public static final int WEG = 96;
    /** Zo veel plekken bekijkt het huisje per keer bij het zoeken naar het volgende blok. */
    static final int SCAN = 512;
    /** Zo lang toont een huisje zijn grenzen. */
    static final int TOON_TICKS = 20 * 10;

    public static final String THUIS = "guhs_mijnhuisje";
    /** In welke wereld het huisje staat. */
    public static final String DIM = "guhs_mijnhuisje_dim";
    /** Hoe de Guh op Teleportatie stond voor hij thuiskwam. */
    public static final String TP_OUD = "guhs_mijnhuisje_tp";

    /** Laagste y in plaats van 10; alleen voor tests. */
    @Nullable
    public static Integer testMinY;

    static int minY() {
        // Without a test value, the lowest mining layer is y 10.
        return testMinY != null ? testMinY : 10;
    }

    // — staat —
    public static final int GEEN_GUHS = 0;
    public static final int BEZIG = 1;
    public static final int VOL = 2;
    public static final int KLAAR = 3;
    public static final int NIEMAND = 4;
    public static final int UIT = 5;
    /** Guhs erin, maar geen kist, bank of rugzak om de opbrengst in te leggen. */
    public static final int GEEN_OPSLAG = 6;
    /** Wacht tot een ongeladen plek in het gebied geladen is. */
    public static final int WACHT = 7;
    /** Het gebied onder het huisje is leeg. */
    public static final int TE_DIEP = 8;

    private static final ItemStack GEREEDSCHAP = new ItemStack(Items.NETHERITE_PICKAXE);
    /** Kleur van de randdeeltjes. */
    private static final int ROZE = 0xFF6FB5;

    /**
     * Vakken waarin knabbels tot {@link #KNABBEL_STAPEL} stapelen; andere items
     * houden hun eigen maximum.
     */
    public static class Vakken extends SimpleContainer {
        public Vakken() {
            super(VAKKEN);
        }

        @Override
        public int getMaxStackSize() {
            return KNABBEL_STAPEL;
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            // Only knabbels may exceed their normal stack size.
            return stack.is(ModItems.KAAS_KNABBELS.get()) ? KNABBEL_STAPEL : stack.getMaxStackSize();
        }
    }

    /** Het knabbelvak en het vak voor de bankpas. */
    final SimpleContainer vakken = new Vakken() {
        @Override
        public void setChanged() {
            super.setChanged();
            // Passes slot changes on to the block entity so they are saved.
            MijnhuisjeBlockEntity.this.setChanged();
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return magInVak(slot, stack);
        }
    };

    /** Opbrengst die nergens in paste en in het huisje op plek wacht. */
    final NonNullList<ItemStack> wacht = NonNullList.withSize(27, ItemStack.EMPTY);

    @Nullable
    private UUID eigenaar;
    private String eigenaarNaam = "";
    private final List<UUID> bewoners = new ArrayList<>();
    private final Map<UUID, String> namen = new LinkedHashMap<>();

    // — het gebied onder het huisje —
    private int rx = 5;
    private int rz = 5;
    /**
     * The unset value is saved as is and keeps meaning "13 below the house" after loading.
     */
    private int bodem = Integer.MIN_VALUE; // onbekend: 13 onder het huisje
    private boolean aan = true;

    /** De laag waar nu gegraven wordt. */
    private int laagY = Integer.MIN_VALUE;
    /**
     * Position within the current layer, running up to perLaag().
     */
    private int index;
    private boolean klaar;

    // — de mijn-tik —
    /** Opgespaard werk; bij {@link #PUNTEN_PER_BLOK} wordt een blok gemijnd. */
    private int punten;
    /** Hoeveel mijn-beurten nog op de huidige knabbel zitten. */
    private int portie;
    private int gemijnd;
    private long toonTot;
    private int tik;

    // — gecachet —
    private int status;
    private int werkers;
    /** Bewoners die een rugzak dragen. */
    private final List<GuhEntity> rugzakGuhs = new ArrayList<>();
    @Nullable
    private BlockPos werkplek;
    private long werkplekTijd;
    /** Tot wanneer gewacht wordt op een ongeladen plek. */
    private long wachtTot;

    // — of er een kist en een bank bereikbaar zijn —
    private boolean heeftKist;
    private boolean heeftBank;

    /** Wat het menu toont. */
    public final ContainerData data = new ContainerData() {
        @Override
        public int get(int i) {
            return switch (i) {
                case 0 -> rx;
                case 1 -> rz;
                case 2 -> gebied().bodem();
                case 3 -> status;
                case 4 -> bewoners.size();
                case 5 -> werkers;
                // Menu data reaches the client as shorts, so larger counts are capped at 32767.
                case 6 -> Math.min(gemijnd, Short.MAX_VALUE);
                case 7 -> (int) Math.min(rugzakTotaal(), Short.MAX_VALUE);
                case 8 -> gebied().boven();
                // Bit flags: 1 chest, 2 bank, 4 backpack, 8 on, 16 fed. A chest, switched on and
                // fed gives 25.
                case 9 -> (heeftKist ? 1 : 0) | (heeftBank ? 2 : 0) | (rugzakGuhs.isEmpty() ? 0 : 4)
                        | (aan ? 8 : 0) | (gevoerd() ? 16 : 0);
                case 10 -> minY();
                // de laag waar nu gegraven wordt; zonder laag de bovenste
                case 11 -> laagY == Integer.MIN_VALUE ? gebied().boven() : laagY;
                default -> 0;
            };
        }

        @Override
        public void set(int i, int value) {
            // alleen-lezen
        }

        @Override
        public int getCount() {
            // Must match the cases 0 to 11 above.
            return 12;
        }
    };

    public MijnhuisjeBlockEntity(BlockPos pos, BlockState state) {
        super(MijnhuisjeFeature.BE.get(), pos, state);
    }

    public Direction voor() {
        BlockState s = getBlockState();
        return s.hasProperty(MijnhuisjeBlock.FACING)
                ? s.getValue(MijnhuisjeBlock.FACING)
                : Direction.NORTH;
    }

    /** Het gebied zoals het nu onder het huisje ligt. */
    public MijnGebied gebied() {
        // Until stel() is called, the bottom is 13 blocks below the house.
        int b = bodem == Integer.MIN_VALUE ? worldPosition.getY() - 13 : bodem;
        return new MijnGebied(worldPosition, voor(), rx, rz, b, minY());
    }

    public void stel(int rx, int rz, int bodem) {
        int r1 = Math.clamp(rx, 0, 20);
        int r2 = Math.clamp(rz, 0, 20);
        // The Math.max keeps the upper bound from falling below minY() for a house that sits low.
        // Without it, Math.clamp would get an inverted range and throw.
        int b = Math.clamp(bodem, minY(), Math.max(minY(), worldPosition.getY() - 1));
        // While bodem is still the unset sentinel, this comparison never matches. The first call
        // therefore always stores the values and restarts.
        if (r1 == this.rx && r2 == this.rz && b == this.bodem) return;
        this.rx = r1;
        this.rz = r2;
        this.bodem = b;
        opnieuw();
    }

    /** Begin het graven opnieuw vanaf de bovenste laag. */
    void opnieuw() {
        laagY = Integer.MIN_VALUE;
        index = 0;
        klaar = false;
        setChanged();
    }

    public boolean aan() {
        return aan;
    }

    public void zetAan(boolean aan) {
        this.aan = aan;
        setChanged();
    }

    @Nullable
    public UUID eigenaar() {
        return eigenaar;
    }

    public String eigenaarNaam() {
        return eigenaarNaam;
    }

    void zetEigenaar(Player p) {
        this.eigenaar = p.getUUID();
        this.eigenaarNaam = p.getGameProfile().name();
        setChanged();
    }

    public boolean mag(Player p) {
        // A house without an owner may be used by anyone. The gamemaster permission overrides
        // ownership.
        return eigenaar == null || eigenaar.equals(p.getUUID())
                || p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    public int status() {
        return status;
    }

    public int gemijnd() {
        return gemijnd;
    }

    public boolean klaar() {
        return klaar;
    }

    /** Waar de Guhs mijnen; verdwijnt zelf even later. */
    @Nullable
    public BlockPos werkplek() {
        // The work spot expires 600 ticks (30 s) after the last mined block.
        return werkplek != null && level != null && level.getGameTime() - werkplekTijd < 30 * 20 ? werkplek : null;
    }

    /** Knabbels in het eerste vak, de bankpas in het andere. */
    static boolean magInVak(int slot, net.minecraft.world.item.ItemStack stack) {
        return slot == VAK_KNABBELS
                ? stack.is(ModItems.KAAS_KNABBELS.get())
                : stack.is(BankFeature.BANK_SLEUTEL.get());
    }

    public List<UUID> bewoners() {
        return List.copyOf(bewoners);
    }

    public String naamVan(UUID id) {
        return namen.getOrDefault(id, "Guh");
    }

    public boolean isVol() {
        return bewoners.size() >= MAX_BEWONERS;
    }

    /** Alleen band-Guhs van de eigenaar, zolang er plek is of ze er al wonen. */
    public boolean kanErbij(Entity e) {
        // A current resident passes even when the house is full, so calling trekIn again still
        // succeeds.
        return e instanceof GuhEntity g
                && Band.isBandGuh(g)
                && eigenaar != null && eigenaar.equals(g.getOwnerUUID())
                && (!isVol() || bewoners.contains(Band.id(g)));
    }

    /** Neemt een Guh op als bewoner. Geeft false als dat niet mag. */
    public boolean trekIn(Entity e) {
        if (!(level instanceof ServerLevel sl) || !kanErbij(e) || !(e instanceof GuhEntity g)) return false;
        UUID id = Band.id(g);
        // An existing resident is accepted again with no changes.
        if (bewoners.contains(id)) return true;

        // Wie in een gewoon huisje woont, trekt daar eerst uit.
        if (Huisjes.isBewoner(g)) Huisjes.trekUit(g);

        // Wie herhuist, wordt eerst uit zijn oude huisje genomen.
        MijnhuisjeBlockEntity oud = thuisVan(g);
        // The old house only drops her from its list. Her persistent data is overwritten just
        // below.
        if (oud != null && oud != this) oud.vergeet(id);

        CompoundTag p = g.getPersistentData();
        // TP_OUD is only written the first time. A Guh moving between houses keeps THUIS set, so
        // her original teleport setting survives the move.
        if (!p.contains(THUIS)) {
            p.putBoolean(TP_OUD, g.isTeleportEnabled());
        }
        p.putLong(THUIS, worldPosition.asLong());
        p.putString(DIM, sl.dimension().identifier().toString());
        // Geen teleporteren zolang ze hier woont; ontruim() zet de oude stand terug.
        g.setTeleportEnabled(false);
        bewoners.add(id);
        namen.put(id, g.getName().getString());
        GuhVolger.zet(g, PlekSoort.HUISJE, Component.translatable("block.guhs.mijn_guhhuisje"));
        sl.playSound(null, worldPosition, HuisjeFeature.DEUR_GELUID.get(), SoundSource.NEUTRAL, 0.8F, 1.1F);
        setChanged();
        return true;
    }

    /** Zet een bewoner uit het huisje, ook als ze hier niet geladen is. */
    public void trekUit(UUID id) {
        // Persistent data is only restored if it points to this house. The list entry is always
        // removed, even for an unloaded Guh.
        if (level instanceof ServerLevel sl && sl.getEntity(id) instanceof GuhEntity g && isHier(g)) {
            ontruim(g);
        }
        vergeet(id);
    }

    /**
     * Pakt een bewoner op als item.
     *
     * @return de opgepakte Guh, of {@link ItemStack#EMPTY} als dat niet lukt
     */
    public ItemStack pakOp(ServerPlayer sp, UUID id) {
        if (!(level instanceof ServerLevel sl) || !bewoners.contains(id)) return ItemStack.EMPTY;
        String naam = naamVan(id);
        if (!(sl.getEntity(id) instanceof GuhEntity g) || !g.isAlive() || !isHier(g)) {
            sp.sendOverlayMessage(Component.translatable("gui.guhs.mijnhuisje.bewoner.weg", naam)
                    .withStyle(ChatFormatting.GRAY));
            return ItemStack.EMPTY;
        }
        // Wie rijdt of bereden wordt, kan niet opgepakt worden.
        if (g.isVehicle() || g.isPassenger()) {
            sp.sendOverlayMessage(Component.translatable("gui.guhs.mijnhuisje.bewoner.rijdt", naam)
                    .withStyle(ChatFormatting.GRAY));
            return ItemStack.EMPTY;
        }
        // She is moved out first, so her teleport setting is restored before she becomes an item.
        trekUit(id);
        g.playSound(ModSounds.GUH_HAPPY.get(), 1F, 1F);
        ItemStack stack = PickedUpGuhItem.pickUp(g);
        sp.sendOverlayMessage(Component.translatable("gui.guhs.mijnhuisje.bewoner.opgepakt", naam)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return stack;
    }

    private void vergeet(UUID id) {
        bewoners.remove(id);
        namen.remove(id);
        setChanged();
    }

    /** Haalt de huisjesgegevens weg en zet Teleportatie terug zoals het was. */
    public static void ontruim(Entity e) {
        CompoundTag p = e.getPersistentData();
        if (!p.contains(THUIS)) return;
        // Without a stored value, teleporting is switched back on.
        boolean tp = p.getBooleanOr(TP_OUD, true);
        p.remove(THUIS);
        p.remove(DIM);
        p.remove(TP_OUD);
        if (e instanceof GuhEntity g) {
            g.setTeleportEnabled(tp);
            GuhVolger.zet(g, PlekSoort.WERELD, "");
        }
    }

    public static boolean isBewoner(Entity e) {
        return e.getPersistentData().contains(THUIS);
    }

    /** Woont e in dit huisje? De standaard {@code Long.MIN_VALUE} houdt een ontbrekende plek los van {@link BlockPos#ZERO}. */
    boolean isHier(Entity e) {
        CompoundTag p = e.getPersistentData();
        return level != null
                && p.getLongOr(THUIS, Long.MIN_VALUE) == worldPosition.asLong()
                && level.dimension().identifier().toString().equals(p.getStringOr(DIM, ""));
    }

    /** Het huisje van de Guh in deze wereld, of {@code null} zonder thuis. */
    @Nullable
    public static MijnhuisjeBlockEntity thuisVan(Entity e) {
        CompoundTag p = e.getPersistentData();
        // Returns null for an unloaded spot, and for a house that no longer lists this Guh, even
        // if her data still points there.
        if (!p.contains(THUIS) || !(e.level() instanceof ServerLevel sl)) return null;
        // Alleen een huisje in deze wereld telt.
        Identifier dim = Identifier.tryParse(p.getStringOr(DIM, ""));
        if (dim == null) return null;
        if (!dim.equals(sl.dimension().identifier())) return null;
        BlockPos pos = BlockPos.of(p.getLongOr(THUIS, 0L));
        // Geen chunks laden om het huisje te zoeken.
        if (!sl.isLoaded(pos)) {
            return null;
        }
        return sl.getBlockEntity(pos) instanceof MijnhuisjeBlockEntity be
                && be.bewoners.contains(Band.id(e)) ? be : null;
    }

    /**
     * Heeft de Guh wel een thuis, maar is dat thuis verdwenen?
     *
     * <p>Alleen als de plek geladen is; een ongeladen huisje telt niet als weg.
     */
    static boolean thuisWeg(Entity e) {
        CompoundTag p = e.getPersistentData();
        if (!p.contains(THUIS) || !(e.level() instanceof ServerLevel sl)) return false;
        Identifier dim = Identifier.tryParse(p.getStringOr(DIM, ""));
        if (dim == null || !dim.equals(sl.dimension().identifier())) return false;
        BlockPos pos = BlockPos.of(p.getLongOr(THUIS, 0L));
        if (!sl.isLoaded(pos)) return false;
        // Only true when the spot is loaded and no house there lists her. An unloaded house never
        // counts as gone.
        return thuisVan(e) == null;
    }

    /** Is de Guh in een andere wereld of verder dan {@link #WEG} van haar huisje? */
    static boolean teVer(Entity e) {
        CompoundTag p = e.getPersistentData();
        if (!p.contains(THUIS)) return false;
        // A different dimension always counts as too far.
        if (!e.level().dimension().identifier().toString().equals(p.getStringOr(DIM, ""))) return true;
        return e.distanceToSqr(BlockPos.of(p.getLongOr(THUIS, 0L)).getCenter()) > (double) WEG * WEG;
    }

    private void verversWerkers(ServerLevel sl) {
        werkers = 0;
        rugzakGuhs.clear();
        Vec3 m = Vec3.atCenterOf(worldPosition);

        // A copy is needed because vergeet() removes entries from bewoners during the loop.
        for (UUID id : List.copyOf(bewoners)) {
            Entity e = sl.getEntity(id);
            // Unloaded or dead residents stay in the list, since there is no way to check where
            // they live.
            if (!(e instanceof GuhEntity g) || !g.isAlive()) {
                // Niet geladen of niet levend: bewoner blijven.
                continue;
            }
            // Data that points to another house, or membership of a regular little house, removes
            // her from the list without touching her data.
            if (!isHier(g) || Huisjes.isBewoner(g)) {
                // Woont elders.
                vergeet(id);
                continue;
            }
            namen.put(id, g.getName().getString());
            double d = g.distanceToSqr(m);
            if (d > (double) WEG * WEG) {
                // Te ver weg: uit het huisje.
                ontruim(g);
                vergeet(id);
                continue;
            }
            if (Rugzak.draagt(g)) rugzakGuhs.add(g);
            // Squared distances: BEREIK 48 gives 2304 and WEG 96 gives 9216. A Guh between the two
            // stays a resident but does not work.
            if (d <= (double) BEREIK * BEREIK && !g.isOrderedToSit() && !g.isBaby() && !g.isPassenger()) {
                // Zittende, jonge en rijdende Guhs werken niet.
                werkers++;
            }
        }
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, MijnhuisjeBlockEntity be) {
        if (level instanceof ServerLevel sl) be.tick(sl);
    }

    void tick(ServerLevel sl) {
        tik++;
        // tik starts at 0, so the first tick after loading already refreshes the workers and
        // storage. Before that, werkers is 0 and the status is NIEMAND.
        if (tik % 20 == 1) {
            verversWerkers(sl);
            // Eens per seconde bijwerken.
            heeftKist = kist() != null;
            heeftBank = bank() != null;
        }

        // With TOON_TICKS at 200, the border is redrawn about 20 times.
        if (toonTot > sl.getGameTime() && tik % 10 == 0) toon(sl);

        // Rugzakken om de 100 tikken naar de bank.
        if (tik % 100 == 50 && !rugzakGuhs.isEmpty()) {
            BankStorage bank = bank();
            if (bank != null) for (GuhEntity g : rugzakGuhs) Rugzak.naarBank(g, bank);
        }

        status = werkStatus(sl);
        if (status != BEZIG) {
            // Niet meer sparen dan één blok.
            punten = Math.min(punten, PUNTEN_PER_BLOK);
            return;
        }

        // Points are capped at one block, so at most one block is mined per tick and any surplus
        // is lost. Three fed workers earn 12 per tick and reach 80 on the 7th tick (84 capped to
        // 80). One unfed worker needs 80 ticks.
        punten = Math.min(PUNTEN_PER_BLOK, punten + werkers * (gevoerd() ? GEVOERD : VRIJ));
        if (punten < PUNTEN_PER_BLOK) return;

        BlockPos p = volgende(sl);
        // With no block found, the points stay at 80 and the search is tried again next tick.
        if (p == null) return;
        mijn(sl, p);
        punten -= PUNTEN_PER_BLOK;
    }

    /** Voor tests: meteen genoeg punten voor een blok. */
    void testStap(ServerLevel sl) {
        punten = PUNTEN_PER_BLOK;
        tick(sl);
    }

    int punten() {
        return punten;
    }

    private int werkStatus(ServerLevel sl) {
        if (!aan) return UIT;
        if (bewoners.isEmpty()) return GEEN_GUHS;
        if (gebied().leeg()) return TE_DIEP;
        if (klaar) return KLAAR;
        if (werkers == 0) return NIEMAND;
        // Een volle wacht wordt eens per seconde opnieuw weggebracht.
        if (!wachtLeeg() && (tik % 20 != 7 || !leegWacht(sl))) return VOL;
        if (!heeftKist && !heeftBank && rugzakGuhs.isEmpty()) return GEEN_OPSLAG;
        return sl.getGameTime() < wachtTot ? WACHT : BEZIG;
    }

    /** Heeft het huisje knabbels, of nog een portie over? */
    public boolean gevoerd() {
        return portie > 0 || vakken.getItem(VAK_KNABBELS).is(ModItems.KAAS_KNABBELS.get());
    }

    @Nullable
    BlockPos volgende(ServerLevel sl) {
        MijnGebied g = gebied();
        // Nieuw of verkleind gebied: bovenaan beginnen.
        if (laagY == Integer.MIN_VALUE || laagY > g.boven()) {
            laagY = g.boven();
            index = 0;
        }
        // Each pass either moves index or drops a layer, so one call looks at no more than 512
        // spots. The next call resumes from the saved laagY and index.
        for (int n = 0; n < 512; n++) { // per tik begrensd; de rest volgt
            if (laagY < g.bodem()) {
                klaar = true;
                setChanged();
                return null;
            }
            if (index >= g.perLaag()) {
                laagY--;
                index = 0;
                continue;
            }
            BlockPos p = g.plek(laagY, index);
            // index is not advanced, so the same spot is retried after 40 ticks (2 s). Meanwhile
            // the status shows WACHT.
            if (!sl.isLoaded(p)) {
                // Nog bezig met laden; niet elke tik opnieuw vragen
                wachtTot = sl.getGameTime() + 40L;
                return null;
            }
            // The lamp check runs before index++, so it happens once per layer. A return for an
            // unloaded spot happens before it, so it is not skipped.
            if (index == 0 && g.isLampLaag(laagY)) pilaarLampje(sl, g, laagY);
            index++;
            if (g.isPilaar(p)) continue;

            BlockState s = sl.getBlockState(p);
            // Only an empty or replaceable ladder spot without fluid gets a ladder here. A solid
            // one falls through to magMijnen, and mijn() puts the ladder back after breaking it.
            if (g.isLadder(p) && (s.isAir() || s.canBeReplaced() && s.getFluidState().isEmpty())) {
                // Geen ladder naast vloeistof.
                if (geenVloeistofErnaast(sl, p)) zetLadder(sl, g, p);
                continue;
            }
            // index has already been advanced past p, so the next call continues after the block
            // just returned.
            if (magMijnen(sl, p, s)) return p;
        }
        return null;
    }

    /** Of een Guhhuisje dit blok mag mijnen. */
    public static boolean magMijnen(ServerLevel level, BlockPos p, BlockState s) {
        if (s.isAir() || !s.is(MijnhuisjeFeature.MIJNBAAR) || !s.getFluidState().isEmpty()) return false;
        // A negative destroy speed marks a block as unbreakable.
        if (s.getDestroySpeed(level, p) < 0) return false; // onbreekbaar, zoals bedrock
        if (s.hasBlockEntity()) return false; // geen blokken met een block entity
        if (p.getY() < minY()) return false; // niet onder minY()
        // Vloeistof ernaast zou het gat in lopen.
        if (!geenVloeistofErnaast(level, p)) return false;
        // Niets weghalen onder een vallend blok.
        if (level.getBlockState(p.above()).getBlock() instanceof FallingBlock) return false;
        // Beschermde plekken blijven heel.
        if (Protected.at(level, p)) return false;
        // Geen structuren afbreken.
        return !level.structureManager().getStructureWithPieceAt(p, h -> true).isValid();
    }

    /** Geen vloeistof boven of naast deze plek. */
    static boolean geenVloeistofErnaast(Level level, BlockPos p) {
        for (Direction d : Direction.values()) {
            // Fluid below is ignored; only the sides and the top can flow into the hole.
            if (d == Direction.DOWN) continue;
            if (!level.getFluidState(p.relative(d)).isEmpty()) return false;
        }
        return true;
    }

    void mijn(ServerLevel sl, BlockPos p) {
        MijnGebied g = gebied();
        BlockState s = sl.getBlockState(p);

        // Eerst de drops bepalen, dan het blok weghalen.
        List<ItemStack> drops = Block.getDrops(s, sl, p, null, null, GEREEDSCHAP);
        // Vanilla level event 2001 plays the break particles and sound for this block state.
        sl.levelEvent(2001, p, Block.getId(s));

        if (g.isLadder(p)) {
            // Ladderplek: meteen weer een ladder neerzetten.
            sl.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            zetLadder(sl, g, p);
        } else if (g.isRandLampje(p)) {
            // Randlampje: een froglight in plaats van lucht.
            sl.setBlock(p, Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(), Block.UPDATE_ALL);
        } else {
            sl.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }

        for (ItemStack d : drops) lever(sl, d);
        gemijnd++;

        werkplek = p.immutable();
        werkplekTijd = sl.getGameTime();

        // One knabbel buys BLOKKEN_PER_KNABBEL blocks. The first fed block takes a knabbel and
        // sets portie to 100, then counts down to 99. After the last knabbel is taken, gevoerd()
        // stays true for the rest of the portion.
        if (gevoerd()) {
            if (portie <= 0) {
                vakken.removeItem(VAK_KNABBELS, 1);
                portie = BLOKKEN_PER_KNABBEL;
            }
            portie--;
        }

        // Soms een hartje.
        if (sl.getRandom().nextInt(6) == 0) {
            sl.sendParticles(BandFeature.HARTJE.get(),
                    p.getX() + 0.5, p.getY() + 0.8, p.getZ() + 0.5,
                    1, 0.2, 0.1, 0.2, 0.01);
        }
        setChanged();
    }

    private static void zetLadder(ServerLevel sl, MijnGebied g, BlockPos p) {
        BlockPos pilaar = new BlockPos(g.huisje().getX(), p.getY(), g.huisje().getZ());
        BlockState ps = sl.getBlockState(pilaar);
        // Wool is only placed where the pillar spot is empty or replaceable and holds no fluid.
        if ((ps.isAir() || ps.canBeReplaced()) && ps.getFluidState().isEmpty()) {
            // Een pilaar om de ladder aan te hangen.
            sl.setBlock(pilaar, Blocks.PINK_WOOL.defaultBlockState(), Block.UPDATE_ALL);
        }
        BlockState ladder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, g.voor());
        // The ladder is only placed if it can hang here. Otherwise the spot stays air.
        if (ladder.canSurvive(sl, p)) {
            sl.setBlock(p, ladder, Block.UPDATE_ALL);
        }
    }

    private void pilaarLampje(ServerLevel sl, MijnGebied g, int y) {
        BlockPos p = new BlockPos(g.huisje().getX(), y, g.huisje().getZ());
        BlockState s = sl.getBlockState(p);
        // The pillar spot only becomes a lamp if it is air or minable. Its drops are delivered
        // like mined ones.
        if (s.isAir() || magMijnen(sl, p, s)) {
            if (!s.isAir()) for (ItemStack d : Block.getDrops(s, sl, p, null, null, GEREEDSCHAP)) lever(sl, d);
            sl.setBlock(p, Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    // ── Logistiek: rugzak, kist en bank; wat overblijft gaat in de wacht.

    void lever(ServerLevel sl, ItemStack stack) {
        ItemStack rest = route(stack);
        if (!rest.isEmpty()) inWacht(sl, rest);
    }

    /** Brengt de stapel weg; geeft terug wat nergens paste. */
    private ItemStack route(ItemStack stack) {
        // The copy keeps the caller's stack, such as a drop or a wait-list entry, untouched. Only
        // the returned rest matters.
        ItemStack rest = stack.copy();
        // Ground items go to a backpack first, then the bank, then the chest. Other items go to
        // the chest first, then the bank. Backpacks only take ground items.
        if (Rugzak.isGrond(rest)) {
            GuhEntity r = rugzakGuh();
            if (r != null && Rugzak.stop(r, rest)) return ItemStack.EMPTY;
            // Geen rugzak of vol: eerst de bank, dan de kist.
            rest = naarBank(rest);
            return naarKist(rest);
        }
        // Overige spullen: eerst de kist, dan de bank.
        rest = naarKist(rest);
        return naarBank(rest);
    }

    @Nullable
    private GuhEntity rugzakGuh() {
        for (GuhEntity g : rugzakGuhs) if (Rugzak.draagt(g)) return g;
        return null;
    }

    private ItemStack naarBank(ItemStack stack) {
        BankStorage bank = stack.isEmpty() ? null : bank();
        return bank == null ? stack : bank.insert(stack);
    }

    private ItemStack naarKist(ItemStack stack) {
        IItemHandler kist = stack.isEmpty() ? null : kist();
        return kist == null ? stack : ItemHandlerHelper.insertItemStacked(kist, stack, false);
    }

    /** De bank waarvoor de bankpas in dit huisje staat. */
    @Nullable
    public BankStorage bank() {
        ItemStack sleutel = vakken.getItem(VAK_SLEUTEL);
        if (level == null || level.getServer() == null || !sleutel.is(BankFeature.BANK_SLEUTEL.get())) return null;
        UUID id = BankSleutelItem.bank(sleutel);
        BankGuhBlockEntity be = id == null ? null : BankAdressen.zoek(level.getServer(), id, true);
        return be == null ? null : be.getStorage();
    }

    /** Een item-opslag naast het huisje; geen bank en geen ander huisje. */
    @Nullable
    public IItemHandler kist() {
        if (level == null) return null;
        for (Direction d : Direction.values()) {
            BlockPos n = worldPosition.relative(d);
            if (!level.isLoaded(n)) continue;
            BlockEntity be = level.getBlockEntity(n);
            // Banks and other mining houses are skipped as a chest. The capability is asked on the
            // neighbour's face that touches this house.
            if (be == null || be instanceof BankGuhBlockEntity || be instanceof MijnhuisjeBlockEntity) continue;
            ResourceHandler<ItemResource> res =
                    level.getCapability(Capabilities.Item.BLOCK, n, d.getOpposite());
            if (res != null) return IItemHandler.of(res);
        }
        return null;
    }

    private boolean wachtLeeg() {
        for (ItemStack s : wacht) if (!s.isEmpty()) return false;
        return true;
    }

    private boolean leegWacht(ServerLevel sl) {
        // Returns true only when every slot is empty after routing. Partly delivered stacks stay
        // in their slot with the rest.
        boolean leeg = true;
        for (int i = 0; i < wacht.size(); i++) {
            ItemStack s = wacht.get(i);
            if (s.isEmpty()) continue;
            ItemStack rest = route(s);
            wacht.set(i, rest);
            leeg &= rest.isEmpty();
        }
        setChanged();
        return leeg;
    }

    private void inWacht(ServerLevel sl, ItemStack stack) {
        for (int i = 0; i < wacht.size() && !stack.isEmpty(); i++) {
            ItemStack w = wacht.get(i);
            if (w.isEmpty()) {
                wacht.set(i, stack.copy());
                stack = ItemStack.EMPTY;
            } else if (ItemStack.isSameItemSameComponents(w, stack) && w.getCount() < w.getMaxStackSize()) {
                // The stack is merged into a matching slot up to its maximum. For example, 50 in a
                // slot of 64 takes 14 of a stack of 20, and the other 6 go on to the next slot.
                int n = Math.min(stack.getCount(), w.getMaxStackSize() - w.getCount());
                w.grow(n);
                stack.shrink(n);
            }
        }
        // Wat nergens meer past, valt voor de deur.
        if (!stack.isEmpty()) {
            BlockPos d = worldPosition.relative(voor());
            Containers.dropItemStack(sl, d.getX() + 0.5, d.getY() + 0.2, d.getZ() + 0.5, stack);
        }
        setChanged();
    }

    /** Alles wat de bewoners dragen, bij elkaar. */
    public long rugzakTotaal() {
        long n = 0;
        for (GuhEntity g : rugzakGuhs) n += Rugzak.totaal(g);
        return n;
    }

    /** Leegt alle rugzakken in de kist van het huisje. Geeft terug hoeveel er verplaatst is. */
    public long rugzakNaarKist() {
        IItemHandler kist = kist();
        long n = 0;
        if (kist != null) for (GuhEntity g : rugzakGuhs) n += Rugzak.naarKist(g, kist, 54);
        return n;
    }

    // — de rand van het gebied tonen —

    public void laatZien() {
        if (level == null) return;
        toonTot = level.getGameTime() + TOON_TICKS;
        if (level instanceof ServerLevel sl) toon(sl);
    }

    public boolean toont() {
        return level != null && toonTot > level.getGameTime();
    }

    private void toon(ServerLevel sl) {
        MijnGebied g = gebied();
        DustParticleOptions roze = new DustParticleOptions(ROZE, 1.5F);
        for (ServerPlayer p : sl.players()) {
            // BEREIK² × 4 is 96 blocks squared. Players farther away see no border.
            if (p.blockPosition().distSqr(worldPosition) > (double) BEREIK * BEREIK * 4) continue;
            for (Vec3 v : g.rand(2)) {
                // force: ook op afstand zichtbaar.
                sl.sendParticles(p, roze, true, false, v.x, v.y, v.z, 1, 0, 0, 0, 0);
            }
        }
    }

    // — gui —

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.guhs.mijn_guhhuisje");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new MijnhuisjeMenu(id, inventory, this);
    }

    public List<String> namen() {
        List<String> uit = new ArrayList<>();
        for (UUID id : bewoners) uit.add(naamVan(id));
        return uit;
    }

    // — opslaan —

    @Override
    protected void saveAdditional(ValueOutput tag) {
        super.saveAdditional(tag);
        if (eigenaar != null) tag.store("Eigenaar", UUIDUtil.CODEC, eigenaar);
        tag.putString("EigenaarNaam", eigenaarNaam);

        CompoundTag m = new CompoundTag();
        m.putInt("Rx", rx);
        m.putInt("Rz", rz);
        m.putInt("Bodem", bodem);
        m.putBoolean("Aan", aan);
        m.putInt("LaagY", laagY);
        m.putInt("Index", index);
        m.putBoolean("Klaar", klaar);
        m.putInt("Punten", punten);
        m.putInt("Portie", portie);
        m.putInt("Gemijnd", gemijnd);
        ListTag lijst = new ListTag();
        for (UUID id : bewoners) {
            CompoundTag b = new CompoundTag();
            b.store("Id", UUIDUtil.CODEC, id);
            b.putString("Naam", naamVan(id));
            lijst.add(b);
        }
        m.put("Bewoners", lijst);
        // Stapels boven het gewone maximum worden ingekort opgeslagen; het echte aantal knabbels staat in "Knabbels".
        NonNullList<ItemStack> opslaan = NonNullList.withSize(VAKKEN, ItemStack.EMPTY);
        for (int i = 0; i < VAKKEN; i++) {
            ItemStack st = vakken.getItem(i);
            // Stacks above the item's own maximum are saved cut down to that maximum. The real
            // knabbel count goes under "Knabbels". For example, with an item maximum of 64, 500
            // knabbels are saved as 64 with Knabbels=500.
            opslaan.set(i, st.getCount() > st.getMaxStackSize() ? st.copyWithCount(st.getMaxStackSize()) : st.copy());
        }
        m.putInt("Knabbels", vakken.getItem(VAK_KNABBELS).getCount());

        tag.store("Mijn", CompoundTag.CODEC, m);
        ContainerHelper.saveAllItems(tag.child("Vakken"), opslaan);
        ContainerHelper.saveAllItems(tag.child("Wacht"), wacht);
    }

    @Override
    protected void loadAdditional(ValueInput tag) {
        super.loadAdditional(tag);
        eigenaar = tag.read("Eigenaar", UUIDUtil.CODEC).orElse(null);
        eigenaarNaam = tag.getStringOr("EigenaarNaam", "");

        CompoundTag m = tag.read("Mijn", CompoundTag.CODEC).orElse(new CompoundTag());
        rx = m.getIntOr("Rx", 5);
        rz = m.getIntOr("Rz", 5);
        bodem = m.getIntOr("Bodem", Integer.MIN_VALUE);
        aan = m.getBooleanOr("Aan", true);
        laagY = m.getIntOr("LaagY", Integer.MIN_VALUE);
        index = m.getIntOr("Index", 0);
        klaar = m.getBooleanOr("Klaar", false);
        punten = m.getIntOr("Punten", 0);
        portie = m.getIntOr("Portie", 0);
        gemijnd = m.getIntOr("Gemijnd", 0);

        // Entries without a readable Id are skipped. A missing name falls back to "Guh".
        bewoners.clear();
        namen.clear();
        ListTag lijst = m.getListOrEmpty("Bewoners");
        for (int i = 0; i < lijst.size(); i++) {
            CompoundTag b = lijst.getCompoundOrEmpty(i);
            b.read("Id", UUIDUtil.CODEC).ifPresent(id -> {
                bewoners.add(id);
                namen.put(id, b.getStringOr("Naam", "Guh"));
            });
        }

        // Emptied first, so slots missing from the save do not keep old stacks.
        vakken.clearContent();
        ContainerHelper.loadAllItems(tag.childOrEmpty("Vakken"), vakken.getItems());
        // Het volle aantal knabbels terugzetten.
        ItemStack knabbels = vakken.getItem(VAK_KNABBELS);
        int n = m.getIntOr("Knabbels", 0);
        // The saved count only ever raises the loaded stack. It is capped at KNABBEL_STAPEL, and
        // an empty slot stays empty even if "Knabbels" is set.
        if (!knabbels.isEmpty() && n > knabbels.getCount()) {
            knabbels.setCount(Math.min(n, KNABBEL_STAPEL));
        }

        // Cleared first, so slots missing from the save do not keep old stacks.
        for (int i = 0; i < wacht.size(); i++) wacht.set(i, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag.childOrEmpty("Wacht"), wacht);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (!(level instanceof ServerLevel sl)) return;
        // Vakken en wacht vallen uit.
        for (int i = 0; i < VAKKEN; i++) {
            ItemStack st = vakken.getItem(i);
            while (!st.isEmpty()) {
                // Stacks are split to the item's own maximum, so an oversized knabbel stack drops
                // as normal stacks. With a maximum of 64, 500 drops as 7×64 plus 52.
                Containers.dropItemStack(sl, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, st.split(st.getMaxStackSize()));
            }
        }
        vakken.clearContent();
        for (ItemStack s : wacht) {
            if (!s.isEmpty()) Containers.dropItemStack(sl, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, s);
        }
        // De bewoners worden losgelaten.
        for (UUID id : List.copyOf(bewoners)) {
            // Only Guhs whose data points here get their data cleared. Unloaded residents keep it,
            // and thuisWeg() reports them once their spot is loaded.
            if (sl.getEntity(id) instanceof GuhEntity g && isHier(g)) ontruim(g);
        }
        bewoners.clear();
    }
}
