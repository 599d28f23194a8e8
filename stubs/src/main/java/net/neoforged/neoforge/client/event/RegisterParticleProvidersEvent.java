// Stand-in for the host API net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent, written from the mod's calls.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterParticleProvidersEvent extends Event implements IModBusEvent {
    private final Map<ParticleType<?>, Object> providers = new LinkedHashMap<>();

    /**
     * Both methods only store into this map; NeoForge's event registers them with the particle
     * engine.
     */
    public <T extends ParticleOptions> void registerSpecial(ParticleType<T> type, ParticleProvider<T> provider) { providers.put(type, provider); }

    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type, ParticleEngine.SpriteParticleRegistration<T> registration) { providers.put(type, registration); }

    /** Each value is a ParticleProvider or a ParticleEngine.SpriteParticleRegistration. */
    public Map<ParticleType<?>, Object> getProviders() { return Collections.unmodifiableMap(providers); }
}
