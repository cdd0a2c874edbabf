package nl.qualero.guhs.feature.einde2.appa;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.quest.GuhDex;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.taal.Tekst;

/**
 * Momo: zit op de schouder van haar baas, thuis, of loopt los rond. Op de schouder jat ze af en toe
 * kaasknabbels (die ze later teruggeeft) en raapt ze items in de buurt op.
 */
public final class Momo {
    private Momo() {}

    public static final String KEY = "guhs_einde2_appa_momo";
    public static final String SCHOUDER = "schouder";
    public static final String THUIS = "thuis";
    public static final String LOS = "los";

    /** Straal waarbinnen ze items raapt. */
    public static final double RAAP_STRAAL = 6.0;
    public static final int JAT_MIN = 18000;
    public static final int JAT_MAX = 30000;
    public static final int TERUG = 60;
    public static final int JAT_ZINNEN = 5;

    /** Dood-herkomst op gevallen items: van wie ze kwamen en wanneer. */
    public static final String DOOD_VAN = "guhs_einde2_appa_dood_van";
    public static final String DOOD_TIJD = "guhs_einde2_appa_dood_tijd";

    /** Aantal ticks per spelerTick-stap. */
    public static final int STAP = 10;

    /** Welke Momo-entiteiten er in de wereld geladen zijn, per eigenaar. */
    private static final Map<UUID, MomoGuhEntity> GELADEN = new ConcurrentHashMap<>();

    private static CompoundTag staat(ServerPlayer speler) {
        CompoundTag saved = GuhQuests.saved(speler);
        // Put the tag first so the returned compound is the stored one and later writes persist.
        // The read-only getters skip this so they don't create state.
        if (!saved.contains(KEY)) saved.put(KEY, new CompoundTag());
        return saved.getCompoundOrEmpty(KEY);
    }

    public static boolean heeft(ServerPlayer speler) {
        return GuhQuests.saved(speler).getCompoundOrEmpty(KEY).getBooleanOr("Heeft", false);
    }

    /** "schouder", "thuis", "los", of "" (nog geen Momo). */
    public static String plek(ServerPlayer speler) {
        // A Momo without a saved Plek counts as on the shoulder.
        return heeft(speler) ? GuhQuests.saved(speler).getCompoundOrEmpty(KEY).getStringOr("Plek", SCHOUDER) : "";
    }

    public static boolean opSchouder(ServerPlayer speler) {
        return SCHOUDER.equals(plek(speler));
    }

    static int gen(ServerPlayer speler) {
        return GuhQuests.saved(speler).getCompoundOrEmpty(KEY).getIntOr("Gen", 0);
    }

    /**
     * De geladen Momo van deze speler, of null: alleen als ze nog leeft, van dezelfde generatie is
     * en bij deze eigenaar hoort.
     */
    @Nullable
    public static MomoGuhEntity geladen(ServerPlayer speler) {
        MomoGuhEntity momo = GELADEN.get(speler.getUUID());
        return momo != null && !momo.isRemoved() && momo.isAlive()
                && momo.gen() == gen(speler) && momo.isEigenaar(speler) ? momo : null;
    }

    /** Maakt een nieuwe Momo in de wereld; een eventuele oude verdwijnt en de generatie gaat omhoog. */
    @Nullable
    private static MomoGuhEntity maak(ServerPlayer speler, Vec3 at, boolean thuis) {
        MomoGuhEntity oud = geladen(speler);
        if (oud != null) oud.discard();
        CompoundTag staat = staat(speler);
        // The generation goes up before the entity is created. Any older copy still in a chunk
        // then fails the gen check in meld and is discarded, even if creation below fails.
        staat.putInt("Gen", gen(speler) + 1);
        staat.putString("Plek", thuis ? THUIS : LOS);
        MomoGuhEntity momo = E2AppaFeature.MOMO_GUH.get().create(speler.level(), EntitySpawnReason.TRIGGERED);
        if (momo == null) {
            // Creation failed: she falls back to the shoulder, so the state never says "los" or
            // "thuis" without a possible entity.
            staat.putString("Plek", SCHOUDER);
            return null;
        }
        // This reads the generation that was just incremented, so the new entity matches the saved
        // state.
        momo.zetEigenaar(speler.getUUID(), gen(speler));
        momo.setThuis(thuis);
        Tekst.read(staat, "Naam").ifPresent(momo::setCustomName);
        // Her yaw is the opposite of the player's.
        momo.snapTo(at.x, at.y, at.z, speler.getYRot() + 180.0F, 0.0F);
        speler.level().addFreshEntity(momo);
        GELADEN.put(speler.getUUID(), momo);
        E2AppaPayloads.sync(speler);
        return momo;
    }

