package nl.qualero.guhs.feature.bouwhulp.kern;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.block.SleeRailBlock;
import nl.qualero.guhs.block.SleeRailPartBlock;
import nl.qualero.guhs.feature.Protected;
import nl.qualero.guhs.feature.wereld.Bescherming;
import nl.qualero.guhs.registry.ModBlocks;
import nl.qualero.guhs.slee.SleePath;
import nl.qualero.guhs.storage.GuhSavedData;

/**
 * De spoken van een wereld: ontwerpen die klaarstaan om gebouwd te worden, en de
 * bouw-acties waarmee dat bouwen ongedaan te maken is.
 */
public final class Spoken extends SavedData {

    public static final SavedDataType<Spoken> TYPE = GuhSavedData.tagType(
        "bouwhulp_spoken", Spoken::new, Spoken::laad, Spoken::opslaan);

    /** Dit aantal ongedaan-stappen bewaar ik per bouwer, daarover oudste weg. */
    public static final int MAX_ACTIES = 5;

    public static final int MAX_SPOKEN = 10;

    /** Zoveel blokken kijk ik per tik hoogstens na. */
    public static final int MAX_KIJK = 4096;
    /**
     * Hoeveel blokken er per tik geplaatst mogen worden als een spook in één keer
     * gebouwd wordt (pof); dan geldt het opgespaarde tempo niet.
     */
    public static final int POF_PER_TICK = 20000;

    /**
     * Insertion order is kept, so alle() and saving list ghosts in the order they were added.
     */
    final Map<UUID, Spook> spoken = new LinkedHashMap<>();
    /** Per bouwer de bewaarde stappen, het oudst vóór. */
    final Map<UUID, ArrayDeque<BouwActie>> acties = new HashMap<>();
    /**
     * Wat nog over is van afgesloten stappen, per speler die op dat moment niet
     * online was. Wordt teruggegeven via {@link #geefTegoed}.
     */
    final Map<UUID, Map<Item, Integer>> tegoed = new HashMap<>();
    /** De spoken die in één keer gebouwd worden. */
    private final Set<UUID> pof = new HashSet<>();

    /** Minimale dekking in procent om met een tekort toch te mogen bouwen. */
    public static final int MIN_DEKKING = 80;

