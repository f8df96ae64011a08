// Stand-in for zbar's Java API (SymbolSet): the codes found in the last scanned frame.
package net.sourceforge.zbar;

import java.util.ArrayList;

public class SymbolSet extends ArrayList<Symbol> {
}
