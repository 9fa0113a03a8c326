package ai.resourcepack.dialogs.core.drawn;

import ai.resourcepack.dialogs.core.Engine;
import ai.resourcepack.dialogs.core.placeholder.Text;
import ai.resourcepack.dialogs.core.platform.Platform;
import ai.resourcepack.dialogs.libs.common.host.PackUploader;
import ai.resourcepack.dialogs.libs.common.scheduler.Tasks;
import ai.resourcepack.dialogs.libs.common.shader.MergedShaders;
import ai.resourcepack.dialogs.libs.common.shader.ShaderClashes;
import ai.resourcepack.dialogs.libs.common.shader.ShaderWatch;
import ai.resourcepack.dialogs.libs.common.shader.SiblingPacks;
import ai.resourcepack.dialogs.libs.dialogruntime.DialogHiddenButton;
import ai.resourcepack.dialogs.libs.dialogruntime.DialogShaderRevision;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Builds the drawn-dialog resource pack: every {@code <namespace>/<id>/pack/} folder under the
 * drawn root, combined into one zip. {@code pack_format} is the highest one found, and
 * {@code min_format}/{@code max_format} and {@code supported_formats} carry the whole range.
 * The zip is either uploaded to a pack host or served from this server's own port.
 */
public final class DrawnPack {

    static final String SAMPLES = "samples";

    /**
     * A name-based UUID, identical on every start, so isPack and removeResourcePack match packs
     * sent in earlier sessions.
     */
    private static final UUID PACK_ID =
            UUID.nameUUIDFromBytes("dialogengine:drawn".getBytes(StandardCharsets.UTF_8));

    private final Engine engine;

    /**
     * Read by the upload worker and the download threads. Set together with sha1.
     */
    private volatile byte[] zip;
    private volatile String sha1;
    /** The {@link #sha1} confirmed to sit on the pack host; {@code null} until an upload succeeds. */
    private volatile String hosted;
    /** A build whose upload failed; retried every 6 hours. {@code null} once an upload of it
     * succeeds. */
    private volatile String failed;
    /** Players offered the pack while its upload was still pending: they are sent it once the
     * upload ends. */
    private final Set<UUID> awaitingUpload = ConcurrentHashMap.newKeySet();
    /** The upload worker: one daemon thread, created the first time there is something to upload,
     * kept alive so the retries keep their schedule. */
    private ScheduledExecutorService uploads;
    /** Built together with the upload worker. */
    private PackUploader uploader;

    /** The running pack server and the port and bind address it was started with: only a change
     * to either is worth a restart. */
    private Served server;
    /**
     * -1 means no server is running.
     */
    private int servedPort = -1;
    private String servedBind;

    /** Some of the pack came from dialogs that are not bundled samples. Decides whether the pack
     * is offered to every player or only to the ones it was offered to before. */
    private boolean ownDialogs;

    /** A key action opens a drawn dialog: players must get the pack offered on join. */
    private volatile boolean onKey;

    /** Players already offered the pack this session. */
    private final Set<UUID> offered = ConcurrentHashMap.newKeySet();

    private static final String LABEL = "Dialog Engine's drawn dialog pack";

    /** The lowest pack format a pack with hidden-button overlays is given. */
    private static final int MIN_FORMAT = 64;

    /** Watches the shader files of this and other plugins' packs. */
    private ShaderWatch shaders;
    private boolean merged;

    /** The shader files {@link #build} put in the pack, as published through
     * {@link SiblingPacks#changed}. Empty until the first build. */
    private volatile Map<String, String> ownShaders = Map.of();

    /** A sibling pack was carrying the shaders above this one when the pack was last built. */
    private boolean carriedAbove;

    /** The built pack carries core shaders. */
    private volatile boolean holdsShaders;

    /**
     * The inputs of the last build. Null until build() runs.
     */
    private File lastRoot;
    private boolean lastHiddenButtons;

    /** Item pictures from other plugins' packs shown in drawn item slots. */
    private final ItemPictures pictures = new ItemPictures();

    /** What the item pack folders held when {@link #pictures} last read them; empty before that
     * and when item pictures are off. */
    private String picturesFingerprint = "";

    public DrawnPack(Engine engine) {
        this.engine = engine;
    }

