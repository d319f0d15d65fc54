/*
 * Holds a provider's id and display name for the picker. Items sort by display name without regard
 * to case and are grouped by the name's first character.
 */
package media.player.sdk.auth.syvalor;

import java.util.Locale;

class MvpdItem implements Comparable<Object> {
    private String id;
    private String displayName;

    public MvpdItem(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;

    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getInitial() {
        // An empty display name throws StringIndexOutOfBoundsException. The initial keeps its
        // case, so "a" and "A" form separate groups.
        return (Character.toString(displayName.charAt(0)));
    }

    public int compareTo(Object item) {
        MvpdItem _this = this;
        MvpdItem _that = (MvpdItem) item;

        return _this.getDisplayName().toLowerCase(Locale.US).compareTo(_that.getDisplayName().toLowerCase());
    }
}
