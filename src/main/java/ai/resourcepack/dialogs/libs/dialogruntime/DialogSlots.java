package ai.resourcepack.dialogs.libs.dialogruntime;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Item slots in dialogs, keyed by {@code K} for the dialog they are on. A click picks a stack up
 * (it stays in its slot, shown as held); the next click puts it down on another slot, merging with
 * a like stack or swapping with another, as the containers and the gate allow.
 *
 * <p>The player's own inventory and ender chest are {@value #INVENTORY} and
 * {@value #ENDER_CHEST}; any other container is registered by name.</p>
 */
public final class DialogSlots<K> {
    public static final String INVENTORY = "inventory", ENDER_CHEST = "enderchest";

    private static final Pattern NAME = Pattern.compile("[a-z0-9_.-]{1,48}");
    private static final Pattern KEY = Pattern.compile("([a-z0-9_.-]{1,48}):(\\d{1,3})");

    /** The player's own containers; every take and place is allowed there. */
    private static final SlotContainer OWN = Player::getInventory, ENDER = Player::getEnderChest;

    /** A slot: the container it is in, and its number there. */
    public record Key(String container, int slot) {
        /** {@code <container>:<slot>}, as a slot click names it. */
        public static Optional<Key> parse(String text) {
            Matcher m = KEY.matcher(text.toLowerCase(Locale.ROOT));
            return m.matches() ? Optional.of(new Key(m.group(1), Integer.parseInt(m.group(2)))) : Optional.empty();
        }

        @Override
        public String toString() {
            return container + ":" + slot;
        }
    }

    /** Asked before a stack moves; false stops the move. {@code onto} is null on an empty slot. */
    @FunctionalInterface
    public interface Gate<K> {
        boolean allow(Player player, K dialog, Key from, Key to, ItemStack moving, ItemStack onto);
    }

    /** The slot a player picked a stack up from, on the dialog it was picked up on. */
    private record Held<K>(K dialog, Key key) {
    }

    private final Plugin plugin;
    private final Map<String, SlotContainer> containers = new ConcurrentHashMap<>();
    private final Map<UUID, Held<K>> held = new ConcurrentHashMap<>();
    private volatile Gate<K> gate = (player, dialog, from, to, moving, onto) -> true;

    public DialogSlots(Plugin plugin) {
        this.plugin = plugin;
    }

    public void gate(Gate<K> gate) {
        this.gate = gate;
    }

    /**
     * Registers a container under {@code name} (case ignored); null removes it. False for a name a
     * slot click cannot carry, or one of the player's own.
     */
    public boolean register(String name, SlotContainer container) {
        String key = name.toLowerCase(Locale.ROOT);
        if (!NAME.matcher(key).matches() || key.equals(INVENTORY) || key.equals(ENDER_CHEST)) return false;
        if (container == null) containers.remove(key);
        else containers.put(key, container);
        return true;
    }

    /** A dialog with slots is drawn; a stack held on another dialog is put down. */
    public void shown(Player player, K dialog, boolean same) {
        if (!same) held.remove(player.getUniqueId());
    }

    /** What lies in each slot for this player; null for an empty or unknown slot. */
    public Function<Key, ItemStack> reader(Player player) {
        return key -> {
            Inventory inventory = inventory(player, key);
            return inventory == null ? null : inventory.getItem(key.slot());
        };
    }

    /** The slot the player holds a stack from on this dialog. */
    public Optional<Key> held(Player player, K dialog) {
        Held<K> h = held.get(player.getUniqueId());
        return h != null && h.dialog().equals(dialog) ? Optional.of(h.key()) : Optional.empty();
    }

    /** A click on a slot: picks its stack up, or puts the held one down there. */
    public void click(Player player, K dialog, Key key) {
        UUID id = player.getUniqueId();
        Optional<Key> from = held(player, dialog);
        try {
            if (from.isEmpty()) {
                Inventory inventory = inventory(player, key);
                ItemStack there = inventory == null ? null : inventory.getItem(key.slot());
                if (!empty(there) && container(key).mayTake(player, key.slot(), there))
                    held.put(id, new Held<>(dialog, key));
                return;
            }
            held.remove(id);
            // A click on the held slot itself puts the stack back down.
            if (!from.get().equals(key)) move(player, dialog, from.get(), key);
        } catch (RuntimeException e) {
            // Another plug-in's container failed. Every check runs before a stack is set, so
            // nothing was half moved.
            plugin.getLogger().warning("A dialog container failed on a slot click: " + e);
        }
    }

    private void move(Player player, K dialog, Key from, Key to) {
        Inventory a = inventory(player, from), b = inventory(player, to);
        if (a == null || b == null) return;
        SlotContainer source = container(from), target = container(to);
        ItemStack moving = a.getItem(from.slot()), there = b.getItem(to.slot());
        if (empty(moving)) return;
        ItemStack onto = empty(there) ? null : there;
        boolean merge = onto != null && onto.isSimilar(moving), swap = onto != null && !merge;
        // A swap moves both ways, so the stack there must also be free to go where this one was.
        if (!source.mayTake(player, from.slot(), moving) || !target.mayPlace(player, to.slot(), moving)
                || swap && (!target.mayTake(player, to.slot(), onto) || !source.mayPlace(player, from.slot(), onto))
                || !gate.allow(player, dialog, from, to, moving, onto)) return;
        if (merge) {
            int n = Math.min(moving.getAmount(), onto.getMaxStackSize() - onto.getAmount());
            if (n <= 0) return;
            onto.setAmount(onto.getAmount() + n);
            moving.setAmount(moving.getAmount() - n);
            b.setItem(to.slot(), onto);
            a.setItem(from.slot(), moving.getAmount() > 0 ? moving : null);
        } else {
            b.setItem(to.slot(), moving);
            a.setItem(from.slot(), onto);
        }
        source.changed(player);
        if (target != source) target.changed(player);
    }

    /** Puts down whatever the player held, as their session ends or the screen goes. */
    public void forget(Player player) {
        held.remove(player.getUniqueId());
    }

    private SlotContainer container(Key key) {
        return switch (key.container()) {
            case INVENTORY -> OWN;
            case ENDER_CHEST -> ENDER;
            default -> containers.get(key.container());
        };
    }

    /** The inventory a slot is in for this viewer; null when there is no such slot. */
    private Inventory inventory(Player player, Key key) {
        SlotContainer container = container(key);
        Inventory inventory = container == null ? null : container.inventory(player);
        return inventory != null && key.slot() < inventory.getSize() ? inventory : null;
    }

    private static boolean empty(ItemStack stack) {
        return stack == null || stack.getType().isAir() || stack.getAmount() <= 0;
    }
}
