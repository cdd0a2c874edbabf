/*
 * Runs two services in the end dimension: a trading stall opened by right-clicking a trading Mika,
 * and a ferry NPC that teleports a player to known structures or the main island. opKlik builds a
 * fresh Kraam for each click, whose offers come from aanbod seeded by day and by a stall number
 * derived from Mika's block position, and daily use counts live in the player's saved quest data
 * under HANDEL. The ferry role, bound by register, pages through bestemmingen using the shared
 * PAGINA map keyed by player UUID and calls vaar with the chosen destination. Dialog option 1
 * means next page, and 100 plus a list index means that destination.
 */
package nl.qualero.guhs.feature.einde2.zij;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.mikas.EnderMikaEntity;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.world.GuhTime;

/**
 * De Leegtehaven. Wie terugwil, vaart met het veer — de bestemmingen zijn de
 * gebouwen die je al kent, plus het Hoofdeiland.
 *
 * Rechtsklik op een handelende Mika voor een eigen kraam (deterministisch per
 * plek, dagelijks ander aanbod).
 */
public final class Leegtehaven {
    /**
     * Prefix for every translation key used here.
     */
    static final String Q = "quest.guhs.einde2_zij.haven.";

    /**
     * PER_KRAAM is how many offers one stall shows, MAX_PER_DAG becomes each offer's maxUses, and
     * PER_PAGINA is how many destinations fit on one dialog page.
     */
    public static final int PER_KRAAM = 3;
    public static final int MAX_PER_DAG = 4;
    public static final int PER_PAGINA = 2;
    /**
     * Key of the compound in the player's saved data that holds the stored day plus one use count
     * per stall and offer.
     */
    static final String HANDEL = "guhs_einde2_zij_handel";
    /**
     * Advancement granted on every successful crossing.
     */
    static final String VEER_SLEUTEL = "einde2_zij_veer";
    /**
     * Pseudo-destination with no structure behind it; bestemmingen always appends it and vaar
     * computes its target from terrain height.
     */
    public static final String HOOFDEILAND = "hoofdeiland";

    /** geef [+ extra] → krijg. */
    record Ruil(String geef, int n, @Nullable String geef2, int n2, String krijg, int k) {}

    // Kaas-knabbels zijn de haven-munt.
    static final List<Ruil> POOL = List.of(
            new Ruil("guhs:kaas_knabbels", 12, null, 0, "guhs:flitskruimel", 2),
            new Ruil("guhs:kaas_knabbels", 8, null, 0, "guhs:doosschil", 1),
            new Ruil("guhs:flitskruimel", 2, null, 0, "minecraft:ender_pearl", 1),
            new Ruil("guhs:kaas_knabbels", 16, null, 0, "guhs:knabbelkoorvrucht", 4),
            new Ruil("guhs:kristalkaas_brokje", 6, null, 0, "guhs:kristalkaas", 1),
            new Ruil("guhs:kaas_knabbels", 10, null, 0, "guhs:lichtstaafje", 3),
            new Ruil("guhs:mika_traan", 1, null, 0, "guhs:kaas_knabbels", 6),
            new Ruil("guhs:kaas_knabbels", 20, null, 0, "guhs:kruimelkwal_pot", 1),
            new Ruil("guhs:kaas_knabbels", 8, null, 0, "guhs:kruimelwolk", 4),
            new Ruil("guhs:doosschil", 2, "guhs:kaas_knabbels", 8, "guhs:schuildoos", 1),
            new Ruil("guhs:kaas_knabbels", 24, null, 0, "guhs:guh_kristal", 1),
            new Ruil("guhs:gepofte_knabbelkoorvrucht", 5, null, 0, "guhs:flitskruimel", 2),
            new Ruil("guhs:schimmelpaddenstoel", 4, null, 0, "guhs:kaas_knabbels", 6),
            new Ruil("guhs:kaas_knabbels", 6, null, 0, "minecraft:chorus_fruit", 4));
    /**
     * Current dialog page per player, read by both scherm and antwoord so paging survives between
     * clicks.
     */
    private static final Map<UUID, Integer> PAGINA = new ConcurrentHashMap<>();

