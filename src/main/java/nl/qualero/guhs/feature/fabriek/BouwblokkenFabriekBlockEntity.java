/*
 * Runs a machine that produces the item placed in the example slot. It takes base blocks, and a
 * dye when dyeing, from a fixed list of sources: its own base and dye slots, a linked bank, a
 * linked chest and the neighbouring containers. Each check builds the sources with bronnen(),
 * picks a recipe route or a dye route with plan(), and tests storage with bewaar() in simulation.
 * werk() then takes the inputs with neem() and stores the result for real. kijk() caches whether
 * work is possible, and the result is stored in the bank, then the linked chest, then the output
 * slots.
 */
package nl.qualero.guhs.feature.fabriek;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.feature.Features;
import nl.qualero.guhs.feature.techmachine.MachineSoort;
import nl.qualero.guhs.feature.techmachine.TechBlockEntity;
import nl.qualero.guhs.feature.vadskracht.Kisten;
import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;
import nl.qualero.guhs.storage.BankContents;
import nl.qualero.guhs.storage.BankStorage;

/**
 * Maakt het blok uit het voorbeeldvak, langs een bouwweg of door te verven, uit
 * grondstoffen in de eigen vakken, de gekoppelde bank, de gekoppelde kist en de
 * kisten eromheen, en bewaart het resultaat in de bank, de kist of de uitvoervakken.
 */
public class BouwblokkenFabriekBlockEntity extends TechBlockEntity implements MetBank {
    /**
     * Slot indices: 0 holds the base material, 1 the dye and 2 the example. UIT_VAN and UIT_TOT
     * bound the output slots that bewaar() passes to pastAlles and stopAlles.
     */
    public static final int BASIS = 0, VERF = 1, VOORBEELD = 2, UIT_VAN = 3, UIT_TOT = 11;
    /**
     * Caps how many distinct item kinds soorten() collects across all sources, so that plan()
     * loops over at most 64 candidates.
     */
    private static final int SOORTEN_MAX = 64;

    @Nullable
    private UUID bank;
    @Nullable
    private BlockPos kist;

    /**
     * Game time until which the cached kan and vol flags are reused. Long.MIN_VALUE makes the next
     * kijk() recompute at once.
     */
    private long kijkTot = Long.MIN_VALUE;
    /**
     * kan is true when a plan exists and its result fits somewhere. vol is true when a plan exists
     * but the result does not fit.
     */
    private boolean kan, vol;

    public BouwblokkenFabriekBlockEntity(BlockPos pos, BlockState state) {
        super(FabriekFeature.BOUWBLOKKEN_FABRIEK_BE.get(), pos, state, 12, 12);
    }

    @Override
    public MachineSoort soort() {
        return MachineSoort.BOUWBLOKKEN_FABRIEK;
    }

    @Override
    public int duur() {
        return 10;
    }

    @Override
    protected boolean past(int vak, ItemResource wat) {
        return switch (vak) {
            case BASIS -> true;
            case VOORBEELD -> true;
            case VERF -> FabriekFeature.isVerf(wat.toStack());
            default -> false;
        };
    }

    // --- de bron: bank, gekoppelde kist, buren ---

    @Override
    @Nullable
    public UUID bank() {
        return bank;
    }

    @Nullable
    public BlockPos kist() {
        return kist;
    }

    @Override
    public void koppelBank(@Nullable UUID id) {
        bank = id;
        setChanged();
        sync();
    }

    public void koppelKist(@Nullable BlockPos pos) {
        // Stores an immutable copy so that a mutable position passed in cannot change the link
        // later.
        kist = pos == null ? null : pos.immutable();
        setChanged();
        sync();
    }

    @Nullable
    private BankStorage bankMaag() {
        return MetBank.maag(level, bank);
    }

    @Nullable
    private ResourceHandler<ItemResource> kistHandler() {
        return kist != null && level != null ? Kisten.van(level, kist, null) : null;
    }

    /**
     * The linked chest is skipped because bronnen() already adds it first, so it is never counted
     * twice. Machine block entities and non-Container block entities are skipped too. Each handler
     * is opened from the side that faces this machine.
     */
    private List<ResourceHandler<ItemResource>> buren() {
        List<ResourceHandler<ItemResource>> l = new ArrayList<>();
        if (level == null) return l;
        for (Direction d : Direction.values()) {
            BlockPos p = worldPosition.relative(d);
            if (p.equals(kist) || !(level.getBlockEntity(p) instanceof Container)) continue;
            if (level.getBlockEntity(p) instanceof MachineBlockEntity) continue;
            ResourceHandler<ItemResource> h = Kisten.van(level, p, d.getOpposite());
            if (h != null) l.add(h);
        }
        return l;
    }

