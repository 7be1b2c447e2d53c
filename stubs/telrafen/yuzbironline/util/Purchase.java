package telrafen.yuzbironline.util;

/** Stand-in for the billing helper's purchase record; billing is not rebuilt and answers unpaid. */
public class Purchase {
}
