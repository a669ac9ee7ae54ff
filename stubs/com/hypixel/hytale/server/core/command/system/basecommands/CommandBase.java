// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

/** A command run where it is typed. */
public abstract class CommandBase extends AbstractCommand {

    protected CommandBase(String name, String description) {
        super(name, description);
    }

    protected abstract void executeSync(CommandContext ctx);

    @Override
    protected void run(CommandContext ctx) {
        executeSync(ctx);
    }
}
