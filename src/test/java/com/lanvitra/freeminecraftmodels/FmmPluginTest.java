/*
 * Runs the plug-in against a temporary data folder filled with the test models and items, with an
 * operational MagicWeaponService registered before enable. Each test drives the scheduler tick by
 * tick and checks which particle display entities each player is shown while someone holds a
 * "staff" item. After each test the plug-in is disabled and the global particle setting is
 * restored.
 */
package com.lanvitra.freeminecraftmodels;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvitra.freeminecraftmodels.api.ItemConstructionSnapshot;
import com.lanvitra.freeminecraftmodels.api.magic.MagicWeaponService;
import com.lanvitra.freeminecraftmodels.config.DefaultConfig;
import com.lanvitra.freeminecraftmodels.easyminecraftgoals.NMSManager;
import com.lanvitra.freeminecraftmodels.easyminecraftgoals.internal.PacketModelEntity;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class FmmPluginTest {

    final World world = new World("world");
    JavaPlugin plugin;

    @BeforeEach
    void enable(@TempDir Path server) throws Exception {
        // Resets the shared Bukkit state so players, services and tasks from one test do not reach
        // the next.
        Bukkit.reset("1.21.4-R0.1-SNAPSHOT");
        plugin = StandInServer.load(server.toFile());
        for (String folder : List.of("models", "items")) copy(folder);
        // The lambda implements isOperational and returns true, and it is registered before
        // onEnable runs.
        Bukkit.getServicesManager().register(MagicWeaponService.class, () -> true, plugin, ServicePriority.Normal);
        // Called after the copy so the loaders find the test files.
        plugin.onEnable();
    }

    @AfterEach
    void disable() {
        plugin.onDisable();
        // DefaultConfig is static and shared by all tests, so a test that turns effects off must
        // not affect the next.
        DefaultConfig.particleEffectsEnabled = true;
    }

    void copy(String folder) throws IOException {
        File target = new File(plugin.getDataFolder(), folder);
        target.mkdirs();
        // Copies only plain files, not sub-folders.
        for (File file : new File("src/test/resources", folder).listFiles())
            if (file.isFile()) Files.copy(file.toPath(), new File(target, file.getName()).toPath());
    }

    Player join(UUID id, double x) {
        Player player = new Player(id, new Location(world, x, 64, 0, 0, 0));
        Bukkit.addPlayer(player);
        return player;
    }

    static ItemStack staff() {
        ItemStack stick = new ItemStack(Material.STICK);
        // Stamps the stick with the "staff" item definition copied from the test items.
        ItemConstructionSnapshot.capture().item("staff").apply(stick);
        return stick;
    }

    static List<PacketModelEntity> tick(int ticks, Player viewer) {
        // Each scheduler tick runs the due tasks once, so n calls stand for n server ticks.
        for (int i = 0; i < ticks; i++) Bukkit.getScheduler().tick();
        return StandInServer.shownTo(viewer);
    }

    @Test
    void heldItemShowsParticlesAtTheRightHand() {
        Player holder = join(UUID.randomUUID(), 0);
        // A player 60 blocks away is expected to be shown nothing.
        Player far = join(UUID.randomUUID(), 60);
        holder.getInventory().setItemInMainHand(staff());
        List<PacketModelEntity> shown = tick(5, holder);
        assertFalse(shown.isEmpty());
        for (PacketModelEntity display : shown) {
            // A squared distance under 4 means within 2 blocks of the holder.
            assertTrue(display.getLocation().distanceSquared(holder.getLocation()) < 4);
            // At yaw 0 the player faces +z, so the right hand is towards -x.
            assertTrue(display.getLocation().getX() < 0);
            assertTrue(display.getItemModel().startsWith("freeminecraftmodels:particle/spark/"));
        }
        assertTrue(StandInServer.shownTo(far).isEmpty());

        // A plain stick has no item id, so its displays are gone after a single tick.
        holder.getInventory().setItemInMainHand(new ItemStack(Material.STICK));
        assertTrue(tick(1, holder).isEmpty());
        holder.getInventory().setItemInMainHand(staff());
        assertFalse(tick(5, holder).isEmpty());
        // Leaving clears the displays within one tick, and rejoining brings them back.
        Bukkit.removePlayer(holder);
        assertTrue(tick(1, holder).isEmpty());
        Bukkit.addPlayer(holder);
        assertFalse(tick(5, holder).isEmpty());
        plugin.onDisable();
        // After disable, every display entity the adapter made must be removed.
        assertTrue(NMSManager.getAdapter().getDisplayEntities().stream().allMatch(PacketModelEntity::isRemoved));
    }

    @Test
    void disabledEffectsBedrockViewersAndTheOffHand() {
        Player holder = join(new UUID(1, 1), 0);
        holder.getInventory().setItemInOffHand(staff());
        List<PacketModelEntity> shown = tick(5, holder);
        assertFalse(shown.isEmpty());
        // The off hand is the left hand, which at yaw 0 lies towards +x.
        assertTrue(shown.stream().allMatch(display -> display.getLocation().getX() > 0));

        DefaultConfig.particleEffectsEnabled = false;
        // Clearing the setting empties the view within one tick, without a reload.
        assertTrue(tick(1, holder).isEmpty());
        DefaultConfig.particleEffectsEnabled = true;

        Player bedrock = join(new UUID(0, 2), 3);
        bedrock.getInventory().setItemInMainHand(staff());
        // The player named bedrock is shown nothing, yet the particles of the staff it holds at x
        // 3 still reach the other player.
        assertTrue(tick(5, bedrock).isEmpty());
        assertTrue(StandInServer.shownTo(holder).stream().anyMatch(display -> display.getLocation().getX() > 2));
    }
}
