/*
 * Registers a nested dump blockshape command. When run, it writes a gzip-compressed JSON snapshot
 * of what NativeBlockShapeAdapter.registry() yields to a new file under logs/vhaccelerator in the
 * game directory, then reports the totals, or the failure's class name, back to the source.
 */
package dev.syrelin.vhaccelerator.diagnostics.blockshape;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.syrelin.vhaccelerator.VHAccelerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.TextComponent;
import net.minecraftforge.fml.loading.FMLPaths;

public final class BlockShapeCommand {
  /**
   * The pattern gives year, month and day, a literal T, then hours, minutes, seconds and
   * milliseconds and a literal Z, always formatted in UTC.
   */
  private static final DateTimeFormatter FILE_TIME = DateTimeFormatter
      .ofPattern("uuuuMMdd'T'HHmmssSSS'Z'")
      .withZone(ZoneOffset.UTC);

  private BlockShapeCommand() {}

  public static LiteralArgumentBuilder<CommandSourceStack> node() {
    return Commands.m_82127_("dump")
        .requires(source -> source.m_6761_(4))
        .then(Commands.m_82127_("blockshape")
            .requires(source -> source.m_6761_(4))
            .executes(context -> execute(context.getSource())));
  }

  public static int execute(CommandSourceStack source) {
    // The m_6761_(4) check from node() is repeated here because execute is public and can be
    // called without going through the command tree.
    if (!source.m_6761_(4)) {
      return 0;
    }
    try {
      if (!source.m_81377_().m_18695_()) {
        throw new IllegalStateException("Block shape capture requires the server thread");
      }
      Instant generatedAt = Instant.now();
      Path directory = FMLPaths.GAMEDIR.get().resolve("logs/vhaccelerator");
      Files.createDirectories(directory);
      // The random UUID keeps two snapshots from the same millisecond from sharing a name, since
      // BlockShapeDump.write refuses to open an existing file.
      Path output = directory.resolve(
          "blockshape-" + FILE_TIME.format(generatedAt) + "-" + UUID.randomUUID()
              + ".json.gz");
      BlockShapeDump.Totals totals = BlockShapeDump.write(
          output,
          generatedAt,
          NativeBlockShapeAdapter.registry(),
          Function.identity());
      source.m_81354_(
          new TextComponent("[VH Accelerator] Block shape snapshot: "
              + output.getFileName()
              + " ("
              + totals.blockTypes()
              + " block types, "
              + totals.states()
              + " states)"),
          false);
      return 1;
    } catch (Exception | LinkageError | AssertionError failure) {
      VHAccelerator.LOGGER.warn("Block shape snapshot failed: {}", failure.toString());
      source.m_81352_(new TextComponent(
          "[VH Accelerator] Block shape snapshot failed: " + failure.getClass().getSimpleName()));
      return 0;
    }
  }
}
