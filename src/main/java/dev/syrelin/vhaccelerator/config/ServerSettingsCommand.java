/*
 * Builds the "server" command branch and its handlers for reading and toggling catalog settings.
 * node() adds a summary at the root and at "list". For each catalog entry it adds a literal named
 * by the id, with status, on and off children. Each handler repeats the m_6761_(4) check and then
 * calls ServerSettingsService.handle with a fresh ForgeServerSettings store. Reads pass an empty
 * change map; a toggle passes a single key-to-Boolean pair. Any status other than OK becomes a
 * failure message from sendFailure. Values appear as ON or OFF through formatValue.
 */
package dev.syrelin.vhaccelerator.config;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.TextComponent;

public final class ServerSettingsCommand {
    private ServerSettingsCommand() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Every node repeats the same requires check, so the permission gate holds whichever
        // literal Brigadier matches. Running "server" alone gives the same summary as "server
        // list".
        LiteralArgumentBuilder<CommandSourceStack> server = Commands.m_82127_("server")
                .requires(source -> source.m_6761_(4)).executes(context -> listSummary(context.getSource()))
                .then(Commands.m_82127_("list").requires(source -> source.m_6761_(4))
                        .executes(context -> listSummary(context.getSource())));
        // Each entry adds four command forms. The bare id and "status" both report the value,
        // while "on" and "off" set it. This makes subcommand names follow the catalog's ids and
        // order.
        for (ServerSettingCatalog.Entry entry : ServerSettingCatalog.all()) {
            LiteralArgumentBuilder<CommandSourceStack> settingNode = Commands.m_82127_(entry.id())
                    .requires(source -> source.m_6761_(4)).executes(context -> reportSetting(context.getSource(), entry))
                    .then(Commands.m_82127_("status").requires(source -> source.m_6761_(4))
                            .executes(context -> reportSetting(context.getSource(), entry)))
                    .then(Commands.m_82127_("on").requires(source -> source.m_6761_(4))
                            .executes(context -> setBooleanSetting(context.getSource(), entry, true)))
                    .then(Commands.m_82127_("off").requires(source -> source.m_6761_(4))
                            .executes(context -> setBooleanSetting(context.getSource(), entry, false)));
            server.then(settingNode);
        }
        return server;
    }

    static int listSummary(CommandSourceStack source) {
        if (!source.m_6761_(4)) {
            source.m_81352_(new TextComponent("[VH Accelerator] Operator level 4 is required to inspect server settings."));
            return 0;
        }
        // The supplier lets handle repeat the permission test itself. The empty map means this
        // call asks for no changes.
        ServerSettingsService.Result result = ServerSettingsService.handle(
                () -> source.m_6761_(4),
                source.m_81368_(),
                Map.of(),
                new ForgeServerSettings()
        );
        if (result.status() != ServerSettingsService.Status.OK) {
            sendFailure(source, result.status());
            return 0;
        }
        int enabledCount = 0;
        int disabledCount = 0;
        List<String> nonDefaults = new ArrayList<>();
        // Walks the catalog rather than result.values(), so rows come out in catalog order, and
        // keys with no row are skipped.
        for (ServerSettingCatalog.Entry entry : ServerSettingCatalog.all()) {
            ServerSettingsService.Row row = result.values().get(entry.key());
            if (row == null) {
                continue;
            }
            // Only Boolean values are counted. A row with any other type counts toward neither ON
            // nor OFF, though it still counts in the total below.
            if (row.value() instanceof Boolean bool) {
                if (bool) {
                    enabledCount++;
                } else {
                    disabledCount++;
                }
            }
            // Objects.equals also copes with a null value or default. For example, turning timers
            // on when its default is off adds "timers=ON".
            if (!Objects.equals(row.value(), row.defaultValue())) {
                nonDefaults.add(entry.id() + "=" + formatValue(row.value()));
            }
        }
        String suffix = nonDefaults.isEmpty() ? "All values match defaults."
                : "Non-default: " + String.join(", ", nonDefaults);
        // The total is the size of result.values(). With 100 rows, 97 true and 3 false, the line
        // reads "(100 total, 97 ON, 3 OFF)".
        source.m_81354_(new TextComponent(
                "[VH Accelerator] Server settings (" + result.values().size() + " total, "
                        + enabledCount + " ON, " + disabledCount + " OFF). " + suffix
                        + " Use /vha server <setting> [on|off|status]."
        ), false);
        return 1;
    }

    static int reportSetting(CommandSourceStack source, ServerSettingCatalog.Entry entry) {
        if (!source.m_6761_(4)) {
            source.m_81352_(new TextComponent("[VH Accelerator] Operator level 4 is required to inspect server settings."));
            return 0;
        }
        ServerSettingsService.Result result = ServerSettingsService.handle(
                () -> source.m_6761_(4),
                source.m_81368_(),
                Map.of(),
                new ForgeServerSettings()
        );
        if (result.status() != ServerSettingsService.Status.OK) {
            sendFailure(source, result.status());
            return 0;
        }
        ServerSettingsService.Row row = result.values().get(entry.key());
        if (row == null) {
            source.m_81352_(new TextComponent("[VH Accelerator] Server setting '" + entry.id() + "' is unavailable."));
            return 0;
        }
        String restart = row.restartRequired() ? " (server restart required on change)" : "";
        source.m_81354_(new TextComponent("[VH Accelerator] Server setting " + entry.id()
                + " is " + formatValue(row.value()) + " (default=" + formatValue(row.defaultValue()) + ")"
                + restart + "."), false);
        // The command returns 1 only when the value is Boolean true, so its numeric result
        // reflects the setting's state as well as success.
        return Boolean.TRUE.equals(row.value()) ? 1 : 0;
    }

    static int setBooleanSetting(CommandSourceStack source, ServerSettingCatalog.Entry entry, boolean enabled) {
        if (!source.m_6761_(4)) {
            source.m_81352_(new TextComponent("[VH Accelerator] Operator level 4 is required to change server settings."));
            return 0;
        }
        // One store instance serves both the type check below and the handle call, so both read
        // the same definitions.
        ForgeServerSettings store = new ForgeServerSettings();
        ServerSettingsService.Definition definition = store.definitions().get(entry.key());
        // Each entry gets on and off subcommands, so any entry whose default is not a Boolean is
        // refused here before handle is called.
        if (definition == null || !(definition.defaultValue() instanceof Boolean)) {
            source.m_81352_(new TextComponent("[VH Accelerator] Server setting '" + entry.id() + "' is not a boolean toggle."));
            return 0;
        }
        ServerSettingsService.Result result = ServerSettingsService.handle(
                () -> source.m_6761_(4),
                source.m_81368_(),
                Map.of(entry.key(), enabled),
                store
        );
        if (result.status() != ServerSettingsService.Status.OK) {
            sendFailure(source, result.status());
            return 0;
        }
        String detail;
        // restartKeys containing the key gives the restart notice. A restart-bound key that is
        // absent from restartKeys gets the "Already set" text. Any other key is reported as
        // applied.
        if (result.restartKeys().contains(entry.key())) {
            detail = "Saved. Restart the server to apply.";
        } else if (entry.restartRequired()) {
            detail = "Already set; saved. Restart-bound setting.";
        } else {
            detail = "Saved and applied.";
        }
        source.m_81354_(new TextComponent(
                "[VH Accelerator] Server setting " + entry.id() + " is " + formatValue(enabled) + ". "
                        + detail), false);
        return 1;
    }

    private static void sendFailure(CommandSourceStack source, ServerSettingsService.Status status) {
        // The OK arm keeps the switch expression covering that constant. A caller only reaches it
        // by passing OK, and then a generic failure message is sent.
        String message = switch (status) {
            case DENIED -> "[VH Accelerator] Operator level 4 is required for server settings.";
            case UNAVAILABLE -> "[VH Accelerator] Server config is not loaded yet.";
            case INVALID -> "[VH Accelerator] Invalid server setting value.";
            case SAVE_FAILED -> "[VH Accelerator] Could not save server settings; previous values were kept.";
            case OK -> "[VH Accelerator] Server settings request failed.";
        };
        source.m_81352_(new TextComponent(message));
    }

    private static String formatValue(Object value) {
        if (value instanceof Boolean bool) {
            return bool ? "ON" : "OFF";
        }
        // Non-Boolean values use String.valueOf, so a null value prints as "null" instead of
        // throwing.
        return String.valueOf(value);
    }
}
