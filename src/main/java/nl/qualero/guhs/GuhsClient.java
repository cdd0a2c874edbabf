package nl.qualero.guhs;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

import nl.qualero.guhs.feature.FeaturesClient;

/** Het begin van de client-kant: zet de client-features op ({@link FeaturesClient#init}). */
@Mod(value = Guhs.MODID, dist = Dist.CLIENT)
public final class GuhsClient {
	public GuhsClient(IEventBus modBus, ModContainer container) {
		FeaturesClient.init(modBus);
	}
}
