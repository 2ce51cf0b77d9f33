// Stand-in for the Paper server that hosts the plug-in, no part of the plug-in: it enables the
// plug-in named by plugin.yml, gives players items made through the plug-in's item API, runs
// server ticks and prints what particle displays each player is shown.
package standin;

import com.lanvitra.freeminecraftmodels.api.ItemConstructionSnapshot;
import com.lanvitra.freeminecraftmodels.api.ModelItemAPI;
import com.lanvitra.freeminecraftmodels.api.magic.MagicWeaponService;
import com.lanvitra.freeminecraftmodels.easyminecraftgoals.NMSManager;
import com.lanvitra.freeminecraftmodels.easyminecraftgoals.internal.PacketModelEntity;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs the plug-in outside a server: loads it from plugin.yml, registers an always-available
 * magic-weapon service, enables it, gives one player per item id a stick built through the item
 * API, ticks the scheduler and prints each player's visible particle displays every tenth tick,
 * then disables it and counts displays not removed.
 */
public final class StandInServer {

    /** Usage: {@code <server folder> <ticks> <item id>...} */
    public static void main(String[] args) throws Exception {
        Bukkit.reset("1.21.4-R0.1-SNAPSHOT");
        JavaPlugin plugin = load(new File(args[0]));
        // The magic-weapon bridge is another plug-in; this one is always operational.
        MagicWeaponService bridge = () -> true;
        Bukkit.getServicesManager().register(MagicWeaponService.class, bridge, plugin, ServicePriority.Normal);
        // Unlike a real Bukkit server, onLoad is never called before onEnable.
        plugin.onEnable();

        World world = new World("world");
        List<Player> players = new ArrayList<>();
        ItemConstructionSnapshot snapshot = ItemConstructionSnapshot.capture();
        for (int i = 2; i < args.length; i++) {
            String id = args[i];
            Player player = new Player(UUID.randomUUID(), new Location(world, 2.0 * (i - 2), 64, 0, 0, 0));
            ItemStack stick = new ItemStack(Material.STICK);
            ItemConstructionSnapshot.ItemData data = snapshot.item(id);
            if (data != null) data.apply(stick);
            System.out.println(id + ": " + (data == null ? "unknown item id, the stick stays plain" : data)
                    + ", applyDisplayModel: " + ModelItemAPI.applyDisplayModel(stick, id));
            player.getInventory().setItemInMainHand(stick);
            Bukkit.addPlayer(player);
            players.add(player);
        }

        for (int tick = 1; tick <= Integer.parseInt(args[1]); tick++) {
            Bukkit.getScheduler().tick();
            if (tick % 10 != 0) continue;
            for (Player player : players) {
                List<PacketModelEntity> shown = shownTo(player);
                System.out.println("tick " + tick + ", " + args[players.indexOf(player) + 2] + " holder: "
                        + shown.size() + " particle displays"
                        + (shown.isEmpty() ? "" : ", e.g. at " + shown.getFirst().getLocation() + " model "
                        + shown.getFirst().getItemModel() + " colour " + shown.getFirst().getColor()));
            }
        }
        plugin.onDisable();
        long left = NMSManager.getAdapter().getDisplayEntities().stream().filter(e -> !e.isRemoved()).count();
        System.out.println("after disable: " + left + " particle displays left");
    }

    /** Creates the main class named by plugin.yml, with its data folder under plugins/. */
    public static JavaPlugin load(File serverFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(name, new File(serverFolder, "plugins/" + name));
        return plugin;
    }

    public static List<PacketModelEntity> shownTo(Player player) {
        return NMSManager.getAdapter().getDisplayEntities().stream()
                .filter(entity -> entity.getViewers().contains(player.getUniqueId())).toList();
    }
}