    public static Component naam(ServerPlayer speler) {
        return Tekst.read(staat(speler), "Naam")
                .orElseGet(() -> Component.translatable("entity.guhs.momo_guh"));
    }

    /** Een Momo meldt zich in de wereld: registreren als ze hoort te bestaan, anders weghalen. */
    static void meld(MomoGuhEntity momo) {
        UUID eigenaar = momo.eigenaar();
        if (eigenaar == null || momo.isRemoved()) return;
        ServerPlayer baas = momo.baas();
        // Baas offline: laten staan.
        if (baas == null) return;
        // Register her only if the owner has a Momo, she isn't on the shoulder and her generation
        // is current. Anything else is a stale copy.
        if (heeft(baas) && !opSchouder(baas) && momo.gen() == gen(baas)) {
            MomoGuhEntity oud = GELADEN.put(eigenaar, momo);
            // The registry holds one entity per owner, so a different live previous entry is
            // removed from the world.
            if (oud != null && oud != momo && !oud.isRemoved()) oud.discard();
            // Een nieuwe naam op de entiteit overnemen in de staat.
            CompoundTag staat = staat(baas);
            // hasCustomName guarantees getCustomName is non-null here.
            if (momo.hasCustomName() && !momo.getCustomName().equals(Tekst.read(staat, "Naam").orElse(null))) {
                Tekst.put(staat, "Naam", momo.getCustomName());
            }
        } else {
            momo.discard();
        }
    }

    /** Haal weg uit het register. */
    static void vergeet(MomoGuhEntity momo) {
        UUID eigenaar = momo.eigenaar();
        // The two-argument remove only drops the entry while it still maps to this entity, so
        // removing an older Momo never unregisters a newer one.
        if (eigenaar != null) GELADEN.remove(eigenaar, momo);
    }

    static void leeg() { GELADEN.clear(); }

    /** Plek naast de speler, rond zijn kijkrichting gedraaid. */
    private static Vec3 naast(ServerPlayer speler) {
        // 0.017453292 converts degrees to radians. The offset of 0.9 sideways, 1.0 up and 0.6
        // forward turns with the player's yaw.
        return speler.position().add(new Vec3(-0.9, 1.0, 0.6).yRot(-speler.getYRot() * 0.017453292F));
    }