    /**
     * Created on first use. synchronized keeps it to one ShaderWatch.
     */
    private synchronized ShaderWatch shaders() {
        if (shaders != null) return shaders;
        shaders = new ShaderWatch(engine.plugin(), new ShaderWatch.Host() {
            public String displayName() {
                return "Dialog Engine";
            }

            public String permission() {
                return "dialogengine.shaders";
            }

            public boolean mergeEnabled() {
                return engine.plugin().getConfig().getBoolean("shaders.merge", true);
            }

            public boolean notifyPlayers() {
                return engine.plugin().getConfig().getBoolean("shaders.notify-players", true);
            }

            public void say(Player player, String mini) {
                Engine.tell(player, "<#3670f8>Dialog Engine</#3670f8> <dark_gray>»</dark_gray> <gray>" + Text.MM.escapeTags(mini));
            }
        });
        return shaders;
    }

    /**
     * Scans the shader sources after the given delay and rebuilds the pack when they changed.
     * When they did not, the item pack folders are fingerprinted off the main thread and the
     * pack is rebuilt if those changed instead.
     */
    public void watchLater(long delayTicks) {
        shaders().scanLater(delayTicks, changed -> {
            // Null until build() has run once: there are no inputs to rebuild from.
            if (lastRoot == null) return;
            if (changed) rebuild();
            else if (itemPicturesOn()) {
                Path own = engine.plugin().getDataFolder().toPath();
                List<Path> others = otherFolders();
                String before = picturesFingerprint;
                // The fingerprint walks other plugins' folders, so it runs off the main thread.
                // Back on the global thread it rebuilds only if no build has reset
                // picturesFingerprint since before was taken.
                Tasks.async(engine.plugin(), () -> {
                    if (ItemPictures.fingerprint(ItemPictures.locate(own, others)).equals(before)
                            || !engine.plugin().isEnabled()) return;
                    Tasks.global(engine.plugin(), () -> {
                        if (lastRoot != null && before.equals(picturesFingerprint)) rebuild();
                    });
                });
            }
        });
    }

    /**
     * Builds the pack again from the last inputs and, when it changed, offers it again through
     * {@link #sendAll()}.
     */
    private void rebuild() {
        String before = sha1;
        build(lastRoot, lastHiddenButtons);
        if (!Objects.equals(before, sha1)) sendAll();
    }

    /** The shader files this plugin put in its pack. Empty before the first build. */
    public Map<String, String> ownShaders() {
        return ownShaders;
    }

    /** Another sibling pack changed its shader files: rescan and rebuild when that matters here.
     * A no-op before the first build. */
    public void siblingsChanged() {
        if (lastRoot == null) return;
        boolean changed = shaders().scanNow();
        // A sibling starting or stopping to carry the shaders above this pack changes what it carries.
        if (changed || carriedAbove != SiblingPacks.carriedAbove(engine.plugin())) rebuild();
    }

    /** Publishes the shader files of the latest build to sibling packs when they changed. */
    private void ownShaders(Map<String, String> now) {
        // Siblings are notified only when the shader set really changes.
        if (now.equals(ownShaders)) return;
        ownShaders = now;
        SiblingPacks.changed(engine.plugin());
    }

    /** The item pictures drawn from other plugins' packs. */
    public ItemPictures pictures() {
        return pictures;
    }

    private boolean itemPicturesOn() {
        return cfg().getBoolean("item-pictures", true);
    }

    /** The item packs found in this plugin's folder and every other plugin's folder. */
    private List<Path> itemPacks() {
        return ItemPictures.locate(engine.plugin().getDataFolder().toPath(), otherFolders());
    }

    private List<Path> otherFolders() {
        List<Path> others = new ArrayList<>();
        // An identity check leaves this plugin's own folder out.
        for (Plugin other : engine.plugin().getServer().getPluginManager().getPlugins())
            if (other != engine.plugin()) others.add(other.getDataFolder().toPath());
        return others;
    }

    /** Puts other plugins' item pictures into the icon fonts {@code files} carry. When
     * {@code pack.item-pictures} is off or the pack carries no icon font, the pictures are
     * cleared instead. */
    private void addItemPictures(Map<String, byte[]> files) {
        // The pictures are cleared and the fingerprint reset when the feature is off or no file
        // matches ICON_FONT.
        if (!itemPicturesOn() || files.keySet().stream().noneMatch(n -> ItemPictures.ICON_FONT.matcher(n).matches())) {
            pictures.build(Map.of(), List.of(), engine.plugin().getLogger());
            picturesFingerprint = "";
            return;
        }
        List<Path> packs = itemPacks();
        // Taken before the pictures are read, so a change made during the read shows up as a
        // difference on the next scan.
        picturesFingerprint = ItemPictures.fingerprint(packs);
        try {
            ItemPictures.Built built = pictures.build(files, packs, engine.plugin().getLogger());
            if (built.found() > 0)
                engine.plugin().getLogger().info("Drawn dialogs show " + built.drawn()
                        + " items from other packs in item slots"
                        + (built.drawn() < built.found() ? " (" + (built.found() - built.drawn())
                        + " more did not fit)" : "") + ", read from " + built.packs().size()
                        + " pack" + (built.packs().size() == 1 ? "" : "s") + ".");
            else engine.plugin().getLogger().info("Drawn dialogs found no custom item pictures to show in item slots ("
                    + (built.packs().isEmpty() ? "no resource pack in other plugins' folders"
                    : "read " + built.packs().size() + " pack" + (built.packs().size() == 1 ? "" : "s")
                    + ", none with a flat item") + "). Put the pack your players get in " + engine.plugin().getDataFolder().getName()
                    + "/item-packs/ to show its items.");
        } catch (RuntimeException | LinkageError e) {
            // An item picture is never worth not serving the rest of the pack.
            engine.plugin().getLogger().warning("Could not draw other plugins' items for drawn dialogs: " + e);
        }
    }