    private Leegtehaven() {}

    static void register() {
        // Binds the ferry behaviour to every NPC of kind VEERGUH, using the given dialogue path.
        NpcRollen.zet(GuhNpcEntity.Kind.VEERGUH, "leegtehaven/veerman", new VeerRol());
    }

    /**
     * Rechtsklikken op een handelende Mika opent een kraam. Het aanbod is
     * deterministisch per kraam en verandert elke dag; elke ruil kan per dag
     * een beperkt aantal keer.
     */
    static void opKlik(PlayerInteractEvent.EntityInteract event) {
        // Anything but a trading Mika clicked by a server player is left alone for other handlers.
        if (!(event.getTarget() instanceof EnderMikaEntity mika) || !mika.isHandelaar()
                || !(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // The event fires once per hand, so both hands are cancelled to stop any default
        // interaction, but only the main hand opens the screen, avoiding a second stall.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        Kraam kraam = new Kraam(p, mika);
        kraam.openTradingScreen(p, Component.translatable(Q + "kraam"), 1);
        Zij.geluid(p, SoundEvents.ENDERMAN_AMBIENT, 0.3f, 1.6f);
    }

    /** Kraamnummer uit de blokpositie van Mika. */
    static int nummer(EnderMikaEntity mika) {
        // floorMod keeps the number in 0..65535 even for negative coordinates; for example x=-10,
        // y=64, z=5 gives -310+85+448 = 223.
        return Math.floorMod(mika.getBlockX() * 31 + mika.getBlockZ() * 17 + mika.getBlockY() * 7, 65536);
    }

    /** Het aanbod voor vandaag — deterministisch op (dag, kraam). */
    static List<Ruil> aanbod(long dag, int nummer) {
        // The same (day, stall) seed yields the same offers for every player, and a new day
        // reshuffles them.
        RandomSource r = RandomSource.create(dag * 341_873_128_712L + nummer * 132_897_987_541L);
        List<Ruil> pool = new ArrayList<>(POOL);
        List<Ruil> uit = new ArrayList<>();
        // Draws without replacement, so the up to PER_KRAAM offers are distinct; the loop ends
        // early if the pool runs out.
        for (int i = 0; i < PER_KRAAM && !pool.isEmpty(); i++) {
            uit.add(pool.remove(r.nextInt(pool.size())));
        }
        return uit;
    }

    /**
     * Returns null for an unparsable id or one not in the item registry, which lets maak skip such
     * trades.
     */
    static @Nullable Item item(String id) {
        Identifier rid = Identifier.tryParse(id);
        return rid != null && BuiltInRegistries.ITEM.containsKey(rid)
                ? BuiltInRegistries.ITEM.getValue(rid) : null;
    }

    /**
     * Merchant built per click; customer, stall number and day are fixed at creation, so a screen
     * left open past midnight keeps that day's offers and counts.
     */
    static final class Kraam implements Merchant {
        private final ServerPlayer klant;
        private final EnderMikaEntity mika;
        private final int nummer;
        private final long dag;
        private MerchantOffers aanbod;
        private @Nullable Player handelaar;

        Kraam(ServerPlayer klant, EnderMikaEntity mika) {
            this.klant = klant;
            this.mika = mika;
            this.nummer = Leegtehaven.nummer(mika);
            this.dag = GuhTime.day(klant.level());
            this.aanbod = maak();
        }

        private MerchantOffers maak() {
            MerchantOffers o = new MerchantOffers();
            CompoundTag gedaan = vandaag();
            List<Ruil> ruilen = aanbod(dag, nummer);
            for (int i = 0; i < ruilen.size(); i++) {
                Ruil r = ruilen.get(i);
                Item geef = item(r.geef());
                Item krijg = item(r.krijg());
                Item geef2 = r.geef2() == null ? null : item(r.geef2());
                // A trade is dropped if any item it names is unknown, including a present but
                // unresolvable second cost.
                if (geef == null || krijg == null || (r.geef2() != null && geef2 == null)) {
                    continue;
                }
                // Uses stored for this stall and position, e.g. key "223_1" for stall 223's second
                // trade; absent means 0.
                int uses = gedaan.getIntOr(nummer + "_" + i, 0);
                // Experience and price multiplier are zero, so prices never change with demand.
                o.add(new MerchantOffer(
                        new ItemCost(geef, r.n()),
                        geef2 == null ? Optional.empty() : Optional.of(new ItemCost(geef2, r.n2())),
                        new ItemStack(krijg, r.k()), uses, MAX_PER_DAG, 0, 0.0f));
            }
            return o;
        }

        private CompoundTag vandaag() {
            CompoundTag t = GuhQuests.saved(klant).getCompoundOrEmpty(HANDEL);
            // A stored day that differs from today replaces the whole compound, discarding earlier
            // counts; a missing Dag reads as -1 and also forces a fresh compound.
            if (t.getLongOr("Dag", -1L) != dag) {
                t = new CompoundTag();
                t.putLong("Dag", dag);
                GuhQuests.saved(klant).put(HANDEL, t);
            }
            return t;
        }

        @Override
        public void setTradingPlayer(@Nullable Player p) {
            this.handelaar = p;
        }

        @Override
        public @Nullable Player getTradingPlayer() {
            return handelaar;
        }

        @Override
        public MerchantOffers getOffers() {
            return aanbod;
        }

        @Override
        public void overrideOffers(MerchantOffers offers) {
            this.aanbod = offers;
        }

        @Override
        public void notifyTrade(MerchantOffer offer) {
            // Gebruik van vandaag bewaren in de spelerdata.
            offer.increaseUses();
            // The offer's position in the current list forms the storage key; if it is not found,
            // the count is not saved but the advancement and sound still follow.
            int i = aanbod.indexOf(offer);
            if (i >= 0) {
                CompoundTag t = vandaag();
                t.putInt(nummer + "_" + i, offer.getUses());
                // Writes the compound back so today's counts persist in the player's data.
                GuhQuests.saved(klant).put(HANDEL, t);
            }
            GuhAdvancements.grant(klant, "einde2_zij_handel");
            // Played at Mika's position with no excluded player, so the customer hears it too.
            klant.level().playSound(null, mika.blockPosition(), SoundEvents.ENDERMAN_AMBIENT,
                    SoundSource.NEUTRAL, 0.4f, 1.7f);
        }

        @Override
        public void notifyTradeUpdated(ItemStack stack) {
        }

        @Override
        public int getVillagerXp() {
            return 0;
        }

        @Override
        public void overrideXp(int xp) {
        }

        @Override
        public boolean showProgressBar() {
            return false;
        }

        @Override
        public SoundEvent getNotifyTradeSound() {
            return SoundEvents.ENDERMAN_AMBIENT;
        }

        @Override
        public boolean isClientSide() {
            return false;
        }

        @Override
        public boolean stillValid(Player p) {
            // 64 is 8 squared, so the screen closes when Mika dies or the player is more than 8
            // blocks away.
            return mika.isAlive() && p.distanceToSqr(mika) < 64.0;
        }
    }

    /**
     * De bestemmingen die de reiziger kent: elk bekend leegte-gebouw met een
     * aankomstplek (behalve de haven zelf), plus altijd het Hoofdeiland.
     */
    static List<String> bestemmingen(ServerPlayer p) {
        List<String> uit = new ArrayList<>();
        // Keeps known buildings that are void structures, are not the harbour itself and have an
        // arrival place; the main island is added last regardless.
        for (String s : E2Verhaal.bekendeGebouwen(p, false)) {
            if (!s.equals("leegtehaven") && Einde2Ids.LEEGTE_STRUCTUREN.contains(s)
                    && Plekken.plek(s, "aankomst") != null) {
                uit.add(s);
            }
        }
        uit.add(HOOFDEILAND);
        return uit;
    }

    static final class VeerRol implements NpcRole {
        @Override
        public void talk(GuhNpcEntity npc, ServerPlayer p) {
            npc.speel("kaartje");
            // Each new conversation starts back on the first page.
            PAGINA.put(p.getUUID(), 0);
            scherm(p, npc);
        }

        @Override
        public void antwoord(GuhNpcEntity npc, ServerPlayer p, int optie) {
            List<String> b = bestemmingen(p);
            int pagina = PAGINA.getOrDefault(p.getUUID(), 0);
            if (optie == 1) {
                // Paging wraps round: with 5 destinations and PER_PAGINA 2, page 1 goes to 2
                // because 4 < 5, and page 2 goes to 0 because 6 >= 5.
                PAGINA.put(p.getUUID(), (pagina + 1) * PER_PAGINA >= b.size() ? 0 : pagina + 1);
                scherm(p, npc);
            } else if (optie >= 100 && optie - 100 < b.size()) {
                // The dialog is closed before the teleport.
                Praat.sluit(p);
                vaar(p, b.get(optie - 100));
            }
        }
    }

    private static void scherm(ServerPlayer p, GuhNpcEntity npc) {
        List<String> b = bestemmingen(p);
        int pagina = PAGINA.getOrDefault(p.getUUID(), 0);
        List<Praat.Optie> opties = new ArrayList<>();
        // Option ids use the absolute list index, so page 1 shows ids 102 and 103.
        for (int i = pagina * PER_PAGINA; i < Math.min(b.size(), (pagina + 1) * PER_PAGINA); i++) {
            opties.add(new Praat.Optie(100 + i, b.get(i).equals(HOOFDEILAND)
                    ? Q + "veer.hoofdeiland" : "structure.guhs." + b.get(i)));
        }
        // The next-page option only appears when the destinations do not fit on one page.
        if (b.size() > PER_PAGINA) {
            opties.add(new Praat.Optie(1, Q + "veer.meer"));
        }
        // The first page greets; later pages use a follow-up line.
        Praat.open(p, npc, null,
                Q + (pagina == 0 ? "veer.welkom" : "veer.verder"), new Object[]{}, opties.toArray(new Praat.Optie[0]));
    }

    /** Vaar naar een bestemming.
     *
     * @return of de overtocht lukte */
    static boolean vaar(ServerPlayer p, String waar) {
        // Every destination lies in this dimension; if it is not loaded the crossing fails
        // silently with false.
        ServerLevel guheinde = p.level().getServer().getLevel(GuheindeFeature.GUHEINDE);
        if (guheinde == null) {
            return false;
        }
        Vec3 doel;
        if (waar.equals(HOOFDEILAND)) {
            // Lands on the surface at block x 72, z 0, centred on the block and at least 64 above
            // the level's lowest y.
            int y = guheinde.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 72, 0);
            doel = new Vec3(72.5, Math.max(y, guheinde.getMinY() + 64), 0.5);
        } else {
            // An unknown place, or one whose arrival spot is null, shows the same missing-place
            // message and returns false.
            if (!Plekken.bekend(guheinde, waar)) {
                Zij.melding(p, Q + "veer.mist");
                return false;
            }
            doel = Plekken.aankomst(guheinde, waar);
        }
        if (doel == null) {
            Zij.melding(p, Q + "veer.mist");
            return false;
        }
        // Even niks zien tijdens de oversteek.
        p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0, false, false, false));
        // An empty relative set makes the coordinates absolute, while the player's current yaw and
        // pitch are kept.
        p.teleportTo(guheinde, doel.x, doel.y, doel.z, Set.of(), p.getYRot(), p.getXRot(), true);
        // Clears fall distance so a fall before the crossing does no damage on arrival.
        p.resetFallDistance();
        GuhAdvancements.grant(p, VEER_SLEUTEL);
        Zij.geluid(p, SoundEvents.BELL_BLOCK, 0.7f, 1.4f);
        Zij.geluid(p, SoundEvents.BOAT_PADDLE_WATER, 1f, 0.8f);
        p.sendSystemMessage(Component.translatable(Q + "veer.aan", waar.equals(HOOFDEILAND)
                ? Component.translatable(Q + "veer.hoofdeiland")
                : Component.translatable("structure.guhs." + waar)).withStyle(ChatFormatting.AQUA));
        return true;
    }
}
