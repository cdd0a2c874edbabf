package nl.qualero.guhs.feature.vadsrijk.scheiding;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;

/** Het lijf zelf. "Thuis" en "Rijk" zijn twee lichamen: levels, balken, honger, effecten — alles
 *  hoort bij het kant waar het vandaan komt. Bij het overstappen wordt het huidige lijf
 *  opgeslagen en het andere uitgepakt. Eerste keer het Rijk in: het lege lijf begint vol. */
public final class Lichaam {
    /**
     * Keys inside the player's extra-data slice. Renaming any of them leaves bodies that were
     * stored under the old name unread.
     */
    static final String SLICE = "account_scheiding";
    static final String KANT = "lijf_binnen";
    static final String THUIS = "lijf_thuis";
    static final String RIJK_XP = "lijf_rijk_xp";

    private Lichaam() {}

    /** Eén keer controleren: klopt het lijf met de kant van de speler? Zo niet: overstappen.
     *  Geeft true als er is overgestapt. */
    public static boolean verzoen(ServerPlayer p) {
        SpelerData d = Spelers.data(p);
        CompoundTag t = d.extra(SLICE);
        // A missing KANT reads as false, so a player with no record counts as being on the home
        // side. Only a player marked inside triggers the first switch.
        boolean kant = t.getBooleanOr(KANT, false);
        if (d.binnen == kant) return false;
        if (d.binnen) naarRijk(p, t);
        else naarThuis(p, t);
        // The side is recorded only after the swap, so a repeated call with an unchanged side
        // returns false and never swaps twice.
        t.putBoolean(KANT, d.binnen);
        return true;
    }

    private static void naarRijk(ServerPlayer p, CompoundTag t) {
        // When a home body is already stored, the current body is not captured again, so the
        // stored one survives. Both branches end with an emptied body.
        if (t.contains(THUIS)) {
            leegLijf(p);
        } else {
            // Nog geen thuislijf bewaard: het lijf zoals het is wordt het thuislijf, en het
            // Rijk begint met een leeg lijf.
            t.put(THUIS, vang(p, true));
            leegLijf(p);
        }
        // Inside XP comes from the last naarThuis. On a first visit there is no RIJK_XP, so XP
        // starts at level 0. The key is removed so it is used only once.
        CompoundTag xp = t.getCompoundOrEmpty(RIJK_XP);
        zetXp(p, xp.getIntOr("lvl", 0), xp.getFloatOr("prog", 0f), xp.getIntOr("tot", 0));
        t.remove(RIJK_XP);
        // The inside side always starts with full health and food level 20, whatever was stored.
        p.setHealth(p.getMaxHealth());
        p.getFoodData().setFoodLevel(20);
    }

    private static void naarThuis(ServerPlayer p, CompoundTag t) {
        // For the inside side only XP is kept, because alles is false. Health, food and effects
        // from inside are dropped.
        t.put(RIJK_XP, vang(p, false));
        leegLijf(p);
        CompoundTag thuis = t.getCompoundOrEmpty(THUIS);
        // Removing THUIS here makes thuisWacht return false until the next entry inside.
        t.remove(THUIS);
        if (!thuis.isEmpty()) zet(p, thuis);
        else zetXp(p, 0, 0f, 0); // Geen thuislijf bewaard: de XP begint op nul.
    }

    /**
     * With alles false only the three XP fields are captured; otherwise health, food, fire,
     * freezing and effects are captured too.
     */
    static CompoundTag vang(ServerPlayer p, boolean alles) {
        CompoundTag c = new CompoundTag();
        c.putInt("lvl", p.experienceLevel);
        c.putFloat("prog", p.experienceProgress);
        c.putInt("tot", p.totalExperience);
        if (!alles) return c;
        c.putFloat("hp", p.getHealth());
        c.putInt("food", p.getFoodData().getFoodLevel());
        c.putFloat("sat", p.getFoodData().getSaturationLevel());
        c.putFloat("abs", p.getAbsorptionAmount());
        // Niet-negatief: resterende vuurticks kunnen onder nul staan.
        c.putInt("vuur", Math.max(0, p.getRemainingFireTicks()));
        c.putInt("vries", p.getTicksFrozen());
        RegistryOps<Tag> ops = p.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        ListTag eff = new ListTag();
        for (MobEffectInstance e : p.getActiveEffects())
            MobEffectInstance.CODEC.encodeStart(ops, e).result().ifPresent(eff::add);
        c.put("eff", eff); // Eerst encoderen, dan wissen — de volgorde is het punt.
        return c;
    }

    /**
     * Missing keys fall back to full health, food 20 and saturation 5. Health is clamped to
     * 1..max, so a stored 0 restores as 1 and the body is never restored dead.
     */
    static void zet(ServerPlayer p, CompoundTag c) {
        zetXp(p, c.getIntOr("lvl", 0), c.getFloatOr("prog", 0f), c.getIntOr("tot", 0));
        RegistryOps<Tag> ops = p.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        // Effecten eerst allemaal ontleden, dan pas toevoegen.
        List<MobEffectInstance> eff = new ArrayList<>();
        for (Tag e : c.getListOrEmpty("eff"))
            MobEffectInstance.CODEC.parse(ops, e).result().ifPresent(eff::add);
        for (MobEffectInstance e : eff) p.addEffect(e);
        p.setHealth(Math.max(1f, Math.min(p.getMaxHealth(), c.getFloatOr("hp", p.getMaxHealth()))));
        p.getFoodData().setFoodLevel(Math.max(0, Math.min(20, c.getIntOr("food", 20))));
        p.getFoodData().setSaturation(Math.max(0f, c.getFloatOr("sat", 5f)));
        p.setAbsorptionAmount(Math.max(0f, c.getFloatOr("abs", 0f)));
        p.setRemainingFireTicks(c.getIntOr("vuur", 0));
        p.setTicksFrozen(c.getIntOr("vries", 0));
    }

    private static void leegLijf(ServerPlayer p) {
        p.removeAllEffects();
        p.setAbsorptionAmount(0f);
        p.clearFire();
        p.setTicksFrozen(0);
    }

    /**
     * Stored values are clamped before use: a progress of 1.3 becomes 1.0, and a negative level or
     * total becomes 0.
     */
    private static void zetXp(ServerPlayer p, int lvl, float prog, int tot) {
        p.experienceLevel = Math.max(0, lvl);
        p.experienceProgress = Math.max(0f, Math.min(1f, prog));
        p.totalExperience = Math.max(0, tot);
        p.setExperienceLevels(p.experienceLevel);
    }

    /** Ligt er een bewaard thuislijf klaar? */
    public static boolean thuisWacht(ServerPlayer p) {
        return Spelers.data(p).extra(SLICE).contains(THUIS);
    }
}
