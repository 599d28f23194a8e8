package com.pelmerio.tf2_mobs.client;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.client.sound.robot_voice.RobotVoiceSoundInstance;
import com.pelmerio.tf2_mobs.client.sound.robot_voice.RobotVoiceSoundNetworking;
import com.pelmerio.tf2_mobs.common.registry.ModEffects;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModKeyMappings;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractMedicEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.SaxtonHaleEntity;
import com.pelmerio.tf2_mobs.mixin.client.KeyboardHandler_MercCommandMenuMixin;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.Bootstrap;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class ClientCombatJobsTest {
    final TestHost h = new TestHost();
    final Minecraft mc = Minecraft.getInstance();

    ClientCombatJobsTest() {
        // A client view of the test host's level, with a local player that shares the server
        // player's UUID.
        mc.level = new ClientLevel(h.level);
        mc.player = new LocalPlayer(mc.level, new GameProfile(h.player.getUUID(), "Player"));
    }

    @AfterEach
    void leaveWorld() {
        // Minecraft.getInstance() is shared by every test, so its world is cleared after each one.
        mc.player = null;
        mc.level = null;
    }

    void cmd(String line) {
        h.server.getCommands().performPrefixedCommand(new CommandSourceStack(h.server, h.level, h.player.position(), h.player, 4), line);
    }

    @SuppressWarnings("unchecked")
    <T extends Entity> T spawn(EntityType<?> type, double dx) {
        T e = (T) type.create(h.level);
        e.moveTo(h.player.getX() + dx, h.player.getY(), h.player.getZ());
        h.level.addFreshEntity(e);
        return e;
    }

    /** A key pressed and released before the next client tick. */
    void press(KeyMapping key) {
        key.setDown(true);
        // Down then up before the tick still leaves one recorded click, so the key fires once
        // without being held.
        key.setDown(false);
        mc.tick();
    }

    /** A number key as the keyboard handler passes it (with the mod's keyPress mixin at its head). */
    boolean pressNumber(int key) throws Exception {
        // Calls the mixin's handler by reflection, as keyPress would at its head. The result shows
        // whether the key was cancelled.
        Method m = KeyboardHandler_MercCommandMenuMixin.class.getDeclaredMethod("tf2_mobs$handleMercCommandMenuNumberKeys",
                long.class, int.class, int.class, int.class, int.class, CallbackInfo.class);
        m.setAccessible(true);
        CallbackInfo ci = new CallbackInfo("keyPress", true);
        // An empty subclass gives an instance of the mixin class to call on.
        m.invoke(new KeyboardHandler_MercCommandMenuMixin() {}, mc.getWindow().getWindow(), key, 0, GLFW.GLFW_PRESS, 0, ci);
        return ci.isCancelled();
    }

    /** Job 73: Z opens the voice menu; 1 (MEDIC) makes a nearby allied medic take the player, 4 (UBER) makes the healing medic pop its uber. */
    @Test
    void voiceMenuMedicAndUberReachTheMedic() throws Exception {
        cmd("tf2 team join red");
        AbstractMedicEntity medic = spawn(ModEntities.RED_MEDIC.get(), 3);
        press(ModKeyMappings.VOICE_MENU);
        assertTrue(ClientMercCommandMenu.isOpen());
        // Key 1 picks MEDIC, and choosing an entry closes the menu.
        assertTrue(pressNumber(GLFW.GLFW_KEY_1));
        assertFalse(ClientMercCommandMenu.isOpen());
        assertEquals(h.player.getId(), medic.getForcedPatientId());

        // 40 ticks for the medic to start healing the player.
        h.ticks(40);
        // A full charge, so UBER can pop.
        medic.setUberChargeTicks(AbstractMedicEntity.UBER_TICKS_FULL);
        press(ModKeyMappings.VOICE_MENU);
        assertTrue(pressNumber(GLFW.GLFW_KEY_4));
        h.ticks(12);
        assertTrue(medic.isUberActiveServer());
        assertTrue(h.player.hasEffect(ModEffects.UBER));
    }

    /** The voice keys a player may bind: HELP rallies allied mercs but not enemies; UBER from a medic short of charge pops nothing. */
    @Test
    void helpRalliesAlliesAndUberNeedsFullCharge() {
        cmd("tf2 team join red");
        AbstractMedicEntity medic = spawn(ModEntities.RED_MEDIC.get(), 3);
        h.ticks(40);
        MercEntity ally = spawn(ModEntities.RED_SOLDIER.get(), 5);
        // An enemy 20 blocks the other way, which HELP must not rally.
        MercEntity enemy = spawn(ModEntities.BLU_SOLDIER.get(), -20);
        press(ModKeyMappings.VOICE_HELP);
        assertTrue(ally.hasRallyApproach());
        assertFalse(enemy.hasRallyApproach());
        // This medic's charge was never filled, so UBER does nothing.
        press(ModKeyMappings.VOICE_UBER);
        h.ticks(12);
        assertFalse(medic.isUberActiveServer());
    }

    /** Job 75 (CLIENT): a frame with a medic healing the player runs the heal-beam and tracer passes; the player's
     *  Buff Banner pulse and uber overlay layers draw while those effects are on, and not before. */
    @Test
    void frameRunsHealBeamAndEffectLayersDrawOnlyWithTheirEffects() {
        cmd("tf2 team join red");
        AbstractMedicEntity medic = spawn(ModEntities.RED_MEDIC.get(), 3);
        h.ticks(40);
        assertTrue(medic.isBeamActiveClient() && medic.getBeamRecipientIdsClient().contains(h.player.getId()));
        Camera camera = new Camera();
        camera.setPosition(h.player.getEyePosition());
        // Posting the after-particles stage runs the heal-beam and tracer passes, which only have
        // to get through without throwing.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, mc.levelRenderer,
                new PoseStack(), new Matrix4f(), new Matrix4f(), 0, DeltaTracker.ZERO, camera));

        // The wide player renderer taken from the captured layer registration, with the mod's
        // layers attached.
        var layers = (EntityRenderersEvent.AddLayers) Bootstrap.CLIENT_REGISTRATIONS.get("layers");
        LivingEntityRenderer<?, ?> renderer = (LivingEntityRenderer<?, ?>) layers.getSkin(PlayerSkin.Model.WIDE);
        // Baseline buffer count, with no effects on.
        int plain = buffersAsked(renderer, h.player);
        h.player.addEffect(new MobEffectInstance(ModEffects.BUFF_BANNER, 200));
        medic.setUberChargeTicks(AbstractMedicEntity.UBER_TICKS_FULL);
        medic.activateUber();
        h.ticks(1);
        h.player.tickCount = 40;   // the start of a pulse
        // Two more buffers: the Buff Banner pulse and the uber overlay.
        assertEquals(plain + 2, buffersAsked(renderer, h.player));
    }

    /** Renders the entity through each layer of the renderer, counting the buffers the layers ask for. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static int buffersAsked(LivingEntityRenderer<?, ?> renderer, LivingEntity entity) {
        List<RenderType> asked = new ArrayList<>();
        for (RenderLayer layer : renderer.getLayers())
            layer.render(new PoseStack(), rt -> { asked.add(rt); return VertexConsumer.NO_OP; }, 0xF000F0, entity, 0F, 0F, 0F, entity.tickCount, 0F, 0F);
        return asked.size();
    }

    /** Job 76 (CLIENT): a robot-voice payload plays the voice at its merc; as Saxton winds up a sweeping charge the
     *  client plays its charge sounds, in the flight the crit loop, and stops them as each phase ends. */
    @Test
    void saxtonSweepLoopsFollowItsPhasesAndRobotVoicePlays() {
        // Stops all sounds so that nothing started earlier is counted.
        mc.getSoundManager().stop();
        RobotVoiceSoundNetworking.playFromEntity(spawn(ModEntities.RED_SCOUT.get(), 5), ModSounds.MEDIC_YES.get(), SoundSource.HOSTILE, 1F, 1F);
        assertTrue(mc.getSoundManager().playing().stream().anyMatch(s -> s instanceof RobotVoiceSoundInstance r && r.getLocation().getPath().equals("medic_yes")));
        SaxtonHaleEntity saxton = spawn(ModEntities.SAXTON_HALE.get(), 12);
        MercEntity heavy = spawn(ModEntities.RED_HEAVY.get(), 30);
        // 5000 health keeps the heavy alive through every phase of the sweep.
        heavy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(5000);
        heavy.setHealth(5000);
        // Up to 1200 ticks for the sweep's charge phase to begin.
        for (int i = 0; i < 1200 && saxton.getSweepAnimClient() != SaxtonHaleEntity.SweepAnim.CHARGE; i++) tick();
        assertTrue(sounding().containsAll(Set.of("saxton_charge", "loose_cannon_charge")));
        while (saxton.getSweepAnimClient() == SaxtonHaleEntity.SweepAnim.CHARGE) tick();
        assertTrue(sounding().contains("crits_on"));
        assertFalse(sounding().contains("saxton_charge"));
        while (saxton.getSweepAnimTicksClient() > 0) tick();
        assertFalse(sounding().contains("crits_on"));
    }

    void tick() {
        // A server tick and then a client tick, so the client sees the new server state.
        h.ticks(1);
        mc.tick();
    }

    /** The sounds the player hears now, by name. */
    Set<String> sounding() {
        // Stopped tickable sounds can still be listed, so they are left out.
        return mc.getSoundManager().playing().stream().filter(s -> !(s instanceof TickableSoundInstance t && t.isStopped()))
                .map(s -> s.getLocation().getPath()).collect(Collectors.toSet());
    }
}
