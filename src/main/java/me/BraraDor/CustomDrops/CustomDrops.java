/*
 * Bukkit plugin entry point that, when enabled, writes the default config and registers the block
 * listener.
 */
package me.BraraDor.CustomDrops;

import org.bukkit.plugin.java.JavaPlugin;

public class CustomDrops extends JavaPlugin {
	
    @Override
    public void onEnable() {
    	saveDefaultConfig();
    	getServer().getPluginManager().registerEvents(new BlockListener(this), this);
    }
}
