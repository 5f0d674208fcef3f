/*
 * Replaces a survival player's block break with drops read from the plugin config, keyed by the
 * block's type name plus a SILK_TOUCH or NORMAL suffix. Each entry is parsed, rolled against its
 * chance and permission, and dropped at the block. If any entry passes, the block is cleared and
 * the event cancelled so vanilla drops are suppressed, and tool wear is applied by hand. The
 * handler reads config through the static plugin field, so a listener must be constructed before
 * events arrive.
 */
package me.BraraDor.CustomDrops;

import java.util.Random;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;

public class BlockListener implements Listener {
	
	/**
	 * Static and assigned by every constructor call, so the most recent instance is the one used.
	 */
	public static CustomDrops plugin;

    public BlockListener(CustomDrops instance) {
        plugin = instance;
    }
    
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void BlockBreak(BlockBreakEvent event) {
 
    	Random random = new Random();
    	
    	// Other game modes keep vanilla behaviour untouched.
    	if (event.getPlayer().getGameMode() == GameMode.SURVIVAL) {
    		String block = event.getBlock().getType().toString();
    		String enchant = null;
    		String[] split = null;
    		if (event.getPlayer().hasPermission("CustomDrops.Normal") || event.getPlayer().hasPermission("CustomDrops.Admin")) {
    			// The SILK_TOUCH key wins only when the held item has Silk Touch and that key
    			// exists; with neither key configured, enchant stays null and the break proceeds
    			// normally.
    			if (event.getPlayer().getItemInHand().containsEnchantment(Enchantment.SILK_TOUCH) && plugin.getConfig().getString(block + ".SILK_TOUCH") != null)
    				enchant = ".SILK_TOUCH";
    			else if (plugin.getConfig().getString(block + ".NORMAL") != null)
    				enchant = ".NORMAL";
    		}
    		
    		if (enchant != null) {
    			// Entries are separated by ';', each as material[$],amount[~max][,chance][!permission]
    			split = plugin.getConfig().getString(block + enchant).split(";");
    			int counter = 0;
    			for (int i = 0; i < split.length; i++) {
    				String permission = "CustomDrops.Normal";
    				if (split[i].contains("!")) {
    					// For example, "DIAMOND,1!VIP" requires CustomDrops.VIP, and the suffix is
    					// cut off before the entry is parsed further.
    					permission = "CustomDrops." + split[i].substring(split[i].indexOf("!") + 1);
    					split[i] = split[i].substring(0, split[i].indexOf("!"));
    				}
    				String[] item = split[i].split(",");
    				String material = item[0].replace("$", "");
    				Material type = Material.matchMaterial(material);
    				// Unknown material names are skipped and never count towards counter.
    				if (type == null) continue;
    				String[] itemamount = item[1].split("~");
    				int chance = 100;
    				if (item.length > 2)
    					chance = Integer.parseInt(item[2]);
    				// The roll is 1 to 100, so chance 100 always passes and 0 never does; Admin
    				// bypasses both the roll and the permission.
    				if (((random.nextInt(100) + 1 <= chance) && event.getPlayer().hasPermission(permission)) || event.getPlayer().hasPermission("CustomDrops.Admin")) {
    					counter++;
    					ItemStack drop;
    					drop = new ItemStack(type);
    					if (itemamount.length > 1){
    						int amount0 = Integer.parseInt(itemamount[0]);
    						int amount1 = Integer.parseInt(itemamount[1]);
    						// For "2~5", nextInt(4) yields 0 to 3, plus 2 gives 2 to 5 inclusive.
    						int amount = (amount1 - amount0)+1;
    						amount = random.nextInt(amount);
    						drop.setAmount(amount + amount0);
    					}
    					else{
    						int amount0 = Integer.parseInt(itemamount[0]);
    						drop.setAmount(amount0);
    					}
    					// A '$' marks drops that Fortune multiplies
    					if (event.getPlayer().getItemInHand().getEnchantmentLevel(Enchantment.LOOT_BONUS_BLOCKS) > 0 && item[0].contains("$")){
    						// Fortune level 3 gives a multiplier of 1 to 4.
    						int x = random.nextInt(event.getPlayer().getItemInHand().getEnchantmentLevel(Enchantment.LOOT_BONUS_BLOCKS) + 1) + 1;
    						drop.setAmount(x*drop.getAmount());
    					}
    					if (drop.getAmount() > 0)
    						event.getBlock().getWorld().dropItemNaturally(event.getBlock().getLocation(), drop);
    				}
    			}
    			if (counter > 0){
    				// Cancelling skips vanilla tool damage, so the steps below apply one point of
    				// wear themselves.
    				event.getBlock().setTypeId(0);
    				event.setCancelled(true);
    				
    				// Unbreaking gives a chance to skip the durability loss
    				if (event.getPlayer().getItemInHand().getType().getMaxDurability() > 0)
    					if (event.getPlayer().getItemInHand().getEnchantmentLevel(Enchantment.DURABILITY) > 0){
    						// Damage applies only when x is 0, a chance of 1 in level plus 1.
    						int x = random.nextInt(event.getPlayer().getItemInHand().getEnchantmentLevel(Enchantment.DURABILITY) + 1);
    						if (x == 0)
    							event.getPlayer().getItemInHand().setDurability((short)(event.getPlayer().getItemInHand().getDurability()+1));
    					}
    					else
    						event.getPlayer().getItemInHand().setDurability((short)(event.getPlayer().getItemInHand().getDurability()+1));
    			}
    		}
    	}
    }
}
