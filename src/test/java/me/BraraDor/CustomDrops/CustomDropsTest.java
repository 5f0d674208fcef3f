/*
 * Runs the packaged plugin jar inside a mocked Bukkit server and fires block-break events at it to
 * check which items it drops and how it wears the tool. load runs once, writes a small fixed
 * config over the plugin's default, and leaves manager and plugin shared by every test. breakBlock
 * builds a mocked player and block and dispatches the event, while the block's world records each
 * dropped item in the static drops list. dropped turns that list into a string of types and
 * amounts, which tests compare directly or collect over many runs to see every random outcome.
 */
package me.BraraDor.CustomDrops;

import static org.bukkit.GameMode.*;
import static org.bukkit.Material.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.Logger;

import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemFactory;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.*;

/** Loads target/CustomDrops.jar through the server's plugin loader. */
public class CustomDropsTest {
	static final String NORMAL = "CustomDrops.Normal";
	static SimplePluginManager manager;
	static Plugin plugin;
	static String defaultConfig;
	static List<ItemStack> drops = new ArrayList<>();

	@BeforeClass
	public static void load() throws Exception {
		Server server = mock(Server.class);
		manager = new SimplePluginManager(server, null);
		when(server.getLogger()).thenReturn(Logger.getLogger("test"));
		when(server.getPluginManager()).thenReturn(manager);
		when(server.getItemFactory()).thenReturn(CraftItemFactory.instance());
		Bukkit.setServer(server);
		manager.registerInterface(JavaPluginLoader.class);
		File config = new File("target/CustomDrops/config.yml");
		// Deleting the file first makes enabling the plugin write a fresh default config, which is
		// read back below and checked by the first test.
		config.delete();
		plugin = manager.loadPlugin(new File("target/CustomDrops.jar"));
		manager.enablePlugin(plugin);
		defaultConfig = new String(Files.readAllBytes(config.toPath()), "UTF-8");
		Files.write(config.toPath(), ("GRAVEL:\n  NORMAL: FLINT,2~3\nSTONE:\n  NORMAL: COBBLESTONE,1,0\n"
				+ "DIAMOND_ORE:\n  NORMAL: DIAMOND$,2;COAL,1;EMERALD,1,0;GOLD_INGOT,1,100!Vip\n  SILK_TOUCH: DIAMOND_ORE,1\n").getBytes("UTF-8"));
		// Without this reload the plugin would keep the default config it read while enabling, not
		// the one just written.
		plugin.reloadConfig();
	}

	static ItemStack tool(Enchantment... enchantments) {
		ItemStack tool = new ItemStack(DIAMOND_PICKAXE);
		for (Enchantment enchantment : enchantments)
			tool.addUnsafeEnchantment(enchantment, 3);
		return tool;
	}

	static BlockBreakEvent breakBlock(Material type, GameMode mode, ItemStack tool, String... permissions) {
		Player player = mock(Player.class);
		when(player.getGameMode()).thenReturn(mode);
		when(player.getItemInHand()).thenReturn(tool);
		// Only the permission names passed in answer true, so a call with none gives a player who
		// has no permissions at all.
		when(player.hasPermission(anyString())).thenAnswer(i -> Arrays.asList(permissions).contains(i.getArgument(0)));
		// Deep stubs make block.getWorld() return a mock, so dropItemNaturally can be stubbed here
		// and verified later.
		Block block = mock(Block.class, RETURNS_DEEP_STUBS);
		when(block.getType()).thenReturn(type);
		when(block.getWorld().dropItemNaturally(any(), any())).thenAnswer(i -> {
			drops.add(i.getArgument(1));
			return null;
		});
		// drops is static and shared, so it is cleared before each event to hold only that break's
		// items.
		drops.clear();
		BlockBreakEvent event = new BlockBreakEvent(block, player);
		manager.callEvent(event);
		return event;
	}

	static String dropped(Material type, ItemStack tool, String... permissions) {
		breakBlock(type, SURVIVAL, tool, permissions);
		// EnumMap keeps Material declaration order, giving stable strings such as "{COAL=1,
		// DIAMOND=2}"; a second drop of the same type would overwrite the first amount.
		Map<Material, Integer> amounts = new EnumMap<>(Material.class);
		for (ItemStack drop : drops)
			amounts.put(drop.getType(), drop.getAmount());
		return amounts.toString();
	}