    /**
     * Alles wat de machine kan pakken: het basisvak, het verfvak, de bank, de
     * gekoppelde kist en de kisten eromheen.
     */
    private List<Bron> bronnen() {
        // The order of this list is the order in which neem() draws from the sources: the base
        // slot, then the dye slot, then the bank, the linked chest and the neighbours.
        List<Bron> l = new ArrayList<>();
        l.add(new Bron() {
            @Override
            public long tel(ItemStack soort) {
                return vakken().getResource(BASIS).matches(soort) ? vakken().getAmountAsInt(BASIS) : 0;
            }

            @Override
            public ItemStack neem(ItemStack soort, int n) {
                int heb = (int) tel(soort);
                int neem = Math.min(heb, n);
                // Writes back the remaining amount with the same resource. If taking leaves 0, the
                // slot is set to zero with that resource.
                if (neem > 0) vakken().set(BASIS, vakken().getResource(BASIS), heb - neem);
                return soort.copyWithCount(neem);
            }

            @Override
            public void soorten(Consumer<ItemStack> uit) {
                if (vakken().getAmountAsInt(BASIS) > 0) uit.accept(vakken().getResource(BASIS).toStack());
            }
        });
        l.add(new Bron() {
            @Override
            public long tel(ItemStack soort) {
                return vakken().getResource(VERF).matches(soort) ? vakken().getAmountAsInt(VERF) : 0;
            }

            @Override
            public ItemStack neem(ItemStack soort, int n) {
                int heb = (int) tel(soort);
                int neem = Math.min(heb, n);
                if (neem > 0) vakken().set(VERF, vakken().getResource(VERF), heb - neem);
                return soort.copyWithCount(neem);
            }

            @Override
            public void soorten(Consumer<ItemStack> uit) {
                if (vakken().getAmountAsInt(VERF) > 0) uit.accept(vakken().getResource(VERF).toStack());
            }
        });
        BankStorage maag = bankMaag();
        if (maag != null) l.add(new Bron() {
            @Override
            public long tel(ItemStack soort) {
                // Loaned items count as zero in the bank, so they never make a plan look possible.
                return Features.isLoaned(soort) ? 0 : maag.count(soort);
            }

            @Override
            public ItemStack neem(ItemStack soort, int n) {
                return maag.extract(soort, n);
            }

            @Override
            public void soorten(Consumer<ItemStack> uit) {
                for (BankContents.Entry e : maag.snapshot().entries()) if (e.count() > 0) uit.accept(e.item());
            }
        });
        List<ResourceHandler<ItemResource>> kisten = new ArrayList<>();
        ResourceHandler<ItemResource> k = kistHandler();
        if (k != null) kisten.add(k);
        kisten.addAll(buren());
        for (ResourceHandler<ItemResource> h : kisten) {
            l.add(new Bron() {
                @Override
                public long tel(ItemStack soort) {
                    return Kisten.tel(h, s -> ItemStack.isSameItemSameComponents(s, soort));
                }

                @Override
                public ItemStack neem(ItemStack soort, int n) {
                    return Kisten.neem(h, s -> ItemStack.isSameItemSameComponents(s, soort), n);
                }

                @Override
                public void soorten(Consumer<ItemStack> uit) {
                    for (int i = 0; i < h.size(); i++) {
                        if (!h.getResource(i).isEmpty() && h.getAmountAsLong(i) > 0) uit.accept(h.getResource(i).toStack());
                    }
                }
            });
        }
        return l;
    }

    private static long tel(List<Bron> bronnen, ItemStack soort) {
        // Totals one item kind over all sources. For example, 3 in the base slot plus 10 in the
        // bank plus 5 in a neighbour gives 18.
        long n = 0;
        for (Bron b : bronnen) n += b.tel(soort);
        return n;
    }

    private static void neem(List<Bron> bronnen, ItemStack soort, int n) {
        // Takes from each source in list order and subtracts what it actually returned. For
        // example, asking 4 from a base slot that holds 1 and a bank that holds 10 takes 1 and
        // then 3. If all sources together hold less than n, it ends having taken only what there
        // was.
        for (Bron b : bronnen) {
            if (n <= 0) return;
            n -= b.neem(soort, n).getCount();
        }
    }