    static void opSchouder(ServerPlayer speler, @Nullable MomoGuhEntity momo) {
        if (!heeft(speler)) return;
        if (momo == null) momo = geladen(speler);
        if (momo != null) momo.discard();
        staat(speler).putString("Plek", SCHOUDER);
        speler.level().playSound(null, speler.blockPosition(), E2AppaFeature.MOMO.get(),
                SoundSource.NEUTRAL, 0.8F, 1.2F);
        speler.sendOverlayMessage(Component.translatable("gui.guhs.einde2_appa.momo.schouder", naam(speler))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        E2AppaPayloads.sync(speler);
    }

    @Nullable
    public static MomoGuhEntity geef(ServerPlayer speler) {
        if (!heeft(speler)) {
            CompoundTag staat = staat(speler);
            staat.putBoolean("Heeft", true);
            staat.putString("Plek", SCHOUDER);
            // The first steal attempt waits a full random interval.
            staat.putInt("Jat", wachttijd(speler));
            GuhDex.zie(speler, GuhVariant.MOMO_GUH);
        }
        if (opSchouder(speler)) {
            // Borrowed knabbels only come back through shoulder ticks, so return them before she
            // leaves the shoulder.
            geefTerug(speler);
            return maak(speler, naast(speler), false);
        }
        return roep(speler);
    }

    /** Roept een losse of thuis zittende Momo naar de speler; ver weg of niet geladen wordt ze opnieuw gemaakt. */
    @Nullable
    public static MomoGuhEntity roep(ServerPlayer speler) {
        if (!heeft(speler) || opSchouder(speler)) return null;
        MomoGuhEntity momo = geladen(speler);
        // 1600 is 40 blocks squared. A Momo in another level or farther away is recreated next to
        // the player instead.
        if (momo != null && momo.level() == speler.level() && momo.distanceToSqr(speler) < 1600.0) {
            staat(speler).putString("Plek", LOS);
            momo.setThuis(false);
            return momo;
        }
        return maak(speler, naast(speler), false);
    }

    public static void zetThuis(ServerPlayer speler, boolean thuis) {
        if (!heeft(speler)) return;
        if (!thuis) {
            // Only a Momo at home is called back. One on the shoulder or already loose stays put.
            if (THUIS.equals(plek(speler))) roep(speler);
            return;
        }
        if (opSchouder(speler)) {
            // This calls the Vec3 overload, placing her on the ground next to the player.
            zetThuis(speler, gelijkvloers(speler, naast(speler)));
            return;
        }
        MomoGuhEntity momo = geladen(speler);
        if (momo != null) {
            staat(speler).putString("Plek", THUIS);
            momo.setThuis(true);
        } else {
            // Not loaded: recreate her at home on the ground next to the player.
            zetThuis(speler, gelijkvloers(speler, naast(speler)));
        }
    }

    public static void zetThuis(ServerPlayer speler, Vec3 plek) {
        if (!heeft(speler)) return;
        // Return borrowed knabbels before she leaves the shoulder, as in geef.
        geefTerug(speler);
        if (maak(speler, plek, true) != null) {
            speler.sendOverlayMessage(Component.translatable("gui.guhs.einde2_appa.momo.thuis", naam(speler))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Zoekt tot vijf blokken omlaag naar vaste grond; anders het punt zelf. */
    private static Vec3 gelijkvloers(ServerPlayer speler, Vec3 kiep) {
        ServerLevel level = speler.level();
        BlockPos pos = BlockPos.containing(kiep);
        for (int omlaag = 0; omlaag < 5; omlaag++) {
            BlockPos test = pos.below(omlaag + 1);
            VoxelShape vorm = level.getBlockState(test).getCollisionShape(level, test);
            // This returns the top of the solid block that was found. For example, with pos y 70
            // and the first solid block at 68 (omlaag 1), the result is y 69.
            if (!vorm.isEmpty()) return new Vec3(kiep.x, pos.getY() - omlaag, kiep.z);
        }
        return kiep;
    }

    /** Ticks tot de volgende jat-poging. */
    private static int wachttijd(ServerPlayer speler) {
        // nextInt(12000) gives 18000 to 29999 ticks, which is 15 to just under 25 minutes at 20
        // ticks per second.
        return JAT_MIN + speler.getRandom().nextInt(JAT_MAX - JAT_MIN);
    }

    static void spelerTick(ServerPlayer speler) {
        if (!opSchouder(speler) || !speler.isAlive() || speler.isSpectator()) return;
        // Nothing counts down while binnen is set, so jat and return timers pause there.
        if (Spelers.data(speler).binnen) return;
        CompoundTag staat = staat(speler);
        if (staat.getIntOr("Geleend", 0) > 0) {
            // With TERUG 60 and STAP 10, borrowed knabbels come back after six steps.
            int terug = staat.getIntOr("Terug", 0) - STAP;
            if (terug <= 0) geefTerug(speler); else staat.putInt("Terug", terug);
        } else {
            // A missing Jat counts as JAT_MIN.
            int jat = staat.getIntOr("Jat", JAT_MIN) - STAP;
            if (jat <= 0) {
                // Gelukt: volledige wachttijd; niets te jatten: over een minuut opnieuw.
                jat = jat(speler) ? wachttijd(speler) : 1200;
            }
            staat.putInt("Jat", jat);
        }
        raap(speler);
    }

    /** Leent één kaasknabbel van de speler, als die er een heeft. */
    static boolean jat(ServerPlayer speler) {
        Item knabbel = ModItems.KAAS_KNABBELS.get();
        if (!opSchouder(speler) || GuhQuests.count(speler, knabbel) < 1) return false;
        GuhQuests.take(speler, knabbel, 1);
        CompoundTag staat = staat(speler);
        staat.putInt("Geleend", staat.getIntOr("Geleend", 0) + 1);
        staat.putInt("Terug", TERUG);
        speler.level().playSound(null, speler.blockPosition(), E2AppaFeature.MOMO.get(),
                SoundSource.NEUTRAL, 0.9F, 1.5F);
        speler.sendSystemMessage(Component.translatable("gui.guhs.einde2_appa.momo.jat."
                + (1 + speler.getRandom().nextInt(JAT_ZINNEN)), naam(speler))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** Geeft alle geleende kaasknabbels terug. */
    static void geefTerug(ServerPlayer speler) {
        CompoundTag staat = staat(speler);
        int geleend = staat.getIntOr("Geleend", 0);
        if (geleend <= 0) return;
        staat.remove("Geleend");
        staat.remove("Terug");
        Minigames.give(speler, new ItemStack(ModItems.KAAS_KNABBELS.get(), geleend));
        speler.sendSystemMessage(Component.translatable("gui.guhs.einde2_appa.momo.terug")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    static int geleend(ServerPlayer speler) {
        return GuhQuests.saved(speler).getCompoundOrEmpty(KEY).getIntOr("Geleend", 0);
    }

    /** Raapt tot vier items in de buurt op voor de speler. */
    static void raap(ServerPlayer speler) {
        ServerLevel level = speler.level();
        int gezogen = 0;
        boolean vol = false;
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
                speler.getBoundingBox().inflate(RAAP_STRAAL),
                ding -> ding.isAlive() && !ding.hasPickUpDelay() && !ding.getItem().isEmpty())) {
            // At most four items are picked up per step.
            if (gezogen >= 4) break;
            if (!magRapen(speler, item)) continue;
            // A full inventory is only reported when nothing at all was picked up in this step.
            if (!past(speler, item.getItem())) {
                vol = true;
                continue;
            }
            item.playerTouch(speler);
            gezogen++;
        }
        if (gezogen > 0 && speler.getRandom().nextInt(3) == 0) {
            level.playSound(null, speler.blockPosition(), E2AppaFeature.MOMO.get(),
                    SoundSource.NEUTRAL, 0.4F, 1.3F + speler.getRandom().nextFloat() * 0.3F);
        }
        // Inventaris vol: hooguit eens per minuut melden.
        CompoundTag staat = staat(speler);
        long nu = level.getGameTime();
        // The default of -10000 lets the first full-inventory message through at once.
        if (vol && gezogen == 0 && nu - staat.getLongOr("VolGezegd", -10000L) > 1200L) {
            staat.putLong("VolGezegd", nu);
            speler.sendOverlayMessage(Component.translatable("gui.guhs.einde2_appa.momo.vol", naam(speler))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /**
     * Eigen weggegooide items raapt ze niet. Items die bij de dood van een ander vielen pas na
     * 100 ticks.
     */
    static boolean magRapen(ServerPlayer speler, ItemEntity item) {
        // Items this player threw away are never picked up.
        if (item.getOwner() == speler) return false;
        CompoundTag data = item.getPersistentData();
        String uuid = data.getStringOr(DOOD_VAN, "");
        // Items without a death origin, or from this player's own death, may be picked up at once.
        // Others wait 100 ticks after DOOD_TIJD.
        if (uuid.isEmpty() || uuid.equals(speler.getUUID().toString())) return true;
        return speler.level().getGameTime() - data.getLongOr(DOOD_TIJD, 0L) >= 100L;
    }

    /** Of de stack nog in de inventaris past. */
    private static boolean past(ServerPlayer speler, ItemStack stack) {
        // The stack fits if there is an empty slot or an existing stack with room.
        return speler.getInventory().getFreeSlot() >= 0
                || speler.getInventory().getSlotWithRemainingSpace(stack) >= 0;
    }
}
