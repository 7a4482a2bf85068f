/*
 * Runs StartupSampleClassifier.main on a hand-written samples file and checks the JSON it prints.
 * System.out is swapped for an in-memory stream during the call and restored in finally, so a
 * failing run does not leave later tests printing into the buffer. The four samples cover an
 * in-window stack with owners, a truncated platform stack, a null stack, and a sample at the
 * window's exclusive end.
 */
package dev.syrelin.vhaccelerator.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class StartupSampleClassifierTest {
    @Test
    void theToolPrintsTheClassificationOfAHandMadeSamplesFile() throws Exception {
        // The window runs from 100 inclusive to 200 exclusive. The samples at 100, 150 and 199 are
        // selected (3) and the one at 200 is outside (1). Of the selected ones, 199 has a null
        // stack and 150 is truncated.
        Path samples = Files.writeString(Files.createTempFile("samples", ".json"), """
                {"schemaVersion": 1, "startInclusiveNanos": 100, "doneExclusiveNanos": 200, "samples": [
                  {"timestampNanos": 100, "truncated": false, "phase": "reload",
                   "classNamesLeafToRoot": ["java.util.HashMap", "com.blamejared.crafttweaker.api.Foo", "iskallia.vault.Bar"]},
                  {"timestampNanos": 150, "truncated": true, "classNamesLeafToRoot": ["net.minecraft.server.Main", "java.lang.Thread"]},
                  {"timestampNanos": 199, "truncated": false, "classNamesLeafToRoot": null},
                  {"timestampNanos": 200, "truncated": false, "classNamesLeafToRoot": ["com.example.Outside"]}]}
                """);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            StartupSampleClassifier.main(new String[] {samples.toString()});
        } finally {
            System.setOut(out);
        }
        // The whole printed output is parsed as one JSON object, so main must print nothing else.
        JsonObject result = JsonParser.parseString(printed.toString()).getAsJsonObject();
        assertEquals(3, result.get("selectedSamples").getAsLong());
        assertEquals(1, result.get("outsideStartupSamples").getAsLong());
        assertEquals(1, result.get("missingStackSamples").getAsLong());
        assertEquals(1, result.get("truncatedStackSamples").getAsLong());
        // Expected nearest owner per selected sample: at 100 the CraftTweaker frame rather than
        // the leading java.util frame, at 150 platform_or_framework for a stack of platform
        // classes only, and missing_stack for the null stack.
        assertEquals(JsonParser.parseString("{\"CraftTweaker\":1,\"platform_or_framework\":1,\"missing_stack\":1}"),
                result.get("nearestOwnerCounts"));
        // Inclusive counts credit every owner on the stack, so the sample at 100 counts for both
        // CraftTweaker and Vault core.
        assertEquals(JsonParser.parseString("{\"CraftTweaker\":1,\"Vault core\":1,\"platform_or_framework\":1,\"missing_stack\":1}"),
                result.get("inclusiveOwnerCounts"));
        // Only selected samples are counted. 100 carries the phase reload, 150 and 199 have none
        // and count as unassigned, and 200 is left out.
        assertEquals(JsonParser.parseString("{\"reload\":1,\"unassigned\":2}"), result.get("externallyAssignedPhaseCounts"));
    }
}