    private static List<ItemStack> soorten(List<Bron> bronnen) {
        // Keyed by Item and filled with putIfAbsent, so the first stack seen for an item wins. A
        // later stack of the same item with other components is dropped. Loaned and empty stacks
        // are left out, and each kept stack has a count of 1.
        Map<Item, ItemStack> m = new LinkedHashMap<>();
        for (Bron b : bronnen) {
            b.soorten(s -> {
                if (m.size() < SOORTEN_MAX && !s.isEmpty() && !Features.isLoaned(s)) m.putIfAbsent(s.getItem(), s.copyWithCount(1));
            });
        }
        return new ArrayList<>(m.values());
    }

    private interface Bron {
        long tel(ItemStack soort);
        ItemStack neem(ItemStack soort, int n);
        void soorten(Consumer<ItemStack> uit);
    }

    // --- plannen: basis + evt. verf + aantal → resultaat ---

    private record Plan(ItemStack basis, int basisAantal, ItemStack verf, ItemStack resultaat) {}

    /** Wat er nu het voordeligst gemaakt kan worden, mits alles bij elkaar daarvoor genoeg is. */
    @Nullable
    private Plan plan(List<Bron> bronnen) {
        // No plan is possible on the client side or when the example slot is empty.
        if (!(level instanceof ServerLevel server) || vakken().getAmountAsInt(VOORBEELD) == 0) return null;
        ItemStack doel = vakken().getResource(VOORBEELD).toStack();

        List<ItemStack> soorten = soorten(bronnen);
        Plan beste = null;
        // eerst langs een bouwweg
        for (Bouwwegen.Weg weg : Bouwwegen.naar(server, doel.getItem())) {
            for (ItemStack s : soorten) {
                // The target item is never used as its own base, and every ingredient of the route
                // must accept the candidate.
                if (s.is(doel.getItem()) || !weg.neemt(s)) continue;
                if (tel(bronnen, s) < weg.nodig()) continue;
                // Compares output per input by cross-multiplying, which avoids division. Take a
                // current best of 1 in and 1 out against a route of 1 in and 2 out: 2 × 1 > 1 × 1,
                // so the new route wins. On an equal ratio the earlier plan is kept.
                if (beste == null || (weg.uit() * beste.basisAantal()) > (beste.resultaat().getCount() * weg.nodig())) {
                    beste = new Plan(s, weg.nodig(), ItemStack.EMPTY, doel.copyWithCount(weg.uit()));
                }
            }
        }
        // A recipe route always takes priority, and dyeing is only tried when no route has enough
        // base material.
        if (beste != null) return beste;

        // anders door te verven
        for (ItemStack verf : soorten) {
            if (!FabriekFeature.isVerf(verf)) continue;
            for (ItemStack s : soorten) {
                if (FabriekFeature.isVerf(s) || s.is(doel.getItem())) continue;
                Verven.Uitkomst u = Verven.van(server, s, verf);
                if (u == null || !u.resultaat().is(doel.getItem())) continue;
                if (tel(bronnen, s) < u.blokken()) continue;
                return new Plan(s, u.blokken(), verf, u.resultaat());
            }
        }
        return null;
    }

    private boolean bewaar(ItemStack wat, boolean simuleer) {
        // The bank is used only when it has room for the whole stack. Otherwise the chest is used,
        // but only if a simulated insert leaves nothing behind. Otherwise the output slots are
        // used. With simuleer set, nothing moves and only the answer is returned.
        BankStorage maag = bankMaag();
        if (maag != null && maag.room(wat) >= wat.getCount()) {
            if (!simuleer) maag.insert(wat.copy());
            return true;
        }
        ResourceHandler<ItemResource> k = kistHandler();
        if (k != null && Kisten.stop(k, wat, true).isEmpty()) {
            if (!simuleer) Kisten.stop(k, wat);
            return true;
        }
        return simuleer ? pastAlles(List.of(wat), UIT_VAN, UIT_TOT) : stopAlles(List.of(wat), UIT_VAN, UIT_TOT);
    }

    private void kijk() {
        // Recomputes at most once every 10 game ticks unless the cache was reset.
        if (level == null || level.getGameTime() < kijkTot) return;
        kijkTot = level.getGameTime() + 10;
        Plan p = plan(bronnen());
        kan = p != null && bewaar(p.resultaat(), true);
        vol = p != null && !kan;
    }

