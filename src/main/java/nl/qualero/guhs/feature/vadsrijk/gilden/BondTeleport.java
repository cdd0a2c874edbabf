/*
 * Moves a guild member to the castle, the central square, a hub or back to a remembered spot, and
 * returns an Uitslag that meld can show in chat. The cooldown is an absolute deadline under "tp"
 * in the player's guild tag: start writes it and wacht reads it. Castle trips from outside the
 * valley and hub trips both check and set it, while plein and terug do neither. thuis stores the
 * departure coordinates that reis "terug" later uses and removes. With dev set, the realm, town,
 * stone and cooldown checks are skipped and no cooldown starts.
 */
package nl.qualero.guhs.feature.vadsrijk.gilden;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;

/**
 * Het reizen van een lid naar zijn kasteel, naar een hub of terug — en de wachttijd daartussen.
 */
public final class BondTeleport {
    private BondTeleport() { }

    /** Hoeveel ms een speler nog moet wachten voor hij opnieuw kan teleporteren. */
    public static long wacht(ServerPlayer player) {
        // The deadline minus the clock, clamped at 0, so a missing "tp" key or a deadline already
        // passed yields 0.
        return Math.max(0L, BondXp.tag(player).getLongOr("tp", 0L) - BondXp.KLOK.getAsLong());
    }

    static String tijd(long ms) {
        // Rounds up to whole seconds, so 1 ms shows as "1 s"; 61_000 ms is 61 s, which floors to
        // "1 min".
        long s = (ms + 999L) / 1000L;
        return s >= 60L ? (s / 60L) + " min" : s + " s";
    }

    private static void start(ServerPlayer player, Bond bond) {
        // The deadline is now plus the level's cooldown; at guild level 7 that is 10 minutes, i.e.
        // 600_000 ms ahead.
        BondXp.tag(player).putLong("tp", BondXp.KLOK.getAsLong() + BondXp.tpMinuten(bond.level()) * 60_000L);
        Spelers.opgeslagen(player);
    }

    /** De kasteel-tp; buiten de vallei wordt de vertrekplek onthouden voor `terug`. */
    public static BondActies.Uitslag thuis(ServerPlayer player, boolean dev) {
        Bond bond = Bonden.van(player);
        if (bond == null) return BondActies.Uitslag.nee("vadsrijk.gilden.fout.geen_bond");
        BlockPos aankomst = Vallei.kasteelAankomst(bond);
        if (aankomst == null) return BondActies.Uitslag.nee("vadsrijk.gilden.fout.geen_kasteel");
        boolean inVallei = Vallei.in(player.getX(), player.getZ());
        if (!dev) {
            if (!Vadsrijk.in(player)) return BondActies.Uitslag.nee("vadsrijk.gilden.fout.rijk");
            // Both this town check and the cooldown check apply only outside the valley; a member
            // already in the valley may always hop to the castle.
            if (!inVallei && !BondPaneel.inStad(player)) return BondActies.Uitslag.nee("vadsrijk.gilden.fout.stad");
            if (!inVallei && wacht(player) > 0L)
                return BondActies.Uitslag.nee("vadsrijk.gilden.tp.wacht", tijd(wacht(player)));
        }
        // onthoud alleen de échte reis — wie al in de vallei staat heeft geen plek om naar terug te keren
        if (!inVallei) {
            CompoundTag tag = BondXp.tag(player);
            tag.putDouble("terug_x", player.getX());
            tag.putDouble("terug_y", player.getY());
            tag.putDouble("terug_z", player.getZ());
            // With dev the departure point is still recorded, so terug works, but no cooldown is
            // set.
            if (!dev) start(player, bond);
        }
        Kasteel.bouwAlsNodig(player.level().getServer(), bond);
        Vallei.zet(player, aankomst, 180f);
        Kasteel.trofeeen(player.level().getServer(), bond);
        return BondActies.Uitslag.ja("vadsrijk.gilden.tp.kasteel", bond.naam);
    }

