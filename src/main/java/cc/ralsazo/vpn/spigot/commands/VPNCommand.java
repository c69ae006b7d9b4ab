/*
 * Toggles a player UUID or IP address on the shared exception list. The sender needs the
 * "vpn.exception" permission, and the command takes exactly two arguments, the first being
 * "exception". The list lookup and change run on a scheduler task, and the reply is sent from that
 * task. Tab completion offers the subcommand word first, then sample identifiers.
 */
package cc.ralsazo.vpn.spigot.commands;

import cc.ralsazo.vpn.common.util.VPNUtil;
import cc.ralsazo.vpn.spigot.VPNSpigotPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

public class VPNCommand implements TabExecutor {
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Senders without permission get the configured message, and the method returns true so
        // Bukkit shows no usage text.
        if(!sender.hasPermission("vpn.exception")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&',VPNSpigotPlugin.getInstance().getConfig().getString("text.no-permission")));
            return true;
        }
        // Returning false makes Bukkit print the command's usage message.
        if(args.length != 2)
            return false;
        if(args[0].equalsIgnoreCase("exception")) {
            String id = args[1];
            // The VPNUtil futures are waited on with get(), so this runs asynchronously to avoid
            // stalling the main server thread.
            Bukkit.getScheduler().runTaskAsynchronously(VPNSpigotPlugin.getInstance(), new Runnable() {
                @Override
                public void run() {
                    try {
                        // Toggle logic: an id already listed is removed, and any other id is
                        // added. Running the same command twice adds the id and then removes it.
                        boolean isException = VPNUtil.isException(id).get();
                        if(isException) {
                            VPNUtil.removeException(id).get();
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&',VPNSpigotPlugin.getInstance().getConfig().getString("text.remove-exception")).replaceAll("%ID%",id));
                        } else {
                            VPNUtil.addException(id).get();
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&',VPNSpigotPlugin.getInstance().getConfig().getString("text.add-exception")).replaceAll("%ID%",id));
                        }
                    } catch (InterruptedException e) {
                        // Failures are rethrown unchecked inside the task, so the sender receives
                        // no reply.
                        throw new RuntimeException(e);
                    } catch (ExecutionException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender commandSender, Command command, String label, String[] args) {
        List<String> suggestionList = new ArrayList<>();
        // The first argument suggests the subcommand, the second a sample IP and UUID showing the
        // accepted formats, and any later position gets an empty list.
        if(args.length == 1) {
            suggestionList.add("exception");
            return suggestionList;
        }
        if(args.length == 2) {
            suggestionList.add("127.0.0.1");
            suggestionList.add("123e4567-e89b-42d3-a456-426614174000");
            return suggestionList;
        }
        return suggestionList;
    }
}
