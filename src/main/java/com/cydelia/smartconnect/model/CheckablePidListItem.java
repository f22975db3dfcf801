/*
 * List row pairing a numeric id and display name with a selection flag, sortable by name.
 */
package com.cydelia.smartconnect.model;

public class CheckablePidListItem implements Comparable<CheckablePidListItem> {
    public CheckablePidListItem() {
    }

    public CheckablePidListItem(int pidID, boolean isSelected, String pidName) {
        this.pidID = pidID;
        this.isSelected = isSelected;
        this.pidName = pidName;
    }

    public int pidID;
    public boolean isSelected;
    public String pidName;

    @Override
    public int compareTo(CheckablePidListItem o) {
        // Orders by String.compareTo on pidName, so sorting is case-sensitive and "Zeta" sorts
        // before "alpha".
        return this.pidName.compareTo(o.pidName);
    }
}