	@Test
	public void serverLoadsThePluginAndWritesTheDefaultConfig() {
		assertTrue(plugin.isEnabled());
		assertTrue(defaultConfig.contains("SILK_TOUCH"));
	}

	@Test
	public void configuredDropsReplaceTheBlockAndWearTheTool() {
		ItemStack tool = tool();
		BlockBreakEvent event = breakBlock(GRAVEL, SURVIVAL, tool, NORMAL);
		assertTrue(event.isCancelled());
		verify(event.getBlock()).setTypeId(0);
		// One gravel break wears the pickaxe by one point, while the wool item on the next lines
		// gains no wear.
		assertEquals(1, tool.getDurability());
		tool = new ItemStack(WOOL);
		breakBlock(GRAVEL, SURVIVAL, tool, NORMAL);
		assertEquals(0, tool.getDurability());
		Set<String> seen = new HashSet<>();
		// Fifty runs let both amounts from the "2~3" range show up, and no other amount may
		// appear.
		for (int i = 0; i < 50; i++)
			seen.add(dropped(GRAVEL, tool(), NORMAL));
		assertEquals(new HashSet<>(Arrays.asList("{FLINT=2}", "{FLINT=3}")), seen);
	}

	@Test
	public void entriesNeedTheirChanceAndPermission() {
		assertEquals("{COAL=1, DIAMOND=2}", dropped(DIAMOND_ORE, tool(), NORMAL));
		assertEquals("{COAL=1, DIAMOND=2, GOLD_INGOT=1}", dropped(DIAMOND_ORE, tool(), NORMAL, "CustomDrops.Vip"));
	}

	@Test
	public void silkTouchUsesItsEntryOrFallsBackToNormal() {
		assertEquals("{DIAMOND_ORE=1}", dropped(DIAMOND_ORE, tool(Enchantment.SILK_TOUCH), NORMAL));
		assertTrue(dropped(GRAVEL, tool(Enchantment.SILK_TOUCH), NORMAL).startsWith("{FLINT="));
	}

	@Test
	public void fortuneMultipliesOnlyMarkedDrops() {
		Set<String> seen = new HashSet<>();
		for (int i = 0; i < 50; i++)
			seen.add(dropped(DIAMOND_ORE, tool(Enchantment.LOOT_BONUS_BLOCKS), NORMAL));
		// tool() adds level 3 enchantments, so the "$"-marked DIAMOND amount of 2 is multiplied by
		// 1 to 4, while COAL stays at 1.
		assertEquals(new HashSet<>(Arrays.asList("{COAL=1, DIAMOND=2}", "{COAL=1, DIAMOND=4}", "{COAL=1, DIAMOND=6}",
				"{COAL=1, DIAMOND=8}")), seen);
	}

	@Test
	public void adminGetsEveryEntry() {
		// Admin alone gets EMERALD despite its trailing 0 and GOLD_INGOT without Vip, and it needs
		// no Normal permission.
		assertEquals("{COAL=1, DIAMOND=2, GOLD_INGOT=1, EMERALD=1}", dropped(DIAMOND_ORE, tool(), "CustomDrops.Admin"));
	}

	@Test
	public void unbreakingSkipsMostWear() {
		ItemStack tool = tool(Enchantment.DURABILITY);
		for (int i = 0; i < 200; i++)
			breakBlock(GRAVEL, SURVIVAL, tool, NORMAL);
		// Unbreaking at level 3 spares most of the 200 breaks from wear, but not all, so the
		// bounds are loose.
		assertTrue(tool.getDurability() > 0 && tool.getDurability() < 100);
	}

	@Test
	public void vanillaBreakIsLeftAlone() {
		// Creative mode, no permission, a block with no config entry, and STONE, whose only entry
		// ends in the same 0 as EMERALD, must each leave the event untouched.
		for (BlockBreakEvent event : new BlockBreakEvent[] {
				breakBlock(GRAVEL, CREATIVE, tool(), "CustomDrops.Admin"),
				breakBlock(GRAVEL, SURVIVAL, tool()),
				breakBlock(DIRT, SURVIVAL, tool(), NORMAL),
				breakBlock(STONE, SURVIVAL, tool(), NORMAL) }) {
			assertFalse(event.isCancelled());
			verify(event.getBlock(), never()).setTypeId(0);
			verify(event.getBlock().getWorld(), never()).dropItemNaturally(any(), any());
		}
	}
}
