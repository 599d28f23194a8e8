package com.pelmerio.tf2_mobs.interfaces;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.config.ModClientConfig;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

class InterfacesJobsTest {
    @SuppressWarnings("unchecked")
    static <T extends Entity> T spawn(ServerPlayer p, EntityType<?> type, double dx) {
        T e = (T) type.create(p.level());
        e.moveTo(p.getX() + dx, p.getY(), p.getZ() + 2);
        p.level().addFreshEntity(e);
        return e;
    }

    /** Job 77: a hired merc's kill and a hostile raid from the Raid item do their advancements for the player concerned,
     *  not for another player, and not the friendly raid's one. (The other six are done in their own jobs' tests:
     *  menu, merc menu rules, Kazotsky, Saxton, Reanimator, Strangifier.) */
    @Test
    void advancementsAreDoneFromTheirTriggersForThePlayerConcerned() {
        TestHost h = new TestHost();
        ServerPlayer p = Bootstrap.joinPlayer(h.server, "TriggerPlayer");
        ServerPlayer other = Bootstrap.joinPlayer(h.server, "OtherPlayer");

        MercEntity heavy = spawn(p, ModEntities.RED_HEAVY.get(), -2);
        // Both commands run as p at permission level 4: p joins RED, then hires the first RED
        // Heavy found, so the heavy is p's.
        for (String line : List.of("tf2 team join red", "tf2 hire @e[type=tf2_mobs:red_heavy,limit=1]"))
            h.server.getCommands().performPrefixedCommand(new CommandSourceStack(h.server, h.level, p.position(), p, 4), line);
        MercEntity enemy = spawn(p, ModEntities.BLU_SCOUT.get(), -4);
        // One forced-crit melee hit from the hired heavy kills the scout, and p gets
        // merc_kill_count for it.
        heavy.dealMercDamageOnce(enemy, MercEntity.WeaponSlot.MELEE, heavy.position(), enemy.position(), Tf2CritType.CRIT);
        assertTrue(enemy.isDeadOrDying());
        assertTrue(TestHost.advancementDone(p, "merc_kill_count"));

        // Friendly raid weight 0 leaves the Raid item only a hostile raid. The config is static
        // and shared across tests in this JVM, so finally puts the old weight back.
        var friendlyWeight = ModCommonConfig.COMMON.spawning.raid.friendlyWeight;
        double weight = friendlyWeight.get();
        friendlyWeight.set(0.0);
        try {
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RAID_ITEM.get()));
            ModItems.RAID_ITEM.get().use(h.level, p, InteractionHand.MAIN_HAND);
        } finally {
            friendlyWeight.set(weight);
        }
        assertTrue(TestHost.advancementDone(p, "tf2_raid_start_hostile"));
        assertFalse(TestHost.advancementDone(p, "tf2_raid_start_friendly"));
        // The other player took no part, so neither advancement is done for them.
        for (String name : List.of("merc_kill_count", "tf2_raid_start_hostile")) assertFalse(TestHost.advancementDone(other, name));
    }

    /** Job 78: the start reads the common and client config files when they exist (here a merc's hit on a player halved
     *  and the legacy tracers chosen); with Curios present the Scout Shoes are registered as a curio. */
    @Test
    void startReadsConfigFilesAndSetsUpCurios() throws Exception {
        new TestHost();
        // Checked in this JVM, before any config files exist.
        assertTrue(CuriosApi.getCurio(new ItemStack(ModItems.SCOUT_SHOES.get())).isPresent());

        // Config files are read from the working directory's config folder at start, so they are
        // written into a temp folder and a new JVM is started there.
        Path dir = Files.createTempDirectory("tf2_mobs_config");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/tf2_mobs-common.toml"), "[general]\ndamageMultiplierVsPlayer = 0.5\n");
        Files.writeString(dir.resolve("config/tf2_mobs-client.toml"), "[tracers]\nuseNewTracerVisuals = false\n");
        Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath(), ConfigStart.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Output is read to the end before waitFor so a full pipe cannot stall the child. Stderr
        // is merged in and shown if an assertion fails.
        String out = new String(java.getInputStream().readAllBytes());
        assertEquals(0, java.waitFor(), out);
        // A 0.5 multiplier leaves 16 of the player's 20 health, so the same hit unscaled would
        // take 8.
        assertTrue(out.contains("health 16.0 tracers false"), out);
    }

    /** This JVM's class path, with the test launcher's own class loader (if it has one), as absolute paths. */
    static String classPath() throws Exception {
        // Entries are made absolute because the child process runs in the temp folder.
        List<String> parts = new ArrayList<>();
        for (String s : System.getProperty("java.class.path").split(File.pathSeparator)) parts.add(Path.of(s).toAbsolutePath().toString());
        // When tests are loaded through a URLClassLoader, its URLs are added so the child sees the
        // same classes.
        if (InterfacesJobsTest.class.getClassLoader() instanceof URLClassLoader l)
            for (URL u : l.getURLs()) parts.add(Path.of(u.toURI()).toString());
        return String.join(File.pathSeparator, parts);
    }

    /** A fresh process started in a folder with config files: one merc melee hit on the player. */
    public static final class ConfigStart {
        /**
         * Prints health and tracer flag in the exact form the parent looks for. System.exit ends
         * the process even if threads the host started are still running.
         */
        public static void main(String[] args) {
            TestHost h = new TestHost();
            MercEntity heavy = spawn(h.player, ModEntities.BLU_HEAVY.get(), 3);
            heavy.dealMercDamageOnce(h.player, MercEntity.WeaponSlot.MELEE, heavy.position(), h.player.position(), Tf2CritType.NONE);
            System.out.println("health " + h.player.getHealth() + " tracers " + ModClientConfig.CLIENT.tracers.useNewTracerVisuals.get());
            System.exit(0);
        }
    }
}
