package telrafen.yuzbironline.util;

/** Stand-in for the billing helper's inventory; billing is not rebuilt and answers unpaid. */
public class Inventory {
}