    public static Spoken van(ServerLevel level) {
        // An empty Spoken is created when the level has none stored yet.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    @Nullable
    public Spook get(UUID id) {
        return spoken.get(id);
    }

    public Collection<Spook> alle() {
        return spoken.values();
    }

    /** De spoken waar deze speler eigenaar of helper van is. */
    public List<Spook> van(UUID speler) {
        List<Spook> uit = new ArrayList<>();
        for (Spook s : spoken.values()) {
            if (s.eigenaar.equals(speler) || s.helpers.contains(speler)) {
                uit.add(s);
            }
        }
        return uit;
    }

    public int aantalVan(UUID eigenaar) {
        int n = 0;
        for (Spook s : spoken.values()) {
            if (s.eigenaar.equals(eigenaar)) {
                n++;
            }
        }
        return n;
    }

    Spook voegToe(ServerLevel level, ServerPlayer eigenaar, Ontwerp ontwerp, BlockPos oorsprong) {
        Spook s = new Spook(UUID.randomUUID(), eigenaar.getUUID(),
            eigenaar.getGameProfile().name(), ontwerp, oorsprong);
        spoken.put(s.id, s);
        veranderd(level, s);
        return s;
    }

    /** Markeert de gegevens als gewijzigd en stuurt het spook opnieuw naar de clients. */
    public void veranderd(ServerLevel level, Spook s) {
        setDirty();
        SpookPayloads.stuur(level, s);
    }

    public void weg(ServerLevel level, Spook s) {
        // Only acts when the ghost was present, so removing it twice is harmless.
        if (spoken.remove(s.id) != null) {
            geefTegoedTerug(level, s);
            pof.remove(s.id);
            setDirty();
            SpookPayloads.weg(level, s.id);
        }
    }

    /**
     * Wat bouwen deed. [dekking] is -1 als er geen dekking berekend is; [teWeinig]
     * betekent dat de dekking onder {@link #MIN_DEKKING} lag.
     */
    public record Bouwen(boolean begonnen, Map<Item, Integer> tekort, boolean pof,
                         List<Werkplan.Gemaakt> gemaakt, int dekking, int open, boolean teWeinig) {

        public Bouwen(boolean begonnen, Map<Item, Integer> tekort, boolean pof) {
            this(begonnen, tekort, pof, List.of());
        }

        public Bouwen(boolean begonnen, Map<Item, Integer> tekort, boolean pof,
                      List<Werkplan.Gemaakt> gemaakt) {
            // Without coverage: dekking -1, nothing open, not too little.
            this(begonnen, tekort, pof, gemaakt, -1, 0, false);
        }
    }

    /** Welk deel van de nog te bouwen blokken met het materiaal te bouwen is. */
    public record Dekking(int procent, int totaal, int open) {

        public boolean genoeg() {
            return procent >= MIN_DEKKING;
        }
    }

    /**
     * Hoeveel procent van de nog te bouwen blokken gebouwd kan worden met wat er is,
     * gegeven het tekort van het werkplan.
     */
    public Dekking dekking(ServerLevel level, Spook s, Werkplan plan) {
        Map<Item, Integer> plekken = new HashMap<>();
        Map<Item, Integer> stuks = new HashMap<>();
        int totaal = 0;
        boolean keetWater = oneindigWater(level, s);
        for (var e : s.volgorde()) {
            // Air and blocks already in place do not count. Unloaded positions always count as
            // still to build.
            if (e.getValue().isAir()
                || (level.isLoaded(e.getKey()) && level.getBlockState(e.getKey()) == e.getValue())) {
                continue;
            }
            Materiaal.Kost k = Materiaal.kost(e.getValue());
            if (k == null) {
                continue;
            }
            totaal++;
            // Met een oneindige waterbron kost water alleen een plek, geen stuks
            if (k.oneindig() && keetWater) {
                plekken.merge(k.item(), 1, Integer::sum);
                continue;
            }
            if (k.aantal() > 0) {
                plekken.merge(k.item(), 1, Integer::sum);
                stuks.merge(k.item(), k.aantal(), Integer::sum);
                if (k.heeftExtra()) {
                    plekken.merge(k.extra(), 1, Integer::sum);
                    stuks.merge(k.extra(), 1, Integer::sum);
                }
            }
        }
        long open = 0;
        for (var t : plan.tekort().entrySet()) {
            int p = plekken.getOrDefault(t.getKey(), 0);
            int n = stuks.getOrDefault(t.getKey(), 0);
            if (p == 0) {
                continue;
            }
            // Aantal plekken dat door het tekort open blijft, naar boven afgerond
            open += n == 0 ? p : Math.min(p, ((long) t.getValue() * p + n - 1) / n);
        }

        // Open places from several items can add up to more than the blocks left, so they are
        // capped at totaal.
        int o = (int) Math.min(totaal, open);
        // Rounds down, so 10 blocks with 2 open gives exactly 80, which still counts as enough.
        // With nothing left to build, coverage is 100.
        int procent = totaal == 0 ? 100 : (int) Math.floor(100.0 * (totaal - o) / totaal);
        return new Dekking(procent, totaal, o);
    }


    /**
     * Begint met bouwen van dit spook. Bij een tekort wordt alleen gebouwd als
     * [alsnog] gezet is (en de dekking genoeg is, als die berekend wordt).
     */
    public Bouwen bouw(ServerLevel level, ServerPlayer p, Spook s, boolean alsnog) {
        // An already building ghost is not replanned or charged again.
        if (s.status == Spook.Status.BOUWT) {
            return new Bouwen(true, Map.of(), pof.contains(s.id));
        }
        Bouwer bouwer = bouwer(level, s);
        Materiaal.Bronnen bronnen = bronnen(level, s, bouwer, p);
        Map<Item, Integer> nodig = nogNodig(level, s);
        Werkplan plan = Werkplan.maak(level, nodig, bronnen);
        Map<Item, Integer> tekort = plan.tekort();
        // Coverage is only computed when there is a shortage, the sources are not free, and a
        // loaded Bouwer has tachtigProcent set. Otherwise d stays null.
        Dekking d = !tekort.isEmpty() && !bronnen.gratis()
            && bouwer != null && bouwer.tachtigProcent()
            ? dekking(level, s, plan) : null;
        // With a computed coverage, building only starts when coverage is enough and alsnog is
        // set. Too little coverage refuses even with alsnog.
        if (d != null && (!d.genoeg() || !alsnog)) {
            return new Bouwen(false, tekort, false, plan.gemaakt(), d.procent(), d.open(), !d.genoeg());
        }
        if (!tekort.isEmpty() && !alsnog) {
            return new Bouwen(false, tekort, false, plan.gemaakt());
        }
        if (!plan.stappen().isEmpty()) {
            plan.voerUit(bronnen, s.tegoed);
            p.sendSystemMessage(Werkplan.bericht(plan.gemaakt()));
        }
        s.volgende = 0;
        s.mist.clear();
        // Met een berekende dekking worden ontbrekende blokken opengelaten
        s.openLaten = d != null;
        s.opengelaten = 0;
        s.status = Spook.Status.BOUWT;
        s.bouwer = p.getUUID();
        BouwActie actie = new BouwActie(UUID.randomUUID(), p.getUUID(), s.id);
        s.actie = actie.id;
        ArrayDeque<BouwActie> lijst = acties.computeIfAbsent(p.getUUID(), k -> new ArrayDeque<>());
        lijst.addLast(actie);
        // Closing the oldest steps hands their held material back, so only the newest MAX_ACTIES
        // stay undoable. A closed step may belong to another ghost.
        while (lijst.size() > MAX_ACTIES) {
            sluit(level, lijst.removeFirst());
        }
        // Pof only when nothing is short, or missing blocks may be left open.
        boolean poffen = (tekort.isEmpty() || s.openLaten)
            && bouwer != null && bouwer.pof(level, s);
        if (poffen) {
            pof.add(s.id);
            Feestje.pof(level, s);
        }
        veranderd(level, s);
        return new Bouwen(true, tekort, poffen, plan.gemaakt(),
            d == null ? -1 : d.procent(), d == null ? 0 : d.open(), false);
    }

    /**
     * Het materiaal dat nog nodig is voor de blokken die nog niet staan. Met een
     * oneindige waterbron zijn daarvoor minstens twee emmers water nodig.
     */
    public Map<Item, Integer> nogNodig(ServerLevel level, Spook s) {
        Map<Item, Integer> uit = new LinkedHashMap<>();
        boolean water = false;
        for (var e : s.volgorde()) {
            // Blocks in unloaded chunks count as still needed.
            if (level.isLoaded(e.getKey()) && level.getBlockState(e.getKey()) == e.getValue()) {
                continue;
            }
            Materiaal.Kost k = Materiaal.kost(e.getValue());
            if (k != null) {
                k.telOp(uit);
                water |= k.oneindig();
            }
        }
        if (water && oneindigWater(level, s)) {
            // Max, not sum: this raises the water buckets to at least two without adding to a
            // larger need.
            uit.merge(Items.WATER_BUCKET, 2, Math::max);
        }
        return uit;
    }

    boolean oneindigWater(ServerLevel level, Spook s) {
        Bouwer b = bouwer(level, s);
        return b != null && b.oneindigWater();
    }

    /** Zet een bouwend spook stil. */
    public void pauzeer(ServerLevel level, Spook s) {
        if (s.status == Spook.Status.BOUWT) {
            s.status = Spook.Status.WACHT;
            pof.remove(s.id);
            veranderd(level, s);
        }
    }

    /** De Bouwer waar dit spook bij staat, als die er is en geladen is. */
    @Nullable
    Bouwer bouwer(ServerLevel level, Spook s) {
        if (s.bouwerPos == null || !level.isLoaded(s.bouwerPos)) {
            return null;
        }
        // The block entity at bouwerPos may be of another type, which gives null.
        return level.getBlockEntity(s.bouwerPos) instanceof Bouwer b ? b : null;
    }

    /** Waar het spook zijn materiaal uit haalt, inclusief zijn eigen tegoed. */
    Materiaal.Bronnen bronnen(ServerLevel level, Spook s, @Nullable Bouwer bouwer, @Nullable ServerPlayer p) {
        // The ghost's own credit is added as an extra source.
        return (bouwer != null ? bouwer.bronnen(level, s, p)
            : Materiaal.bronnen(level, p, s.bank, null)).metTegoed(s.tegoed);
    }

    private void geefTegoedTerug(ServerLevel level, Spook s) {
        if (s.tegoed.isEmpty()) {
            return;
        }
        // Credit goes to the builder, falling back to the owner.
        UUID wie = s.bouwer != null ? s.bouwer : s.eigenaar;
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(wie);
        Bouwer b = bouwer(level, s);
        Materiaal.Bronnen terug = b != null ? b.bronnen(level, s, p)
            : Materiaal.bronnen(level, p, s.bank, null);
        // Wat niet terug past, valt bij de Bouwer, de speler of de oorsprong
        BlockPos waar = s.bouwerPos != null ? s.bouwerPos
            : p != null ? p.blockPosition() : s.oorsprong;
        for (ItemStack st : BouwActie.stapels(s.tegoed)) {
            // With free sources nothing is returned, so all credit is dropped at waar.
            ItemStack rest = terug.gratis() ? st : terug.terug(st);
            while (!rest.isEmpty()) {
                Containers.dropItemStack(level,
                    waar.getX() + 0.5, waar.getY() + 1.5, waar.getZ() + 0.5,
                    rest.split(rest.getMaxStackSize()));
            }
        }
        s.tegoed.clear();
        setDirty();
    }

    /** De bewaarde bouw-actie van dit spook, als die er nog is. */
    @Nullable
    private BouwActie actie(Spook s) {
        // Once the step has been trimmed from the builder's list this gives null, and placements
        // are no longer recorded for undo.
        if (s.actie == null || s.bouwer == null) {
            return null;
        }
        ArrayDeque<BouwActie> lijst = acties.get(s.bouwer);
        if (lijst != null) {
            for (BouwActie a : lijst) {
                if (a.id.equals(s.actie)) {
                    return a;
                }
            }
        }
        return null;
    }

    /** Bouwt elke tick de bouwende spoken een stukje verder, binnen hun opgespaarde tempo. */
    public void tick(ServerLevel level) {
        if (spoken.isEmpty()) {
            return;
        }
        // Progress goes to the clients once every 20 game ticks.
        boolean meld = level.getGameTime() % 20L == 0;
        // Iterates over a copy because finishing a ghost removes it from spoken.
        for (Spook s : new ArrayList<>(spoken.values())) {
            if (s.status != Spook.Status.BOUWT
                || s.bouwerPos != null && !level.isLoaded(s.bouwerPos)) {
                continue;
            }
            Bouwer bouwer = bouwer(level, s);
            // A loaded Bouwer position without a Bouwer block entity pauses the ghost. An unloaded
            // one is just skipped above.
            if (s.bouwerPos != null && bouwer == null) {
                pauzeer(level, s);
                continue;
            }
            boolean poffen = pof.contains(s.id);
            double tempo = bouwer != null ? bouwer.tempo(level, s) : s.tempo;
            if (!poffen) {
                if (tempo <= 0) {
                    continue;
                }
                // Tempo is per seconde; spaar per tick op, tot hoogstens een seconde werk
                s.opgespaard = Math.min(s.opgespaard + tempo / 20.0, Math.max(1.0, tempo));
                if (s.opgespaard < 1.0) {
                    continue;
                }
            }
            ServerPlayer p = s.bouwer == null ? null
                : level.getServer().getPlayerList().getPlayer(s.bouwer);
            Materiaal.Bronnen bronnen = bronnen(level, s, bouwer, p);
            BouwActie actie = actie(s);
            bouwStukje(level, s, bouwer, bronnen, actie, poffen);
            if (meld) {
                SpookPayloads.voortgang(level, s);
            }
        }
    }

    /** Plaatst de volgende blokken van het spook, zolang budget en materiaal het toelaten. */
    private void bouwStukje(ServerLevel level, Spook s, @Nullable Bouwer bouwer,
                            Materiaal.Bronnen bronnen, @Nullable BouwActie actie, boolean poffen) {
        List<Map.Entry<BlockPos, BlockState>> v = s.volgorde();
        int gekeken = 0;
        int geplaatst = 0;
        Boolean bron = null;
        // Only whole saved-up blocks are spent. Pof ignores the saved-up budget.
        int budget = poffen ? POF_PER_TICK : (int) s.opgespaard;
        while (s.volgende < v.size() && geplaatst < budget
            && gekeken < (poffen ? POF_PER_TICK * 2 : MAX_KIJK)) {
            var e = v.get(s.volgende);
            BlockPos pos = e.getKey();
            // Stops without advancing, so building resumes at this block once its chunk is loaded.
            if (!level.isLoaded(pos)) {
                break;
            }
            // The index moves on before any skip, so a skipped or missed block is not retried in
            // this pass. Only s.mist remembers it.
            s.volgende++;
            gekeken++;
            BlockState doel = e.getValue();
            BlockState nu = level.getBlockState(pos);
            // Rail-delen worden samen met hun rail geplaatst
            if (doel.getBlock() instanceof SleeRailPartBlock || nu == doel
                || !magBouwen(level, pos, nu)) {
                continue;
            }
            if (bouwer != null && buiten(s.bouwerPos, bouwer.bereik(level), pos)) {
                s.mist.add(pos.asLong());
                continue;
            }
            Materiaal.Kost kost = Materiaal.kost(doel);
            if (kost == null) {
                continue;
            }
            // Voor oneindig water moeten er minstens twee in de bronnen zitten
            if (kost.oneindig() && !bronnen.gratis() && bouwer != null
                && bouwer.oneindigWater()) {
                if (bron == null) {
                    // Checked only once per call. Null means not checked yet, and the answer is
                    // reused for every later water block in this tick.
                    bron = bronnen.tel(kost.item()) >= 2;
                }
                if (!bron) {
                    mist(level, s, pos, nu, actie);
                    continue;
                }
            }
            boolean betaald = false;
            if (kost.aantal() > 0 && !bronnen.gratis()) {
                int kreeg = bronnen.neem(kost.item(), kost.aantal());
                // The extra item is only taken once the main item was fully taken. On a shortfall
                // of either, whatever was taken of the main item goes back.
                if (kreeg < kost.aantal()
                    || kost.heeftExtra() && bronnen.neem(kost.extra(), 1) < 1) {
                    if (kreeg > 0) {
                        Materiaal.terug(level, bronnen,
                            new ItemStack(kost.item(), kreeg), pos);
                    }
                    mist(level, s, pos, nu, actie);
                    continue;
                }
                betaald = true;
            }
            level.setBlock(pos, doel, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
            if (actie != null) {
                actie.voegToe(pos, nu, doel, betaald);
            }
            if (doel.getBlock() instanceof SleeRailBlock) {
                s.gedaan += sleeParts(level, pos, doel, actie);
            }
            s.gedaan++;
            geplaatst++;
            if (bouwer != null) {
                bouwer.geplaatst(level, s, pos);
            }
        }
        // Outside pof, placed blocks are paid from the saved-up budget, and the fraction left
        // carries into the next tick.
        s.opgespaard -= poffen ? 0.0 : (double) geplaatst;
        if (geplaatst > 0 || gekeken > 0) {
            setDirty();
        }
        // Reaching the end of the order finishes the ghost within the same call, even when blocks
        // were missed.
        if (s.volgende >= v.size()) {
            klaar(level, s, bouwer);
        }
    }

    /** Plaatst de delen van een zojuist geplaatste rail; geeft het aantal geplaatste delen. */
    private static int sleeParts(ServerLevel level, BlockPos anker, BlockState staat,
                                 @Nullable BouwActie actie) {
        SleeRailPartBlock part = ModBlocks.SLEE_RAIL_PART.get();
        SleePath.Placement pad = new SleePath.Placement(
            anker, staat.getValue(SleeRailBlock.FACING), staat.getValue(SleeRailBlock.SHAPE));
        int n = 0;
        for (BlockPos p : pad.blocks()) {
            // The anchor itself was already placed, and unloaded parts are skipped without retry.
            if (p.equals(anker) || !level.isLoaded(p)) {
                continue;
            }
            BlockState nu = level.getBlockState(p);
            BlockState wil = part.forOffset(p.subtract(anker));
            if (nu != wil && magBouwen(level, p, nu)) {
                level.setBlock(p, wil, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
                if (actie != null) {
                    // Parts are recorded unpaid, so undoing them refunds nothing.
                    actie.voegToe(p, nu, wil, false);
                }
                n++;
            }
        }
        return n;
    }

    /**
     * Een blok kon niet gebouwd worden: onthoud het als gemist, of maak de plek leeg
     * als het spook ontbrekende blokken openlaat.
     */
    private static void mist(ServerLevel level, Spook s, BlockPos pos, BlockState nu,
                             @Nullable BouwActie actie) {
        // Without openLaten the position is remembered as missed. With it, the block is cleared
        // and counted as left open, even when it was already air.
        if (!s.openLaten) {
            s.mist.add(pos.asLong());
            return;
        }
        if (!nu.isAir()) {
            BlockState lucht = Blocks.AIR.defaultBlockState();
            level.setBlock(pos, lucht, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
            if (actie != null) {
                actie.voegToe(pos, nu, lucht, false);
            }
        }
        s.opengelaten++;
    }

    /** Het bereik is een vierkant in X en Z rond de Bouwer. */
    public static boolean buiten(@Nullable BlockPos bouwerPos, int bereik, BlockPos pos) {
        // Integer.MAX_VALUE means unlimited range. With bereik 16, a block 17 away in X or Z is
        // outside.
        return bouwerPos != null && bereik < Integer.MAX_VALUE
            && (Math.abs(pos.getX() - bouwerPos.getX()) > bereik
            || Math.abs(pos.getZ() - bouwerPos.getZ()) > bereik);
    }

    /** Hoeveel blokken van het spook buiten het bereik van de Bouwer liggen. */
    public static int buiten(ServerLevel level, Spook s, @Nullable Bouwer bouwer) {
        if (bouwer == null || s.bouwerPos == null) {
            return 0;
        }
        int bereik = bouwer.bereik(level);
        int n = 0;
        for (var e : s.volgorde()) {
            if (!e.getValue().isAir() && buiten(s.bouwerPos, bereik, e.getKey())) {
                n++;
            }
        }
        return n;
    }

    @Nullable
    public Bouwer bouwerVan(ServerLevel level, Spook s) {
        return bouwer(level, s);
    }

    /**
     * Of hier gebouwd mag worden: binnen bouwhoogte en wereldgrens, geen blok met
     * block entity of onbreekbaar blok, en geen beschermde plek.
     */
    public static boolean magBouwen(ServerLevel level, BlockPos pos, BlockState nu) {
        // A negative destroy speed marks an unbreakable block.
        return !level.isOutsideBuildHeight(pos) && level.getWorldBorder().isWithinBounds(pos)
            && !nu.hasBlockEntity() && nu.getDestroySpeed(level, pos) >= 0.0F
            && !Protected.at(level, pos) && !Bescherming.beschermd(level, pos);
    }

    /**
     * Het spook is aan het eind van zijn volgorde: helemaal klaar en weg, of wachten
     * met een melding van wat er mist.
     */
    private void klaar(ServerLevel level, Spook s, @Nullable Bouwer bouwer) {
        // Only a pass with nothing missed finishes and removes the ghost. Otherwise the ghost
        // waits.
        boolean helemaal = s.mist.isEmpty();
        pof.remove(s.id);
        ServerPlayer p = s.bouwer == null ? null
            : level.getServer().getPlayerList().getPlayer(s.bouwer);
        if (helemaal) {
            if (p != null && s.opengelaten > 0) {
                p.sendSystemMessage(Component.translatable(
                    "gui.guhs.bouwhulp.spook.open", s.opengelaten)
                    .withStyle(ChatFormatting.GOLD));
            }
            s.openLaten = false;
            Feestje.klaar(level, s, p);
            if (bouwer != null) {
                bouwer.gestopt(level, s, true);
            }
            weg(level, s);
        } else {
            s.status = Spook.Status.WACHT;
            int ver = bouwer == null ? 0 : buiten(level, s, bouwer);
            if (p != null && ver > 0) {
                p.sendSystemMessage(Component.translatable(
                    "gui.guhs.bouwhulp.bereik.buiten.klaar", ver, bouwer.bereik(level))
                    .withStyle(ChatFormatting.GOLD));
                p.sendSystemMessage(Component.translatable("gui.guhs.bouwhulp.bereik.tip")
                    .withStyle(ChatFormatting.GRAY));
            }
            // The missed count sent excludes the blocks outside range, which were reported
            // separately.
            if (p != null && s.mist.size() > ver) {
                p.sendSystemMessage(Component.translatable("gui.guhs.bouwhulp.spook.mist",
                    s.mist.size() - ver));
            }
            if (bouwer != null) {
                bouwer.gestopt(level, s, false);
            }
            veranderd(level, s);
        }
    }

    // -------------------------------------------------------------------
    // Ongedaan maken
    // -------------------------------------------------------------------

    /** Hoeveel stappen deze speler nog ongedaan kan maken. */
    public int ongedaanTeMaken(UUID speler) {
        ArrayDeque<BouwActie> lijst = acties.get(speler);
        return lijst == null ? 0 : lijst.size();
    }

    /**
     * Draait de laatste stap van deze speler terug en geeft het materiaal terug.
     *
     * @return false als er niets ongedaan te maken was
     */
    public boolean ongedaan(ServerLevel level, ServerPlayer p) {
        ArrayDeque<BouwActie> lijst = acties.get(p.getUUID());
        if (lijst == null || lijst.isEmpty()) {
            return false;
        }
        // The newest step is undone first.
        BouwActie a = lijst.removeLast();
        Spook s = spoken.get(a.spook);
        // The ghost is only reset if this step is its current one. A step of a ghost that is gone
        // is still undone.
        if (s != null && a.id.equals(s.actie)) {
            s.actie = null;
            s.status = Spook.Status.SPOOK;
            s.volgende = 0;
            s.mist.clear();
            s.gedaan = 0;
            pof.remove(s.id);
            veranderd(level, s);
        }
        Materiaal.Bronnen bronnen = Materiaal.bronnen(level, p, s == null ? null : s.bank, null);
        if (s != null) {
            Bouwer b = bouwer(level, s);
            if (b != null) {
                bronnen = b.bronnen(level, s, p);
            }
        }

        // Wijzigingen in omgekeerde volgorde terugdraaien
        List<BouwActie.Wijziging> w = a.wijzigingen;
        // Changes are undone in reverse, so a position changed twice ends at its earliest state.
        for (int i = w.size() - 1; i >= 0; i--) {
            BouwActie.Wijziging x = w.get(i);
            if (!level.isLoaded(x.pos())) {
                geefOud(level, bronnen, x, p);
            } else if (level.getBlockState(x.pos()) == x.nieuw()) {
                level.setBlock(x.pos(), x.oud(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
                Materiaal.Kost k = Materiaal.kost(x.nieuw());
                // Only placements that took material are refunded. Rail parts and cleared blocks
                // are never marked as paid.
                if (x.betaald() && k != null) {
                    for (ItemStack st : k.stapels()) {
                        Materiaal.terug(level, bronnen, st, p.blockPosition());
                    }
                }
            } else {
                geefOud(level, bronnen, x, p);
            }
        }

        setDirty();
        return true;
    }

    /** Geeft het materiaal van het oude blok van deze wijziging terug. */
    private static void geefOud(ServerLevel level, Materiaal.Bronnen bronnen,
                                BouwActie.Wijziging x, ServerPlayer p) {
        Materiaal.Kost k = Materiaal.kost(x.oud());
        if (k == null) {
            return;
        }
        for (ItemStack st : k.stapels()) {
            Materiaal.terug(level, bronnen, st, p.blockPosition());
        }
    }

    /**
     * Sluit een stap af die niet meer ongedaan te maken is: het bewaarde materiaal
     * gaat terug naar de speler, of wordt zijn tegoed als hij niet online is.
     */
    private void sluit(ServerLevel level, BouwActie a) {
        // Steps holding no material need no closing.
        Map<Item, Integer> items = a.bewaard();
        if (items.isEmpty()) {
            return;
        }
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(a.speler);
        if (p == null) {
            // An offline player's credit accumulates until geefTegoed hands it out.
            Map<Item, Integer> t = tegoed.computeIfAbsent(a.speler, k -> new LinkedHashMap<>());
            items.forEach((item, n) -> t.merge(item, n, Integer::sum));
            setDirty();
            return;
        }
        Materiaal.Bronnen bronnen = Materiaal.bronnen(level, p, null, null);
        for (ItemStack st : BouwActie.stapels(items)) {
            Materiaal.terug(level, bronnen, st, p.blockPosition());
        }
    }

    /** Geeft het opgebouwde tegoed van deze speler terug. */
    public void geefTegoed(ServerLevel level, ServerPlayer p) {
        // Removing first makes the credit pay out only once.
        Map<Item, Integer> t = tegoed.remove(p.getUUID());
        if (t == null) {
            return;
        }
        Materiaal.Bronnen bronnen = Materiaal.bronnen(level, p, null, null);
        for (ItemStack st : BouwActie.stapels(t)) {
            Materiaal.terug(level, bronnen, st, p.blockPosition());
        }
        setDirty();
    }

    private CompoundTag opslaan() {
        CompoundTag t = new CompoundTag();
        ListTag s = new ListTag();
        spoken.values().forEach(x -> s.add(x.opslaan()));
        t.put("Spoken", s);
        ListTag a = new ListTag();
        // Steps of all players are saved in one flat list.
        acties.values().forEach(l -> l.forEach(x -> a.add(x.opslaan())));
        t.put("Acties", a);
        ListTag g = new ListTag();
        tegoed.forEach((speler, items) -> {
            CompoundTag c = new CompoundTag();
            c.putString("Speler", speler.toString());
            CompoundTag i = new CompoundTag();
            items.forEach((item, n) ->
                i.putInt(BuiltInRegistries.ITEM.getKey(item).toString(), n));
            c.put("Items", i);
            g.add(c);
        });
        t.put("Tegoed", g);
        return t;
    }

    private static Spoken laad(CompoundTag t) {
        Spoken d = new Spoken();
        ListTag s = t.getListOrEmpty("Spoken");
        for (int i = 0; i < s.size(); i++) {
            Spook x = Spook.laad(s.getCompoundOrEmpty(i));
            d.spoken.put(x.id, x);
        }
        ListTag a = t.getListOrEmpty("Acties");
        for (int i = 0; i < a.size(); i++) {
            BouwActie x = BouwActie.laad(a.getCompoundOrEmpty(i));
            // Steps are regrouped per player in saved order, which keeps the oldest first.
            d.acties.computeIfAbsent(x.speler, k -> new ArrayDeque<>()).addLast(x);
        }
        ListTag g = t.getListOrEmpty("Tegoed");
        for (int i = 0; i < g.size(); i++) {
            CompoundTag c = g.getCompoundOrEmpty(i);
            try {
                // A missing or malformed player UUID throws IllegalArgumentException, and that
                // entry is skipped.
                UUID speler = UUID.fromString(c.getStringOr("Speler", ""));
                Map<Item, Integer> items = new LinkedHashMap<>();
                CompoundTag it = c.getCompoundOrEmpty("Items");
                for (String k : it.keySet()) {
                    // Items no longer in the registry are left out.
                    BuiltInRegistries.ITEM.getOptional(Identifier.parse(k))
                        .ifPresent(item -> items.put(item, it.getIntOr(k, 0)));
                }
                d.tegoed.put(speler, items);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return d;
    }

}
