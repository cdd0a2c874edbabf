package nl.qualero.guhs.feature.einde2.reizen;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.einde2.biomes.E2BiomesFeature;
import nl.qualero.guhs.feature.einde2.zwevers.E2ZweversFeature;
import nl.qualero.guhs.feature.einde2.zwevers.LeegtewalvisguhEntity;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.network.ModNetworking;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.storage.Nbt;
import nl.qualero.guhs.world.GuhTime;

/**
 * Het walvis-bezit van een speler: of hij een walvis heeft, welke generatie geldt, welke delen
 * ingericht zijn en wat er in de kisten op de rug ligt.
 */
public final class Walvis {

    public static final String KEY = "guhs_einde2_reizen_walvis";
    /** De delen die je in kunt richten; de index is het bit in het masker. */
    public static final List<String> DELEN = List.of("huisje", "kisten", "bed", "tuin", "lantaarns", "vlag");
    public static final int VLAGGEN = 6;

    public static final int KIST_VAKKEN = 27;

    /** Mikdozen op de rug, in modelcoördinaten. */
    static final AABB KIST_1 = new AABB(2.4, 12.0, -8.1, 3.6, 13.0, -6.9);
    static final AABB KIST_2 = new AABB(3.7, 12.0, -8.1, 4.9, 13.0, -6.9);
    static final AABB BED = new AABB(-4.6, 12.0, -4.1, -3.4, 12.8, -1.9);
    static final AABB TUIN = new AABB(-6.1, 12.0, 6.3, -2.9, 13.2, 8.7);
    static final AABB HUISJE = new AABB(-2.6, 12.0, 1.9, 2.6, 18.2, 7.1);
    static final double REIK = 6.0;
    static final double OPNIEUW = 320.0;

    /** Ticks tussen twee dutjes. */
    static final int DUTJE = 20 * 60 * 2;

    /**
     * Kept only in memory. Both maps are emptied by vergeet and leeg.
     */
    private static final Map<UUID, LeegtewalvisguhEntity> GELADEN = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> GESLAPEN = new ConcurrentHashMap<>();

    private Walvis() {}

    /** Koppelt de haken van de entity aan Walvis. */
    static void register() {
        LeegtewalvisguhEntity.MELD = Walvis::meld;
        LeegtewalvisguhEntity.STUURT = Walvis::stuurt;
        LeegtewalvisguhEntity.RUG_KLIK = Walvis::rugKlik;
    }

    /**
     * Creates the entry if it is missing and returns the stored tag, so writes to it persist. The
     * read methods below create nothing.
     */
    private static CompoundTag staat(ServerPlayer p) {
        CompoundTag saved = GuhQuests.saved(p);
        if (!saved.contains(KEY)) saved.put(KEY, new CompoundTag());
        return saved.getCompoundOrEmpty(KEY);
    }

    /** Of de speler een walvis heeft. */
    public static boolean heeft(ServerPlayer p) {
        return GuhQuests.saved(p).getCompoundOrEmpty(KEY).getBooleanOr("Heeft", false);
    }

    /** Het generatiegetal: alleen een walvis met dit getal is de geldige. */
    static int gen(ServerPlayer p) {
        return GuhQuests.saved(p).getCompoundOrEmpty(KEY).getIntOr("Gen", 0);
    }

    /** Het bitmasker van welke delen je in hebt gericht. */
    public static int delen(ServerPlayer p) {
        return GuhQuests.saved(p).getCompoundOrEmpty(KEY).getIntOr("Delen", 0);
    }

    public static int vlag(ServerPlayer p) {
        // floorMod keeps the result in 0..5, even for negative values: -1 gives 5.
        return Math.floorMod(GuhQuests.saved(p).getCompoundOrEmpty(KEY).getIntOr("Vlag", 0), VLAGGEN);
    }

    // ---- levenscyclus ----

