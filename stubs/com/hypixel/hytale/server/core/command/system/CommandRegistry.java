// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The server's commands by name. */
public class CommandRegistry {
    private final Map<String, AbstractCommand> commands = new ConcurrentHashMap<>();

    public void registerCommand(AbstractCommand command) {
        commands.put(command.getName(), command);
    }

    /** Runs a typed line, such as "gpd cols 3", for the player who typed it. */
    public void dispatch(PlayerRef sender, String line) {
        var words = List.of(line.trim().split("\\s+"));
        var command = commands.get(words.get(0));
        var ctx = new CommandContext(sender);
        if (command == null) ctx.sendMessage(Message.raw("Unknown command: " + words.get(0)));
        else command.dispatch(ctx, words.subList(1, words.size()));
    }
}
