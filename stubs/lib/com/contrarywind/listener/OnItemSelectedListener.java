// Stand-in for the contrarywind wheel's OnItemSelectedListener: the newly selected item's index.
package com.contrarywind.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
