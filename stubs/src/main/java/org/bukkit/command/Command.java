// Stand-in for the Spigot API's org.bukkit.command.Command: a command's usage text.
package org.bukkit.command;

public abstract class Command {

    private final String usage;

    protected Command(String usage) {
        this.usage = usage;
    }

    public String getUsage() {
        return usage;
    }
}
