// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** A command: sub-commands by name, then its required arguments in order. */
public abstract class AbstractCommand {
    private final String name;
    private final String description;
    private final Map<String, AbstractCommand> subCommands = new LinkedHashMap<>();
    private final List<RequiredArg<?>> requiredArgs = new ArrayList<>();

    protected AbstractCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    protected void addSubCommand(AbstractCommand command) {
        subCommands.put(command.getName(), command);
    }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, Function<String, T> type) {
        var arg = new RequiredArg<>(name, type);
        requiredArgs.add(arg);
        return arg;
    }

    protected abstract void run(CommandContext ctx);

    /** Runs the sub-command that the first word names, else this command with the words as its arguments. */
    void dispatch(CommandContext ctx, List<String> words) {
        var sub = words.isEmpty() ? null : subCommands.get(words.get(0));
        if (sub != null) {
            sub.dispatch(ctx, words.subList(1, words.size()));
            return;
        }
        if (words.size() != requiredArgs.size()) {
            var usage = new StringBuilder("Usage: " + name);
            for (var arg : requiredArgs) usage.append(" <").append(arg.getName()).append('>');
            ctx.sendMessage(Message.raw(usage + " - " + description));
            return;
        }
        for (int i = 0; i < words.size(); i++) ctx.set(requiredArgs.get(i), words.get(i));
        run(ctx);
    }
}