    /** The pack carries merged shaders and sits above the other packs. */
    public boolean merged() {
        return merged && zip != null;
    }

    /** Whether this plugin's pack carries {@code id} (or carries no shaders of its own). */
    public boolean carries(String id) {
        return !holdsShaders || shaders().carries(id);
    }

    /** Whether the built pack carries core shaders. */
    public boolean holdsShaders() {
        return holdsShaders;
    }

    /** Whether an enabled plugin ranks above this one among the sibling packs. */
    private boolean higherSibling() {
        int mine = SiblingPacks.rank(engine.plugin().getName());
        for (Plugin other : engine.plugin().getServer().getPluginManager().getPlugins())
            if (other.isEnabled() && SiblingPacks.rank(other.getName()) > mine) return true;
        return false;
    }

    /** Passes a joining player on to the shader watch, which may tell them about shader issues. */
    public void tellOnJoin(Player player) {
        shaders().onJoin(player);
    }

    private ConfigurationSection cfg() {
        ConfigurationSection c = engine.plugin().getConfig().getConfigurationSection("pack");
        // Creates the section when it is missing, so lookups fall back to their defaults.
        return c != null ? c : engine.plugin().getConfig().createSection("pack");
    }

    /** The pack host the drawn pack is uploaded to and sent from. */
    private String hostUrl() {
        return cfg().getString("host-url", "https://packs.host.example");
    }