    /** De reis naar het plein, een hub, of `terug` — de laatste twee zonder wachttijd. */
    public static BondActies.Uitslag reis(ServerPlayer player, String doel, boolean dev) {
        Bond bond = Bonden.van(player);
        if (bond == null) return BondActies.Uitslag.nee("vadsrijk.gilden.fout.geen_bond");
        // de steen moet binnen de laatste minuut zijn gebruikt
        if (!dev && BondXp.KLOK.getAsLong() - BondXp.tag(player).getLongOr("steen", 0L)
                > 60_000L)
            return BondActies.Uitslag.nee("vadsrijk.gilden.fout.steen");
        if (!dev && !Vadsrijk.in(player)) return BondActies.Uitslag.nee("vadsrijk.scheiding.reis.geweigerd");
        CompoundTag tag = BondXp.tag(player);

        if (doel.equals("plein")) {
            Vallei.zet(player, Vallei.pleinAankomst(), 180f);
            return BondActies.Uitslag.ja("vadsrijk.gilden.tp.plein");
        }
        // BlockPos.containing floors the stored doubles. The keys are removed before teleporting,
        // so each remembered spot can be used only once, and the player keeps their current
        // facing.
        if (doel.equals("terug")) {                      // de onthouden vertrekplek
            if (!tag.contains("terug_x")) return BondActies.Uitslag.nee("vadsrijk.gilden.fout.geen_terug");
            BlockPos terug = BlockPos.containing(tag.getDoubleOr("terug_x", 0),
                    tag.getDoubleOr("terug_y", 0), tag.getDoubleOr("terug_z", 0));
            tag.remove("terug_x");
            tag.remove("terug_y");
            tag.remove("terug_z");
            Vallei.zet(player, terug, player.getYRot());
            return BondActies.Uitslag.ja("vadsrijk.gilden.tp.terug");
        }
        // Hubs are matched by id. A closed hub is reported before the cooldown is checked, and a
        // doel that matches no hub reaches the hub_dicht result at the end.
        for (BondPaneel.Hub hub : BondPaneel.HUBS) {
            if (!hub.id().equals(doel)) continue;
            if (!BondPaneel.hubOpen(player, hub)) return BondActies.Uitslag.nee("vadsrijk.gilden.fout.hub_dicht");
            if (!dev && wacht(player) > 0L)
                return BondActies.Uitslag.nee("vadsrijk.gilden.tp.wacht", tijd(wacht(player)));
            BlockPos aankomst = hub.plek().get();
            // This returns before start, so a hub without a location costs no cooldown.
            if (aankomst == null) return BondActies.Uitslag.nee("vadsrijk.gilden.fout.hub_dicht");
            if (!dev) start(player, bond);
            // laad de chunks rond de aankomst en zoek daar een plek om te staan
            ServerLevel srv = Vadsrijk.level(player.level().getServer());
            if (srv != null) {
                // The loaded 16 by 16 area starts 8 blocks back, which centres it on the arrival
                // point. Without the realm level, the player lands on the raw hub position.
                Vallei.laad(srv, aankomst.offset(-8, 0, -8), 16, 16);
                aankomst = Npcs.staanPlek(srv, aankomst.offset(2, 0, 2));
            }
            Vallei.zet(player, aankomst, player.getYRot());
            return BondActies.Uitslag.ja("vadsrijk.gilden.tp.hub",
                    Component.translatable("vadsrijk.gilden.hub." + hub.id()));
        }
        return BondActies.Uitslag.nee("vadsrijk.gilden.fout.hub_dicht");
    }

    static void meld(ServerPlayer player, BondActies.Uitslag uitslag) {
        // An empty result text sends nothing, so a result may stay silent.
        if (!uitslag.tekst().getString().isEmpty())
            player.sendSystemMessage(uitslag.tekst().copy()
                    .withStyle(uitslag.ok() ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.RED));
    }
}
