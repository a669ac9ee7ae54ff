// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.HashMap;
import java.util.Map;

/** One run of a command: who typed it and its parsed arguments. */
public class CommandContext {
    private final PlayerRef sender;
    private final Map<RequiredArg<?>, Object> values = new HashMap<>();

    public CommandContext(PlayerRef sender) {
        this.sender = sender;
    }

    public PlayerRef getSender() {
        return sender;
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }

    <T> void set(RequiredArg<T> arg, String word) {
        values.put(arg, arg.parse(word));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(RequiredArg<T> arg) {
        return (T) values.get(arg);
    }
}
