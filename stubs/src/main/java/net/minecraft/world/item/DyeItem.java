package net.minecraft.world.item;

/** Stand-in for the game's dye item (see README); the stand-in game makes every "*_dye" id one. */
public class DyeItem extends Item {
}