    @Override
    protected void vakkenVeranderd() {
        super.vakkenVeranderd();
        // Any slot change may make a new plan possible, so the next check recomputes right away.
        kijkTot = Long.MIN_VALUE;
    }

    @Override
    protected boolean kanWerken() {
        kijk();
        // Progress drops back to zero whenever the machine cannot work, so a partial cycle is not
        // kept.
        if (!kan) voortgang = 0;
        return kan;
    }

    @Override
    protected boolean isVol() {
        kijk();
        return vol;
    }

    @Override
    protected void werk() {
        // Progress counts up to duur(), which is 10. Only then is anything made, and progress
        // starts over.
        if (++voortgang < duur() || !(level instanceof ServerLevel server)) return;
        voortgang = 0;
        int gemaakt = 0;
        // Makes up to four results per cycle. Sources and plan are rebuilt on each pass because
        // the previous pass changed the amounts, and the loop stops early when no plan remains or
        // the result no longer fits.
        for (int i = 0; i < 4; i++) { // hoogstens vier keer per werkgang
            List<Bron> bronnen = bronnen();
            Plan p = plan(bronnen);
            if (p == null || !bewaar(p.resultaat(), true)) break;
            neem(bronnen, p.basis(), p.basisAantal());
            // Dyeing uses exactly one dye item per result, on top of the base blocks.
            if (!p.verf().isEmpty()) neem(bronnen, p.verf(), 1);
            bewaar(p.resultaat(), false);
            gemaakt++;
        }
        // The stock has changed, so the cached flags are forced to recompute.
        kijkTot = Long.MIN_VALUE;
        // The bank wake-up, particles, sound and reward happen only when at least one item was
        // made this cycle.
        if (gemaakt == 0) return;
        MetBank.wakker(server, bank);
        server.sendParticles(ParticleTypes.WHITE_ASH, worldPosition.getX() + 0.5, worldPosition.getY() + 1,
                worldPosition.getZ() + 0.5, 6, 0.25, 0.1, 0.25, 0.02);
        server.playSound(null, worldPosition, SoundEvents.UI_STONECUTTER_TAKE_RESULT, SoundSource.BLOCKS, 0.35f, 1.2f);
        FabriekFeature.beloon(this, "fabriek_bouwblokken");
    }

    @Override
    public void vadsRegels(java.util.function.Consumer<net.minecraft.network.chat.Component> regels) {
        // A bank id that no longer resolves to storage shows the "gone" line instead of the linked
        // line.
        if (bank != null) regels.accept(net.minecraft.network.chat.Component.translatable(
                bankMaag() != null ? "gui.guhs.fabriek.bouwblokken.bank" : "gui.guhs.fabriek.bouwblokken.bank_weg")
                .withStyle(net.minecraft.ChatFormatting.AQUA));
        if (kist != null) regels.accept(net.minecraft.network.chat.Component.translatable(
                "gui.guhs.fabriek.bouwblokken.kist", kist.getX(), kist.getY(), kist.getZ())
                .withStyle(net.minecraft.ChatFormatting.AQUA));
        // Only one status line is shown, chosen in this order: no example, then full output, then
        // no source.
        if (vakken().getAmountAsInt(VOORBEELD) == 0) regels.accept(net.minecraft.network.chat.Component
                .translatable("gui.guhs.fabriek.bouwblokken.geen_voorbeeld").withStyle(net.minecraft.ChatFormatting.GRAY));
        else if (isVol()) regels.accept(net.minecraft.network.chat.Component.translatable(
                "gui.guhs.techmachine.vol").withStyle(net.minecraft.ChatFormatting.GOLD));
        else if (!kan) regels.accept(net.minecraft.network.chat.Component.translatable(
                "gui.guhs.fabriek.bouwblokken.geen_bron").withStyle(net.minecraft.ChatFormatting.GRAY));
    }

    @Override
    protected void opslaan(ValueOutput uit) {
        // Only the bank and chest links are written here, and a null link is stored as absent.
        uit.storeNullable("Bank", UUIDUtil.CODEC, bank);
        uit.storeNullable("Kist", BlockPos.CODEC, kist);
    }

    @Override
    protected void laden(ValueInput in) {
        // A missing key reads back as null, which leaves the link unset.
        bank = in.read("Bank", UUIDUtil.CODEC).orElse(null);
        kist = in.read("Kist", BlockPos.CODEC).orElse(null);
    }
}