    /** Neemt een geladen walvis op als hij bij de huidige staat van zijn eigenaar hoort;
     *  anders wordt hij opgeruimd. */
    static void meld(LeegtewalvisguhEntity w) {
        ServerPlayer baas = w.baas();
        // A whale whose owner is not reachable through baas() is left alone.
        if (baas == null) return;
        // Een walvis van een oudere generatie geldt niet meer.
        if (!heeft(baas) || w.gen() != gen(baas)) {
            w.discard();
            return;
        }
        // Er is per speler maar één geladen walvis.
        LeegtewalvisguhEntity oud = GELADEN.put(baas.getUUID(), w);
        // put can return w itself when the same entity is reported twice. The identity check keeps
        // it from discarding itself.
        if (oud != null && oud != w && !oud.isRemoved()) oud.discard();
        w.zetInrichting(delen(baas), vlag(baas));
    }

    /** De geladen walvis van deze speler, of null als die weg is of niet meer geldt. */
    @Nullable
    public static LeegtewalvisguhEntity geladen(ServerPlayer p) {
        LeegtewalvisguhEntity w = GELADEN.get(p.getUUID());
        if (w == null || w.isRemoved() || !w.isAlive()) return null;
        // The owner and generation are checked again, because the map entry can outlive a newer
        // generation.
        if (!p.getUUID().equals(w.eigenaar()) || w.gen() != gen(p)) return null;
        return w;
    }

    /** Maakt deze walvis de eigen walvis van de speler; faalt als hij al van een ander is. */
    static boolean maakEigen(ServerPlayer p, LeegtewalvisguhEntity w) {
        // Unowned whales and the player's own whale are accepted.
        if (w.eigenaar() != null && !w.eigenaar().equals(p.getUUID())) return false;
        LeegtewalvisguhEntity oud = geladen(p);
        if (oud != null && oud != w) oud.discard(); // de énige walvis die telt
        CompoundTag staat = staat(p);
        staat.putBoolean("Heeft", true);
        // Nieuwe generatie: eerdere walvissen van deze speler gelden niet meer.
        staat.putInt("Gen", gen(p) + 1);
        // Een nieuwe walvis begint met alleen de vlag.
        if (!staat.contains("Delen")) staat.putInt("Delen", 1 << DELEN.indexOf("vlag"));
        w.zetEigenaar(p.getUUID(), gen(p));
        w.zetInrichting(delen(p), vlag(p));
        w.roep(null);
        GELADEN.put(p.getUUID(), w);
        return true;
    }

    /** Roept de walvis naar een vrije plek bij de speler; maakt een nieuwe als hij weg of te ver
     *  is. Geeft false buiten het Guheinde of zonder walvis. */
    static boolean roep(ServerPlayer p) {
        if (!heeft(p)) return false;
        if (!(p.level() instanceof ServerLevel level) || !GuheindeFeature.isGuheinde(level)) return false;
        Vec3 doel = roepPlek(level, p);
        LeegtewalvisguhEntity w = geladen(p);
        // Compared squared, so 320 blocks. A whale in another level or farther away is replaced by
        // a fresh one.
        if (w != null && (w.level() != level || w.distanceToSqr(p) > 320.0 * 320.0)) {
            w.discard();
            w = null;
        }
        if (w == null) {
            // Begint 64 blokken achter het doel, zodat hij komt aanzwemmen.
            Vec3 achter = doel.add(LeegtewalvisguhEntity.vooruit(p.getYRot()).scale(-64.0));
            // If the spot behind is not entity-ticking, the whale spawns on the target itself.
            if (!level.isPositionEntityTicking(BlockPos.containing(achter))) achter = doel;
            w = E2ZweversFeature.LEEGTEWALVISGUH.get().create(level, EntitySpawnReason.TRIGGERED);
            if (w == null) return false;
            float koers = p.getYRot();
            w.snapTo(achter.x, Mth.clamp(doel.y, 86.0, 104.0), achter.z, koers, 0.0F);
            w.setYBodyRot(koers);
            w.setYHeadRot(koers);
            // Nieuwe generatie: eerdere walvissen van deze speler gelden niet meer.
            CompoundTag staat = staat(p);
            // The generation goes up before the new whale is added. An older whale that loads
            // later therefore fails the check in meld and is removed.
            staat.putInt("Gen", gen(p) + 1);
            w.zetEigenaar(p.getUUID(), gen(p));
            w.zetInrichting(delen(p), vlag(p));
            level.addFreshEntity(w);
            GELADEN.put(p.getUUID(), w);
        }
        w.roep(doel);
        return true;
    }