    /**
     * Collects every pack under {@code drawnRoot} and builds the zip. Files at the same path are
     * combined by {@link #combine}.
     *
     * @param hiddenButtons whether the hidden-button overlays and their files go into the pack
     */
    public void build(File drawnRoot, boolean hiddenButtons) {
        // Recorded first, so rebuild() and the watchers reuse exactly these inputs.
        lastRoot = drawnRoot;
        lastHiddenButtons = hiddenButtons;
        shaders().scanNow();
        // Sorted paths plus the zero entry times set below make the zip bytes, and so sha1, depend
        // only on the inputs. Identical inputs give an identical sha1, which is how rebuild()
        // tells that nothing changed.
        Map<String, byte[]> files = new TreeMap<>();
        JsonArray overlays = new JsonArray();
        int format = 0;
        // MAX_VALUE marks that no pack.mcmeta or overlay gave a range. The range fields are then
        // left out of the built pack.mcmeta.
        int min = Integer.MAX_VALUE;
        int max = 0;
        boolean own = false;
        Map<String, Map<Integer, Integer>> moves = DrawnGlyphs.moves(drawnRoot);

        File[] namespaces = drawnRoot.listFiles(File::isDirectory);
        if (namespaces != null) for (File ns : namespaces) {
            File[] dirs = ns.listFiles(File::isDirectory);
            if (dirs == null) continue;
            for (File dir : dirs) {
                Path pack = dir.toPath().resolve("pack");
                if (!Files.isDirectory(pack)) continue;
                // The flag is set when the folder exists, even if reading it fails later.
                if (!ns.getName().equalsIgnoreCase(SAMPLES) && !DrawnInstall.shipped(ns.toPath())) own = true;
                try (Stream<Path> walk = Files.walk(pack)) {
                    for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                        String name = pack.relativize(p).toString().replace('\\', '/');
                        byte[] bytes = Files.readAllBytes(p);
                        if (name.equals("pack.mcmeta")) {
                            // A pack.mcmeta without "pack" or "pack_format" throws here. The catch
                            // below skips the rest of that folder, but files already merged from
                            // it stay in the pack.
                            JsonObject meta = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                            JsonObject packObj = meta.getAsJsonObject("pack");
                            int f = packObj.get("pack_format").getAsInt();
                            format = Math.max(format, f);
                            // A source with pack_format 34 and no min_format or max_format widens
                            // the range by 34 at both ends.
                            min = Math.min(min, packObj.has("min_format") ? major(packObj.get("min_format")) : f);
                            max = Math.max(max, packObj.has("max_format") ? major(packObj.get("max_format")) : f);
                            // Keep every overlay entry the sources declare.
                            if (meta.has("overlays"))
                                for (JsonElement e : meta.getAsJsonObject("overlays").getAsJsonArray("entries")) {
                                    // Gson compares JsonElements by content, so only an entry
                                    // identical to one already kept is dropped.
                                    if (!overlays.contains(e)) overlays.add(e);
                                    JsonObject o = e.getAsJsonObject();
                                    if (o.has("min_format")) min = Math.min(min, major(o.get("min_format")));
                                    if (o.has("max_format")) max = Math.max(max, major(o.get("max_format")));
                                }
                        } else if (name.equals("pack.png")) {
                            // The pack icon is left out.
                        } else {
                            // Glyph moves are keyed by "namespace/id" of the dialog folder.
                            Map<Integer, Integer> move = moves.get(ns.getName() + "/" + dir.getName());
                            if (move != null && name.equals("assets/minecraft/font/default.json")) {
                                JsonObject font = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                                bytes = DrawnGlyphs.moveFont(font, move).toString().getBytes(StandardCharsets.UTF_8);
                            }
                            // listFiles returns folders in no guaranteed order, so which copy
                            // counts as the earlier one for combine is not fixed.
                            files.merge(name, bytes, (had, mine) -> combine(name, had, mine));
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    engine.plugin().getLogger().warning("Drawn dialog pack " + ns.getName() + "/" + dir.getName()
                            + " could not be read: " + e.getMessage());
                }
            }
        }

        // The hidden-button overlays and their files; an overlay directory the sources already
        // declare is not declared twice.
        if (hiddenButtons) {
            for (DialogHiddenButton.Overlay overlay : DialogHiddenButton.overlays()) {
                JsonObject entry = new JsonObject();
                JsonObject range = new JsonObject();
                // Both the "formats" range and min_format/max_format are written for each overlay.
                range.addProperty("min_inclusive", overlay.minFormat());
                range.addProperty("max_inclusive", overlay.maxFormat());
                entry.add("formats", range);
                entry.addProperty("min_format", overlay.minFormat());
                entry.addProperty("max_format", overlay.maxFormat());
                entry.addProperty("directory", overlay.directory());
                boolean declared = false;
                for (JsonElement e : overlays)
                    declared |= e.isJsonObject() && e.getAsJsonObject().has("directory")
                            && overlay.directory().equals(e.getAsJsonObject().get("directory").getAsString());
                if (!declared) overlays.add(entry);
                // The range widens even when a source already declared the overlay's directory.
                min = Math.min(min, overlay.minFormat());
                max = Math.max(max, overlay.maxFormat());
            }
            for (Map.Entry<String, byte[]> file : DialogHiddenButton.files().entrySet())
                files.merge(file.getKey(), file.getValue(),
                        (had, mine) -> combine(file.getKey(), had, mine));
            // Any pack with hidden buttons gets pack_format 64 or higher.
            format = Math.max(format, MIN_FORMAT);
        }

        // Set before the empty check, so it follows the folders found even when none of them
        // yielded a file.
        ownDialogs = own;
        addItemPictures(files);

        // An empty pack clears zip and sha1. A running server keeps listening and answers 404.
        if (files.isEmpty()) {
            zip = null;
            sha1 = null;
            holdsShaders = false;
            ownShaders(Map.of());
            return;
        }

        JsonObject packObj = new JsonObject();
        packObj.addProperty("pack_format", format);
        // Example: sources with pack_format 34 and 46, and hidden buttons with an overlay 64..70,
        // give pack_format 64, min_format 34 and max_format 70.
        if (min != Integer.MAX_VALUE) {
            // Both the older and the newer range fields, never narrower than pack_format.
            JsonObject supported = new JsonObject();
            supported.addProperty("min_inclusive", Math.min(min, format));
            supported.addProperty("max_inclusive", Math.max(max, format));
            packObj.add("supported_formats", supported);
            packObj.addProperty("min_format", Math.min(min, format));
            packObj.addProperty("max_format", Math.max(max, format));
        }
        packObj.addProperty("description", "Dialog Engine: drawn dialogs");
        JsonObject meta = new JsonObject();
        meta.add("pack", packObj);
        if (!overlays.isEmpty()) {
            JsonObject o = new JsonObject();
            o.add("entries", overlays);
            meta.add("overlays", o);
        }
        files.put("pack.mcmeta", meta.toString().getBytes(StandardCharsets.UTF_8));

        Map<String, byte[]> withMerge = shaders().merge(LABEL, files, MIN_FORMAT).orElse(null);
        Map<String, byte[]> zipped = withMerge != null ? withMerge : files;

        // A sibling carrying the shaders above this pack takes the core shaders out of it; below
        // a higher-ranked sibling only the lone stages go.
        ownShaders(SiblingPacks.shaderFiles(files));
        carriedAbove = SiblingPacks.carriedAbove(engine.plugin());
        if (carriedAbove) zipped = MergedShaders.withoutCoreShaders(zipped);
        else if (higherSibling()) zipped = MergedShaders.withoutLoneStages(zipped);

        // Decided after stripping, so it reflects what the zip really carries.
        holdsShaders = MergedShaders.hasCoreShaders(zipped);
        merged = withMerge != null && holdsShaders && shaders().aboveOthers();
        // Check what the pack actually carries against the other plugins' packs.
        shaders().check(Map.of(LABEL, ShaderClashes.inFiles(zipped)));
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(bytes)) {
                for (Map.Entry<String, byte[]> entry : zipped.entrySet()) {
                    ZipEntry z = new ZipEntry(entry.getKey());
                    // Every entry gets time 0, so the same files always zip to the same bytes and
                    // the same sha1.
                    z.setTime(0);
                    out.putNextEntry(z);
                    out.write(entry.getValue());
                    out.closeEntry();
                }
            }
            zip = bytes.toByteArray();
            sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip));
        } catch (Exception e) {
            zip = null;
            sha1 = null;
            engine.plugin().getLogger().warning("Could not build the drawn dialog pack: " + e.getMessage());
        }
        // Without own dialogs and with no server running, nothing listens until a send() calls
        // serve().
        if (uploading()) upload();
        else if (ownDialogs || server != null) serve();
    }

    // ---------------------------------------------------------------------
    // Distribution
    // ---------------------------------------------------------------------

    /**
     * Whether the built zip goes to the pack host instead of being served from here: the pack
     * is sent, no {@code pack.url} is set, and either {@code pack.host} is not {@code serve}
     * or, without {@code pack.host}, no {@code pack.public-host} is set.
     */
    private boolean uploading() {
        if (!cfg().getBoolean("send", true)) return false;
        if (!cfg().getString("url", "").isBlank()) return false;
        // Passing true to contains ignores defaults, so only a pack.host written in the config
        // takes this branch.
        if (cfg().contains("host", true))
            return !cfg().getString("host", "upload").equalsIgnoreCase("serve");
        return cfg().getString("public-host", "").isBlank();
    }

    /**
     * Hands the current zip to the upload worker unless it is already hosted. The first call
     * creates the worker and schedules a check of the current build every 6 hours.
     */
    private synchronized void upload() {
        // Locals keep the checked pair and the pair handed to the worker the same.
        byte[] bytes = zip;
        String sum = sha1;
        if (bytes == null || sum == null || sum.equals(hosted)) return;
        if (uploads == null) {
            uploads = Executors.newSingleThreadScheduledExecutor(daemon("DialogEngine pack upload"));
            uploader = new PackUploader(hostUrl(),
                    "DialogEngine/" + engine.plugin().getDescription().getVersion());
            // Keeps the current build on the host even if the host drops it.
            uploads.scheduleWithFixedDelay(() -> {
                        // Re-reads sha1, so a rebuild made since is picked up.
                        String s = sha1;
                        byte[] b = zip;
                        if (s != null && b != null) ensure(s, b);
                    }, 6, 6, TimeUnit.HOURS);
        }
        uploads.execute(() -> ensure(sum, bytes));
    }

    /** Makes sure one build sits on the host, then sends the current build to the players who
     * were waiting for the upload. */
    private void ensure(String sum, byte[] bytes) {
        try {
            uploader.ensure(sum, bytes, "the drawn dialog pack");
            // Read before hosted is set, so the recovery message is logged only for a build that
            // had failed before.
            boolean wasFailing = sum.equals(failed);
            hosted = sum;
            if (wasFailing) {
                failed = null;
                engine.plugin().getLogger().info("The drawn dialog pack is on " + hostUrl() + " now: players are sent it from there.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        } catch (IOException | RuntimeException e) {
            // A failed recheck of a build already confirmed on the host leaves it hosted, logs
            // nothing and returns before the waiting players.
            if (sum.equals(hosted)) return;
            // The warning is logged once per build, not on every 6-hour retry.
            if (!sum.equals(failed)) {
                failed = sum;
                engine.plugin().getLogger().warning("Could not put the drawn dialog pack on " + hostUrl() + " ("
                        + e.getMessage() + "), so this server serves it on port " + cfg().getInt("port", 8165)
                        + " meanwhile. The upload is tried again every 6 hours.");
            }
        }
        // Only a build that is still current is sent to the waiting players.
        if (!sum.equals(sha1)) return;
        // Iterates a copy and removes each id before scheduling its send, so ids added meanwhile
        // are neither lost nor sent twice in this pass.
        for (UUID id : List.copyOf(awaitingUpload)) {
            Player player = Bukkit.getPlayer(id);
            awaitingUpload.remove(id);
            if (player == null) continue;
            try {
                Tasks.on(engine.plugin(), player, () -> {
                    if (player.isOnline() && !send(player)) refusedBeforeSent(player);
                });
            } catch (IllegalStateException | IllegalArgumentException disabled) {
                // Ends the loop. Ids not yet reached stay in awaitingUpload for a later ensure().
                return;
            }
        }
    }

    /** A player who waited for the upload but could not be sent the pack gets a failed-download
     * status instead. */
    private void refusedBeforeSent(Player player) {
        engine.packStatus(player, PACK_ID, "FAILED_DOWNLOAD");
    }

    /** Whether the pack is offered to players when they join. */
    public boolean onJoin() {
        return ownDialogs || onKey;
    }

    /** Sets whether a key action opens a drawn dialog directly. */
    public void onKey(boolean direct) {
        this.onKey = direct;
    }

    /** Whether there is a pack to send and this player has not been offered it yet. */
    public boolean needs(Player player) {
        return zip != null && cfg().getBoolean("send", true) && !offered.contains(player.getUniqueId());
    }

    /** The player refused the pack; they no longer count as offered. */
    public void refused(Player player) {
        offered.remove(player.getUniqueId());
    }

    /** Forgets that the player was offered the pack. */
    public void forget(Player player) {
        offered.remove(player.getUniqueId());
    }

    public static boolean isPack(UUID id) {
        return PACK_ID.equals(id);
    }

    /**
     * Offers the pack to the player. Returns whether the offer went out, or is queued until the
     * pending upload ends.
     */
    public boolean send(Player player) {
        if (zip == null || !cfg().getBoolean("send", true)) return false;
        // While the upload is pending, the player waits for it; a failed upload falls back to
        // serving the pack from here.
        if (uploading() && !sha1.equals(hosted) && !sha1.equals(failed)) {
            offered.add(player.getUniqueId());
            awaitingUpload.add(player.getUniqueId());
            upload();
            return true;
        }
        serve();
        // Hosting with no server means the bind failed. The player is not marked offered, so
        // needs() stays true.
        if (hosting() && server == null) return false;
        offered.add(player.getUniqueId());
        try {
            String prompt = Platform.legacy(Text.MM.deserialize(
                    cfg().getString("prompt", "<gray>This server's menus are drawn with a small resource pack.")));
            // parseHex turns the 40-hex-digit SHA-1 into the 20 bytes the client checks the
            // download against.
            player.addResourcePack(PACK_ID, url(),
                    HexFormat.of().parseHex(sha1), prompt, cfg().getBoolean("required", false));
            return true;
        } catch (RuntimeException e) {
            engine.plugin().getLogger().warning("Could not send the drawn dialog pack to " + player.getName() + ": " + e.getMessage());
            // Unmarked so needs() offers the pack again later.
            offered.remove(player.getUniqueId());
            return false;
        }
    }

    /** Whether the player was offered the pack this session. */
    public boolean sentTo(Player player) {
        return offered.contains(player.getUniqueId());
    }

    /**
     * Removes the pack from the player and offers it again. {@code false} when there is no pack
     * or the player was never offered it.
     */
    public boolean resend(Player player) {
        if (zip == null || !offered.contains(player.getUniqueId())) return false;
        try {
            player.removeResourcePack(PACK_ID);
        } catch (RuntimeException ignored) {
            // Nothing to remove: send tells whether the offer went.
        }
        return send(player);
    }

    /** Offers the pack to every online player who should have it: everyone when the pack holds
     * own dialogs, otherwise the players already offered it. */
    public void sendAll() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Without own dialogs, only players offered the pack before get it again.
            if (!ownDialogs && !offered.contains(p.getUniqueId())) continue;
            send(p);
        }
    }

    public synchronized void stop() {
        if (uploads != null) uploads.shutdownNow();
        uploads = null;
        awaitingUpload.clear();
        if (server != null) server.close();
        server = null;
        servedPort = -1;
        servedBind = null;
    }

    // ---------------------------------------------------------------------

    /** Size of the worker pool that answers pack downloads. */
    private static final int THREADS = 4;
    /**
     * At most 4 downloads run at once and 32 more wait. Any further connection is closed.
     */
    private static final int QUEUE = 32;
    /**
     * Applies to each read, so a slow client that keeps sending is cut only by
     * DOWNLOAD_TIMEOUT_MS.
     */
    private static final int REQUEST_TIMEOUT_MS = 10_000;

    /** Upper bound on one answering worker's whole job, from accept to close. */
    private static final long DOWNLOAD_TIMEOUT_MS = 120_000;

    private record Served(ServerSocket socket, ThreadPoolExecutor workers, ScheduledExecutorService watchdog) {
        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already shut
            }
            workers.shutdownNow();
            watchdog.shutdownNow();
        }
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    /** Hands each accepted connection to the worker pool until the socket is closed; a
     * connection the full pool rejects is closed. */
    private void accept(Served s) {
        while (!s.socket().isClosed()) {
            Socket client;
            try {
                client = s.socket().accept();
            } catch (IOException e) {
                // An IOException on an open socket is one failed accept: the loop goes on.
                if (s.socket().isClosed()) return;
                continue;
            }
            try {
                s.workers().execute(() -> answer(s, client));
            } catch (RejectedExecutionException full) {
                closeQuietly(client); // shedding is the backpressure: the client retries, or gives up
            }
        }
    }

    /** Answers one request. The read timeout drops a client that goes silent mid-request; the
     * watchdog closes the socket once the whole answer takes too long. */
    private void answer(Served s, Socket client) {
        // Scheduled before the try, so the finally always cancels it once the answer ends.
        ScheduledFuture<?> deadline = s.watchdog().schedule(
                () -> closeQuietly(client), DOWNLOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        try (client) {
            client.setSoTimeout(REQUEST_TIMEOUT_MS);
            // Read the request line and drain the headers before writing a response.
            String request = readHead(new BufferedInputStream(client.getInputStream()));
            OutputStream out = client.getOutputStream();
            // Example: "GET /drawn-ab.zip HTTP/1.1" splits into 3 parts. The path is not looked
            // at: any GET or HEAD gets the current zip.
            String[] line = request == null ? new String[0] : request.split(" ");
            // HEAD answers with GET's headers and no body.
            boolean head = line.length >= 2 && line[0].equals("HEAD");
            // Read once, so Content-Length and the bytes written agree even if a rebuild replaces
            // zip meanwhile.
            byte[] body = zip;
            if (line.length >= 2 && (head || line[0].equals("GET"))) {
                if (body == null) out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                else {
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/zip"
                            + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                    if (!head) out.write(body);
                }
            } else {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
            }
            out.flush();
        } catch (IOException ignored) {
            // timed-out or vanished client
        } finally {
            deadline.cancel(false);
        }
    }

    /** The request line, after draining the headers. {@code null} on an oversized header block,
     * which {@code answer} meets with a 405. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        String first = null;
        int total = 0;
        for (int c; (c = in.read()) >= 0; ) {
            // 8192 bytes caps the whole head, line breaks included.
            if (++total > 8192) return null;
            if (c == '\n') {
                // strip also drops the \r of a CRLF line end.
                String l = line.toString().strip();
                if (l.isEmpty()) return first;
                if (first == null) first = l;
                line.setLength(0);
            } else line.append((char) c);
        }
        return first; // EOF before the blank line: judge the request we did read
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already gone: that was what was wanted.
        }
    }

    /**
     * The URL clients are sent: a configured {@code url}, the host upload once the current build
     * is there, or this server's port on {@code public-host}, the server IP or {@code 127.0.0.1}.
     */
    public String url() {
        String configured = cfg().getString("url", "");
        if (!configured.isBlank()) return configured;
        if (uploading() && sha1 != null && sha1.equals(hosted))
            return hostUrl() + "/h/" + sha1 + ".zip";
        String host = cfg().getString("public-host", "");
        // Bukkit.getIp() is blank when the server binds all addresses.
        if (host.isBlank()) host = Bukkit.getIp().isBlank() ? "127.0.0.1" : Bukkit.getIp();
        // sha1 is in the path, so every build gets its own URL.
        return "http://" + host + ":" + cfg().getInt("port", 8165) + "/drawn-" + sha1 + ".zip";
    }

    /**
     * Whether this server serves the pack itself: the pack is sent, no {@code pack.url} is set,
     * and either nothing is uploaded or the upload of the current build failed.
     */
    private boolean hosting() {
        if (!cfg().getBoolean("send", true) || !cfg().getString("url", "").isBlank()) return false;
        // && binds tighter than ||: serve when not uploading at all, or when the current build's
        // upload is the one marked failed.
        return !uploading() || sha1 != null && sha1.equals(failed);
    }

    private synchronized void serve() {
        if (zip == null || !hosting()) return;
        int port = cfg().getInt("port", 8165);
        String bind = cfg().getString("bind", "").trim();
        // Same port and bind: the running server is kept.
        if (server != null && servedPort == port && bind.equals(servedBind)) return;
        // Restarting on a new port or bind closes only the running server: the upload worker keeps
        // its retries, and the players awaiting the upload keep waiting.
        if (server != null) server.close();
        ServerSocket socket = null;
        try {
            socket = new ServerSocket();
            // Lets a quick stop/start rebind the port.
            socket.setReuseAddress(true);
            socket.bind(bind.isEmpty() ? new InetSocketAddress(port)
                    : new InetSocketAddress(bind, port), 50);
            // AbortPolicy makes execute throw once all 4 threads are busy and 32 connections wait,
            // which accept() turns into a close.
            ThreadPoolExecutor workers = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(QUEUE), daemon("DialogEngine pack"),
                    new ThreadPoolExecutor.AbortPolicy());
            ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(daemon("DialogEngine pack watchdog"));
            Served served = new Served(socket, workers, watchdog);
            server = served;
            Thread acceptor = daemon("DialogEngine pack server").newThread(() -> accept(served));
            acceptor.start();
            // Recorded only after the bind and start succeed. On failure they keep their old
            // values or the stop() reset.
            servedPort = port;
            servedBind = bind;
            engine.plugin().getLogger().info("Serving the drawn dialog pack on port " + port + " as " + url());
            if (cfg().getString("public-host", "").isBlank() && Bukkit.getIp().isBlank())
                engine.plugin().getLogger().warning("pack.public-host is blank, so players are sent 127.0.0.1, which only works for a player on this machine. " +
                        "Set public-host, or set pack.host to upload.");
        } catch (IOException | RuntimeException e) {
            // With server null, send() refuses while hosting() holds. The socket is closed, bound or not.
            server = null;
            if (socket != null) try { socket.close(); } catch (IOException ignored) { }
            engine.plugin().getLogger().warning("Could not serve the drawn dialog pack on port " + port
                    + ": " + e.getMessage() + ". Set pack.port, or pack.url to a pack you host yourself.");
        }
    }

    // ---------------------------------------------------------------------

    private static int major(JsonElement e) {
        // Takes the first number of an array form, so [64, 2] gives 64, and a plain 46 gives 46.
        return e.isJsonArray() ? e.getAsJsonArray().get(0).getAsInt() : e.getAsInt();
    }

    // ---------------------------------------------------------------------

    /** Combines two files at the same path: shader revisions pick one, differing font files join
     * their providers, differing lang files add the missing keys, and anything else takes the
     * later copy. */
    private static byte[] combine(String name, byte[] had, byte[] mine) {
        // Shader revisions are decided before the equality check, so even identical copies go
        // through pick.
        if (DialogShaderRevision.applies(name)) return DialogShaderRevision.pick(had, mine);
        if (Arrays.equals(had, mine)) return mine;
        if (name.endsWith(".json")) {
            try {
                JsonObject a = JsonParser.parseString(new String(had, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject b = JsonParser.parseString(new String(mine, StandardCharsets.UTF_8)).getAsJsonObject();
                // Two font files at one path: keep the providers of both.
                if (name.matches("assets/[^/]+/font/[^/]+\\.json")
                        && a.has("providers") && b.has("providers")) {
                    JsonArray providers = a.getAsJsonArray("providers");
                    for (JsonElement p : b.getAsJsonArray("providers"))
                        if (!providers.contains(p)) providers.add(p);
                    return a.toString().getBytes(StandardCharsets.UTF_8);
                }
                // Two lang files at one path: the first keeps its keys, and gains the ones only
                // the second has.
                if (!name.matches("assets/[^/]+/lang/[^/]+\\.json")) return mine;
                // Example: {"a":"1"} then {"a":"2","b":"3"} gives {"a":"1","b":"3"}.
                for (Map.Entry<String, JsonElement> e : b.entrySet())
                    if (!a.has(e.getKey())) a.add(e.getKey(), e.getValue());
                return a.toString().getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException ignored) {
                // Not understood: the later copy wins.
            }
        }
        return mine;
    }

    // ---------------------------------------------------------------------

    /** Whether there is a built pack at all. */
    public boolean present() {
        return zip != null;
    }

    /**
     * Writes the built pack to {@code drawn-pack.zip} in the data folder.
     */
    public File export() throws IOException {
        File out = new File(engine.plugin().getDataFolder(), "drawn-pack.zip");
        // Overwrites any existing drawn-pack.zip.
        Files.write(out.toPath(), zip);
        return out;
    }
}
