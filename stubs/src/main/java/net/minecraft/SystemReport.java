// Stand-in for Minecraft 1.18.2 (net.minecraft.SystemReport): only the members the mod uses.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import oshi.SystemInfo;

public class SystemReport {
    private final Map<String, String> entries = new LinkedHashMap<>();

    public SystemReport() {
        this.setDetail("Minecraft Version", () -> "1.18.2");
        this.setDetail("Operating System", () -> System.getProperty("os.name") + " (" + System.getProperty("os.arch") + ") version " + System.getProperty("os.version"));
        this.setDetail("Java Version", () -> System.getProperty("java.version") + ", " + System.getProperty("java.vendor"));
        this.setDetail("Memory", () -> Runtime.getRuntime().freeMemory() + " bytes free of " + Runtime.getRuntime().totalMemory() + " bytes");
        this.setDetail("CPUs", () -> String.valueOf(Runtime.getRuntime().availableProcessors()));
        this.putHardware();
    }

    private void putHardware() {
        SystemInfo info = new SystemInfo();
        this.setDetail("Processor Name", () -> info.getHardware().getProcessor().getProcessorIdentifier().getName());
    }

    private void setDetail(String name, Supplier<String> value) {
        String text;
        try {
            text = value.get();
        } catch (Throwable failure) {
            // Minecraft catches only Exception here and stores just "ERR" for a failed detail;
            // this stub also catches errors and appends the failure's text.
            text = "ERR " + failure;
        }
        this.entries.put(name, text);
    }

    public String m_143515_() {
        StringBuilder out = new StringBuilder();
        this.entries.forEach((name, value) -> out.append(name).append(": ").append(value).append('\n'));
        return out.toString();
    }
}