    // ---- waar hij heen gaat ----

    /** Een plek om naartoe te roepen: op 26 tot 72 blokken, eerst vóór, dan opzij en dan achter
     *  de speler; is niets vrij, dan 40 blokken vóór hem. */
    static Vec3 roepPlek(ServerLevel level, ServerPlayer p) {
        // For example, a player at y 110 gives 97.5, and one at 120 is clamped to 104. The same
        // 86..104 band is used when spawning.
        double y = Mth.clamp(p.getY() - 12.0 - 0.5, 86.0, 104.0);
        Vec3 voor = LeegtewalvisguhEntity.vooruit(p.getYRot());
        // voor turned 90 degrees in the horizontal plane. Each radius tries all four directions
        // before the next, larger one.
        Vec3 opzij = new Vec3(-voor.z, 0, voor.x);
        for (int r : new int[]{26, 40, 56, 72}) {
            for (Vec3 richting : new Vec3[]{voor, opzij, opzij.scale(-1), voor.scale(-1)}) {
                Vec3 plek = new Vec3(p.getX() + richting.x * r, y, p.getZ() + richting.z * r);
                if (vrij(level, plek)) return plek;
            }
        }
        // This fallback is not checked with vrij.
        return new Vec3(p.getX() + voor.x * 40, y, p.getZ() + voor.z * 40);
    }

