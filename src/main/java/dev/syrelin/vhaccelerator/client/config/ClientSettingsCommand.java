/*
 * Builds a "client" command tree that lists, reports and toggles the catalog's boolean client-TOML
 * settings. Each such setting gets its own subnode with status, on and off handlers. Reads come
 * from ConfigSettingStore.currentValues and defaultValue. Writes go through
 * ConfigSettingStore.apply, whose returned list tells which settings still need a client restart.
 * The setting list is rebuilt from the catalog on every booleanClientSettings call, so node() and
 * the summary filter it independently.
 */
package dev.syrelin.vhaccelerator.client.config;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.syrelin.vhaccelerator.client.config.catalog.ConfigSettingCatalog;
import dev.syrelin.vhaccelerator.client.config.catalog.ConfigSettingStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.TextComponent;

public final class ClientSettingsCommand {
    private ClientSettingsCommand() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // The bare "client" node and its "list" child run the same summary, so both print
        // identical output.
        LiteralArgumentBuilder<CommandSourceStack> client = Commands.<CommandSourceStack>m_82127_("client")
                .executes(context -> listSummary(context.getSource()))
                .then(Commands.<CommandSourceStack>m_82127_("list")
                        .executes(context -> listSummary(context.getSource())));
        // Each lambda captures its own setting, so every subnode's handlers act only on that
        // setting; the set of subnodes is fixed when node() runs.
        for (ConfigSettingCatalog.Setting setting : booleanClientSettings()) {
            LiteralArgumentBuilder<CommandSourceStack> settingNode = Commands.<CommandSourceStack>m_82127_(setting.id())
                    .executes(context -> reportSetting(context.getSource(), setting))
                    .then(Commands.<CommandSourceStack>m_82127_("status")
                            .executes(context -> reportSetting(context.getSource(), setting)))
                    .then(Commands.<CommandSourceStack>m_82127_("on")
                            .executes(context -> setBooleanSetting(context.getSource(), setting, true)))
                    .then(Commands.<CommandSourceStack>m_82127_("off")
                            .executes(context -> setBooleanSetting(context.getSource(), setting, false)));
            client.then(settingNode);
        }
        return client;
    }

    /**
     * Keeps a setting only if it is stored in the client TOML and its default is a Boolean, so
     * client settings with numeric or text defaults get no toggle.
     */
    public static List<ConfigSettingCatalog.Setting> booleanClientSettings() {
        List<ConfigSettingCatalog.Setting> result = new ArrayList<>();
        for (ConfigSettingCatalog.Setting setting : ConfigSettingCatalog.all()) {
            if (setting.storage() == ConfigSettingCatalog.Storage.CLIENT_TOML
                    && ConfigSettingStore.defaultValue(setting) instanceof Boolean) {
                result.add(setting);
            }
        }
        // The copy is unmodifiable, so callers cannot change the filtered list.
        return List.copyOf(result);
    }

    /**
     * A setting counts as ON only when its current value equals Boolean.TRUE, so a missing (null)
     * value counts as OFF. For example, values true, false and null with defaults true, true and
     * false give 1 ON and 2 OFF. They also give the non-default list "b=OFF, c=null", because null
     * never equals a non-null default.
     */
    private static int listSummary(CommandSourceStack source) {
        Map<ConfigSettingCatalog.Setting, Object> current = ConfigSettingStore.currentValues();
        int enabledCount = 0;
        int disabledCount = 0;
        List<String> nonDefaults = new ArrayList<>();
        List<ConfigSettingCatalog.Setting> settings = booleanClientSettings();
        for (ConfigSettingCatalog.Setting setting : settings) {
            Object value = current.get(setting);
            Object def = ConfigSettingStore.defaultValue(setting);
            if (Boolean.TRUE.equals(value)) {
                enabledCount++;
            } else {
                disabledCount++;
            }
            if (!Objects.equals(value, def)) {
                nonDefaults.add(setting.id() + "=" + formatValue(value));
            }
        }
        String suffix = nonDefaults.isEmpty() ? "All values match defaults."
                : "Non-default: " + String.join(", ", nonDefaults);
        source.m_81354_(new TextComponent(
                "[VH Accelerator] Client settings (" + settings.size() + " toggles, " + enabledCount + " ON, "
                        + disabledCount + " OFF). " + suffix + " Use /vha client <setting> [on|off|status]."), false);
        // The summary always reports success with 1, whatever the values are.
        return 1;
    }

    /**
     * Returns 1 when the setting is ON and 0 otherwise, so the command result mirrors the current
     * state.
     */
    private static int reportSetting(CommandSourceStack source, ConfigSettingCatalog.Setting setting) {
        Object value = ConfigSettingStore.currentValues().get(setting);
        Object def = ConfigSettingStore.defaultValue(setting);
        // The restart note comes from the setting's own flag and appears whether or not the value
        // would change.
        String restart = setting.restartRequired() ? " (client restart required on change)" : "";
        source.m_81354_(new TextComponent(
                "[VH Accelerator] Client setting " + setting.id() + " is " + formatValue(value)
                        + " (default=" + formatValue(def) + ")" + restart + "."),
                false);
        return Boolean.TRUE.equals(value) ? 1 : 0;
    }

    /**
     * Applies a one-entry change and picks the message from apply's restart list. If the setting
     * is listed, a restart is pending. If it is restart-bound but not listed, the value was taken
     * as already set. Otherwise the change took effect live. The message echoes the requested
     * value rather than rereading the store.
     */
    private static int setBooleanSetting(CommandSourceStack source, ConfigSettingCatalog.Setting setting,
            boolean enabled) {
        List<ConfigSettingCatalog.Setting> restart = ConfigSettingStore.apply(
                Map.of(setting, enabled));
        String detail = restart.contains(setting) ? "Saved. Restart the client to apply."
                : setting.restartRequired() ? "Already set; saved. Restart-bound setting."
                        : "Saved and applied.";
        source.m_81354_(new TextComponent(
                "[VH Accelerator] Client setting " + setting.id() + " is " + formatValue(enabled) + ". " + detail),
                false);
        return 1;
    }

    /**
     * Booleans print as ON/OFF; anything else uses String.valueOf, so null prints as "null".
     */
    private static String formatValue(Object value) {
        if (value instanceof Boolean bool) {
            return bool ? "ON" : "OFF";
        }
        return String.valueOf(value);
    }
}
