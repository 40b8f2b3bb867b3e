package dev.mcmod.hdfv.neoforge.client;

import com.mojang.logging.LogUtils;

import dev.mcmod.hdfv.neoforge.paint.DecalNetwork;
import dev.mcmod.hdfv.neoforge.paint.DecalStore;
import dev.mcmod.hdfv.paint.DecalImages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;
import org.slf4j.Logger;

/**
 * Gets a picture from the player to the server, to be used for stickers.
 *
 * <p>The slow work happens off the render thread: the file dialog, the read, the size trim and the PNG
 * encode all run on a single worker. The bytes are then sent to the server, which answers whether it kept
 * the picture.
 */
public final class DecalUpload {
  private DecalUpload() {}

  private static final Logger LOGGER = LogUtils.getLogger();
  /** A single worker, because two dialogs at once would be worse than no dialog. */
  private static final ExecutorService WORK = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "hdfv sticker upload");
    // A daemon thread, so a dialog left open never keeps the game process alive on exit.
    t.setDaemon(true);
    return t;
  });
  private static final AtomicBoolean BUSY = new AtomicBoolean();

  /** The last thing that happened, shown under the pictures until something else does. */
  private static volatile Component status = Component.empty();
  /** What the server keeps, null until the server has listed it. */
  private static volatile DecalNetwork.PicturesPayload pictures;
  /** Which checksum was just handed to the server, so that the answer can be matched to the question. */
  private static volatile String sending;

  /** The last status line. */
  public static Component status() {
    return status;
  }

  /** Whether a pick or an upload is under way right now. */
  public static boolean busy() {
    return BUSY.get();
  }

  /** What the server keeps, or null until the server has listed it. */
  public static DecalNetwork.PicturesPayload pictures() {
    return pictures;
  }

  /** Asks the server for the picture list again. */
  public static void refresh() {
    DecalNetwork.list();
  }

  /** Opens the native file dialog and uploads whatever is picked. */
  public static void pick() {
    // Only one pick or upload runs at a time, and a second call while busy is dropped without a
    // word. Every path that ends without sending must clear BUSY, or no later pick would ever run.
    if (!BUSY.compareAndSet(false, true)) {
      return;
    }
    if (Minecraft.getInstance().getWindow().isFullscreen()) {
      // The dialog is drawn by the operating system beside the game, and a full screen game may hide it.
      status = Component.translatableWithFallback(
          "hdfv.decal.fullscreen",
          "The file dialog may open behind the game in full screen: you can drop a picture on this screen instead");
    }
    // Read on the calling thread and captured by the task.
    String title = Language.getInstance().getOrDefault("hdfv.decal.pick", "Pick a picture for stickers");
    WORK.execute(() -> {
      String chosen;
      // The stack frame is popped when the try ends; the filter strings only need to live through
      // the dialog call.
      try (MemoryStack stack = MemoryStack.stackPush()) {
        String[] patterns = {"*.png", "*.jpg", "*.jpeg", "*.bmp", "*.gif"};
        PointerBuffer filters = stack.mallocPointer(patterns.length);
        for (String p : patterns) {
          filters.put(stack.UTF8(p));
        }
        filters.flip();
        chosen = TinyFileDialogs.tinyfd_openFileDialog(
            title, null, filters, "PNG, JPEG, BMP, GIF", false);
      } catch (Throwable t) {
        // The native dialog failed; dropping a file on the screen still works.
        LOGGER.warn("The file dialog could not open: {}", t.toString());
        status = Component.translatableWithFallback(
            "hdfv.decal.no_dialog", "The file dialog could not open: drop a picture on this screen instead");
        chosen = null;
      }
      // Null means the dialog was cancelled or failed, and nothing will be sent, so BUSY is
      // cleared here.
      if (chosen == null) {
        BUSY.set(false);
        return;
      }
      send(Path.of(chosen));
    });
  }

  /** Uploads the first regular file that was dropped on the window, if there is one. */
  public static boolean dropped(List<Path> files) {
    for (Path f : files) {
      if (!Files.isRegularFile(f)) {
        continue;
      }
      upload(f);
      return true;
    }
    return false;
  }

  /** Reads, trims and uploads one file, off the render thread, with one upload at a time allowed. */
  public static void upload(Path file) {
    if (!BUSY.compareAndSet(false, true)) {
      return;
    }
    WORK.execute(() -> send(file));
  }

  private static void send(Path file) {
    // Read once, so both limits come from the same listing. Until the server has listed, the
    // limits are 1024 pixels a side and 1024 * 1024 = 1,048,576 bytes.
    DecalNetwork.PicturesPayload limits = pictures;
    int side = limits != null ? limits.maxSide() : 1024;
    int bytes = limits != null ? limits.maxBytes() : 1024 * 1024;
    try {
      DecalImages.Prepared p = DecalImages.prepare(file, side);
      // An oversized result is refused here, with the same message as the server's TOO_LARGE
      // answer, and is never sent.
      if (p.png().length > bytes) {
        status = refused(DecalStore.Refusal.TOO_LARGE.ordinal());
        BUSY.set(false);
        return;
      }
      // The send happens on the client thread. BUSY stays set until uploaded() gets the answer for
      // this checksum.
      Minecraft.getInstance().execute(() -> {
        sending = p.sha();
        status = Component.translatableWithFallback(
            "hdfv.decal.sending", "Uploading %s (%s x %s)...",
            file.getFileName().toString(), p.width(), p.height());
        DecalNetwork.upload(p.sha(), p.png());
      });
    } catch (IOException | RuntimeException e) {
      // Files that are not pictures may fail with runtime exceptions as well as with I/O errors.
      LOGGER.info("Not a picture for stickers: {} ({})", file, e.toString());
      status = Component.translatableWithFallback(
          "hdfv.decal.not_image", "%s is not a picture", file.getFileName().toString());
      BUSY.set(false);
    }
  }

  public static void uploaded(String sha, int refusal, int width, int height) {
    // Only the answer for the checksum just sent clears BUSY, but any answer still updates the
    // status.
    if (sha.equals(sending)) {
      sending = null;
      BUSY.set(false);
    }
    // A negative refusal means the server kept the picture; otherwise it is an ordinal of
    // DecalStore.Refusal.
    if (refusal < 0) {
      status = Component.translatableWithFallback("hdfv.decal.uploaded", "Uploaded (%s x %s)", width, height);
    } else {
      status = refused(refusal);
    }
    if (Minecraft.getInstance().player != null) {
      Minecraft.getInstance().player.displayClientMessage(status, true);
    }
    if (refusal < 0) {
      // A picture that the server kept belongs in the list, which the player may still be holding open.
      refresh();
    }
  }

  public static void listed(DecalNetwork.PicturesPayload payload) {
    pictures = payload;
  }

  private static Component refused(int refusal) {
    DecalStore.Refusal[] all = DecalStore.Refusal.values();
    // An ordinal out of range falls back to FAILED, so an unknown answer still shows a message.
    DecalStore.Refusal r = refusal >= 0 && refusal < all.length ? all[refusal] : DecalStore.Refusal.FAILED;
    // The key is built from the lower-cased name, so TOO_LARGE looks up
    // "hdfv.decal.refused.too_large".
    return Component.translatableWithFallback("hdfv.decal.refused." + r.name().toLowerCase(Locale.ROOT),
        switch (r) {
          case DISABLED -> "This server does not take pictures";
          case NOT_PNG -> "The picture could not be read";
          case TOO_LARGE -> "The picture is too large";
          case TOO_WIDE -> "The picture is too wide";
          case HASH -> "The picture was damaged on the way";
          case PLAYER_QUOTA -> "You have uploaded as many pictures as the server allows";
          case SERVER_QUOTA -> "The server holds as many pictures as it allows";
          case FAILED -> "The server could not keep the picture";
        });
  }
}
