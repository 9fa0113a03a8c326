// Stand-in for the Bukkit API enum org.bukkit.Material (Minecraft is not rebuilt): a short list of
// the game's items and a few blocks that are no items, enough for dialogs that show items.
package org.bukkit;

import java.util.Locale;

/**
 * Only a short list of materials exists, so names Bukkit knows but this list lacks give null from
 * matchMaterial and throw from valueOf.
 */
public enum Material implements Keyed {
    AIR(0), CAVE_AIR(0), VOID_AIR(0), WATER(-1), LAVA(-1), FIRE(-1),
    STONE, GRASS_BLOCK, DIRT, COBBLESTONE, OAK_PLANKS, OAK_LOG, OAK_SAPLING, SAND, GRAVEL, GLASS,
    BEDROCK, OBSIDIAN, CHEST, CRAFTING_TABLE, FURNACE, TORCH, LADDER, BOOKSHELF, TNT,
    WHITE_WOOL, RED_WOOL, BLUE_WOOL, GREEN_WOOL, YELLOW_WOOL, BLACK_WOOL,
    COAL, CHARCOAL, IRON_INGOT, GOLD_INGOT, COPPER_INGOT, NETHERITE_INGOT, DIAMOND, EMERALD,
    LAPIS_LAZULI, REDSTONE, QUARTZ, AMETHYST_SHARD, STICK, STRING, FEATHER, FLINT, LEATHER,
    PAPER, BOOK, WRITABLE_BOOK, WRITTEN_BOOK(16), ENCHANTED_BOOK(1), MAP, FILLED_MAP, NAME_TAG,
    COMPASS, CLOCK, BUCKET(16), WATER_BUCKET(1), LAVA_BUCKET(1), MILK_BUCKET(1),
    EGG(16), SNOWBALL(16), ENDER_PEARL(16), ENDER_EYE, BLAZE_ROD, SLIME_BALL, BONE, GUNPOWDER,
    EXPERIENCE_BOTTLE, GLASS_BOTTLE, POTION(1), NETHER_STAR, TOTEM_OF_UNDYING(1), BARRIER, LIGHT,
    APPLE, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE, BREAD, COOKIE, CAKE(1), CARROT, GOLDEN_CARROT,
    POTATO, BAKED_POTATO, MELON_SLICE, WHEAT, WHEAT_SEEDS, SUGAR, COOKED_BEEF, COOKED_CHICKEN,
    WOODEN_SWORD(1), STONE_SWORD(1), IRON_SWORD(1), GOLDEN_SWORD(1), DIAMOND_SWORD(1), NETHERITE_SWORD(1),
    WOODEN_PICKAXE(1), STONE_PICKAXE(1), IRON_PICKAXE(1), GOLDEN_PICKAXE(1), DIAMOND_PICKAXE(1),
    NETHERITE_PICKAXE(1), IRON_AXE(1), DIAMOND_AXE(1), IRON_SHOVEL(1), DIAMOND_SHOVEL(1),
    IRON_HOE(1), BOW(1), CROSSBOW(1), ARROW, TRIDENT(1), SHIELD(1), FISHING_ROD(1), SHEARS(1),
    FLINT_AND_STEEL(1), ELYTRA(1), SADDLE(1),
    LEATHER_HELMET(1), LEATHER_CHESTPLATE(1), LEATHER_LEGGINGS(1), LEATHER_BOOTS(1),
    IRON_HELMET(1), IRON_CHESTPLATE(1), IRON_LEGGINGS(1), IRON_BOOTS(1),
    DIAMOND_HELMET(1), DIAMOND_CHESTPLATE(1), DIAMOND_LEGGINGS(1), DIAMOND_BOOTS(1),
    NETHERITE_HELMET(1), NETHERITE_CHESTPLATE(1), NETHERITE_LEGGINGS(1), NETHERITE_BOOTS(1),
    PLAYER_HEAD, ZOMBIE_HEAD, SKELETON_SKULL, CREEPER_HEAD, DRAGON_HEAD,
    OAK_SIGN(16), OAK_DOOR, WHITE_BED(1), BEACON, ANVIL, ENCHANTING_TABLE, ENDER_CHEST, HOPPER,
    LEVER, STONE_BUTTON, REDSTONE_TORCH, REPEATER, COMPARATOR, ITEM_FRAME, PAINTING, ARMOR_STAND(16),
    MINECART(1), OAK_BOAT(1), EMERALD_BLOCK, DIAMOND_BLOCK, GOLD_BLOCK, IRON_BLOCK, BARREL,
    SPYGLASS(1), BUNDLE(1), GOAT_HORN(1), MUSIC_DISC_CAT(1), KNOWLEDGE_BOOK(1), DEBUG_STICK(1),
    COMMAND_BLOCK, STRUCTURE_VOID;

    /** 0 for air, -1 for a block that is no item, else the stack size. */
    private final int maxStack;
    private final NamespacedKey key;

    Material() {
        this(64);
    }

    Material(int maxStack) {
        this.maxStack = maxStack;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    @Override public NamespacedKey getKey() { return key; }
    public boolean isAir() { return maxStack == 0; }
    public boolean isItem() { return maxStack > 0 || maxStack == 0 && this == AIR; }
    public int getMaxStackSize() { return Math.max(maxStack, 0); }

    /** "diamond_sword", "minecraft:diamond_sword", "Diamond Sword"...; null when unknown. */
    public static Material matchMaterial(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        // A hyphen becomes an underscore here, while Bukkit deletes it along with other non-word
        // characters.
        n = n.replaceAll("\\s+", "_").replace('-', '_');
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