    /** Vrij als de plek en vier punten op tien blokken eromheen geladen zijn en de bodem daar
     *  minstens acht blokken lager ligt. */
    static boolean vrij(ServerLevel level, Vec3 plek) {
        for (int[] k : new int[][]{{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int x = Mth.floor(plek.x + k[0] * 10.0), z = Mth.floor(plek.z + k[1] * 10.0);
            if (!level.hasChunkAt(new BlockPos(x, (int) plek.y, z))) return false;
            // With y = 97.5 the ground at all five columns must be at most 89.5.
            if (level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) > plek.y - 8) return false;
        }
        return true;
    }

    // ---- besturen ----

    /** Alleen de eigenaar stuurt: op de rug, niet sluipend en met de hoorn in een hand. */
    static boolean stuurt(LeegtewalvisguhEntity w, ServerPlayer p) {
        return p.getUUID().equals(w.eigenaar()) && !p.isShiftKeyDown() && w.staatOp(p)
                && (p.getMainHandItem().is(E2ReizenFeature.WALVISHOORN.get())
                    || p.getOffhandItem().is(E2ReizenFeature.WALVISHOORN.get()));
    }

    // ---- inrichten ----

    public static boolean heeftDeel(int delen, String deel) {
        int i = DELEN.indexOf(deel);
        // Unknown names give index -1 and count as absent.
        return i >= 0 && (delen & (1 << i)) != 0;
    }

    /** Zet een deel aan of uit; werkt de walvis bij als hij geladen is. */
    static void zetDeel(ServerPlayer p, String deel, boolean aan) {
        int i = DELEN.indexOf(deel);
        if (i < 0 || !heeft(p)) return;
        // Sets or clears one bit. For example, "bed" has index 2, giving bit 4.
        int delen = aan ? delen(p) | (1 << i) : delen(p) & ~(1 << i);
        staat(p).putInt("Delen", delen);
        if (aan) GuhAdvancements.grant(p, "einde2_reizen_ingericht");
        LeegtewalvisguhEntity w = geladen(p);
        if (w != null) w.zetInrichting(delen, vlag(p));
    }

    static void zetVlag(ServerPlayer p, int kleur) {
        if (!heeft(p)) return;
        staat(p).putInt("Vlag", Math.floorMod(kleur, VLAGGEN));
        LeegtewalvisguhEntity w = geladen(p);
        if (w != null) w.zetInrichting(delen(p), vlag(p));
    }

    /** Stuurt de huidige inrichting naar de client om het inrichtingscherm te openen. */
    static void openInrichting(ServerPlayer p) {
        CompoundTag data = new CompoundTag();
        data.putInt("Delen", delen(p));
        data.putInt("Vlag", vlag(p));
        ModNetworking.sendTo(p, new E2ReizenPayloads.Inrichting(data));
    }

    // ---- rug ----

    /** Klik op de rug: opent een kist, geeft een dutje of oogst de tuin. */
    static InteractionResult rugKlik(LeegtewalvisguhEntity w, Player speler) {
        // Client side, and whales without an owner, let the click through.
        if (!(speler instanceof ServerPlayer p) || w.eigenaar() == null) return InteractionResult.PASS;
        String deel = geraakt(w, p);
        if (deel == null) return InteractionResult.PASS;
        boolean baas = p.getUUID().equals(w.eigenaar());
        ServerPlayer eigenaar = w.baas();
        switch (deel) {
            case "kist_1", "kist_2" -> {
                // Only the owner can open the chests, and only while baas() resolves.
                if (baas && eigenaar != null) openKist(p, w, deel.equals("kist_1") ? "Kist1" : "Kist2");
                else zeg(p, "gui.guhs.einde2_reizen.walvis.kist_niet");
            }
            // Anyone may use the bed. The cooldown is per clicking player.
            case "bed" -> dutje(p);
            case "tuin" -> {
                if (baas) oogst(p);
                else zeg(p, "gui.guhs.einde2_reizen.walvis.tuin_niet");
            }
            default -> zeg(p, "gui.guhs.einde2_reizen.walvis.huisje");
        }
        // Any part that is hit consumes the click, even when the action is refused.
        return InteractionResult.SUCCESS;
    }

    /** Welk ingericht deel van de rug de speler binnen reikwijdte aankijkt, of null; van alles
     *  wat geraakt is wint het dichtstbijzijnde. */
    @Nullable
    static String geraakt(LeegtewalvisguhEntity w, Player p) {
        // This uses the entity's own mask, not the owner's saved state, so hit testing works while
        // the owner is offline.
        int delen = w.inrichting();
        Vec3 oog = naarModel(w, p.getEyePosition());
        Vec3 eind = naarModel(w, p.getEyePosition().add(p.getViewVector(1.0F).scale(REIK)));
        String beste = null;
        double besteAfstand = Double.MAX_VALUE;
        for (Object[] d : new Object[][]{
                {"kist_1", KIST_1, "kisten"},
                {"kist_2", KIST_2, "kisten"},
                {"bed", BED, "bed"},
                {"tuin", TUIN, "tuin"},
                {"huisje", HUISJE, "huisje"}}) {
            if (!heeftDeel(delen, (String) d[2])) continue;
            // Boxes are grown by 0.3 and clipped along the view ray, from the eye to REIK (6)
            // blocks ahead.
            Optional<Vec3> raak = ((AABB) d[1]).inflate(0.3).clip(oog, eind);
            // The nearest hit wins, so a part in front hides a box behind it.
            if (raak.isPresent() && raak.get().distanceTo(oog) < besteAfstand) {
                besteAfstand = raak.get().distanceTo(oog);
                beste = (String) d[0];
            }
        }
        return beste;
    }

    /** Een wereldpunt in modelcoördinaten van de walvis (z gespiegeld). */
    static Vec3 naarModel(LeegtewalvisguhEntity w, Vec3 wereld) {
        // Translate, rotate by yaw, then flip z. naarWereld must stay the exact inverse of this.
        Vec3 l = wereld.subtract(w.position()).yRot(w.getYRot() * Mth.DEG_TO_RAD);
        return new Vec3(l.x, l.y, -l.z);
    }

    static Vec3 naarWereld(LeegtewalvisguhEntity w, Vec3 model) {
        // Inverse of naarModel: flip z, rotate by minus the yaw, add the position.
        return w.position().add(new Vec3(model.x, model.y, -model.z).yRot(-w.getYRot() * Mth.DEG_TO_RAD));
    }

    private static void openKist(ServerPlayer p, LeegtewalvisguhEntity w, String welke) {
        // Every change is written straight back to the saved state through schrijf. The chest
        // therefore needs no close hook to persist.
        SimpleContainer kist = new SimpleContainer(KIST_VAKKEN) {
            @Override
            public void setChanged() {
                super.setChanged();
                schrijf(p, welke, this);
            }

            @Override
            public boolean stillValid(Player player) {
                // Closes once the whale is removed or the player is 30 blocks or more from the
                // back.
                return !w.isRemoved() && player.distanceToSqr(w.getX(), w.rugY(), w.getZ()) < 30 * 30;
            }
        };
        lees(p, welke, kist);
        p.openMenu(new SimpleMenuProvider(
                (id, inventory, speler) -> ChestMenu.threeRows(id, inventory, kist),
                Component.translatable("gui.guhs.einde2_reizen.walvis.kist", welke.endsWith("1") ? 1 : 2)));
        p.level().playSound(null, p.blockPosition(), SoundEvents.CHEST_OPEN,
                SoundSource.PLAYERS, 0.6F, 1.0F);
    }

    static void lees(ServerPlayer p, String welke, SimpleContainer kist) {
        // Eerst lezen: leegmaken kan via setChanged de opgeslagen kist overschrijven.
        CompoundTag t = staat(p).getCompoundOrEmpty(welke);
        kist.clearContent();
        ContainerHelper.loadAllItems(Nbt.input(p.registryAccess(), t), kist.getItems());
    }

    static void schrijf(ServerPlayer p, String welke, SimpleContainer kist) {
        staat(p).put(welke, Nbt.write(p.registryAccess(),
                out -> ContainerHelper.saveAllItems(out, kist.getItems())));
    }

    /** Een kopie van de inhoud van een kist. */
    static List<ItemStack> kist(ServerPlayer p, String welke) {
        SimpleContainer kist = new SimpleContainer(KIST_VAKKEN);
        lees(p, welke, kist);
        // Copies, so callers cannot change the stored stacks.
        return kist.getItems().stream().map(ItemStack::copy).toList();
    }

    private static void dutje(ServerPlayer p) {
        long nu = p.level().getGameTime();
        Long laatst = GESLAPEN.get(p.getUUID());
        // DUTJE is 2400 ticks, two minutes of game time. GESLAPEN is not saved, so this resets
        // when the maps are cleared.
        if (laatst != null && nu - laatst < DUTJE) {
            zeg(p, "gui.guhs.einde2_reizen.walvis.wakker");
            return;
        }
        GESLAPEN.put(p.getUUID(), nu);
        // 240 ticks is 12 seconds of regeneration.
        p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 240, 0));
        p.addEffect(new MobEffectInstance(MobEffects.SATURATION, 40, 0));
        zeg(p, "gui.guhs.einde2_reizen.walvis.dutje");
    }

    private static void oogst(ServerPlayer p) {
        long dag = GuhTime.day(p.level());
        CompoundTag staat = staat(p);
        // MIN_VALUE as the default lets the first harvest through. After that, one per GuhTime day
        // value.
        if (staat.getLongOr("TuinDag", Long.MIN_VALUE) == dag) {
            zeg(p, "gui.guhs.einde2_reizen.walvis.tuin_morgen");
            return;
        }
        staat.putLong("TuinDag", dag);
        // Eens per dag twee vruchten.
        Minigames.give(p, new ItemStack(E2BiomesFeature.KNABBELKOORVRUCHT.get(), 2));
        zeg(p, "gui.guhs.einde2_reizen.walvis.tuin");
    }

    private static void zeg(ServerPlayer p, String key) {
        p.sendOverlayMessage(Component.translatable(key).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Drops only the in-memory entries; the saved state stays.
     */
    static void vergeet(ServerPlayer p) {
        GELADEN.remove(p.getUUID());
        GESLAPEN.remove(p.getUUID());
    }

    static void leeg() {
        GELADEN.clear();
        GESLAPEN.clear();
    }

    /** Heeft deze speler de hoorn in deze hand? */
    static boolean inHand(ServerPlayer p, InteractionHand hand) {
        return p.getItemInHand(hand).is(E2ReizenFeature.WALVISHOORN.get());
    }
}
