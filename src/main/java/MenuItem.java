/**
 * A plain data node for one menu entry. It holds a label, a list of option strings with a selected
 * index, and flags for visibility, locking, completion and enablement, and it links to a parent
 * and a next entry. size counts the options and setItem replaces the text of the selected option.
 */
public final class MenuItem {
    public String label;
    public String[] items;
    public int selectedIndex;
    public int type;
    public int index;
    public boolean visible;
    public MenuItem parent;
    public static int nextId;
    public static int count;
    public MenuItem next;
    public int scale;
    public boolean locked;
    public String[] hints;
    public boolean done;
    public boolean enabled;

    public MenuItem(String label, String[] items, int type) {
        this.index = -1;
        this.visible = true;
        this.scale = 1;
        this.locked = false;
        this.done = false;
        this.enabled = true;
        this.label = label;
        this.items = items;
        this.type = type;
    }

    public final int size() {
        return items.length;
    }

    public final void setItem(String value) {
        this.items[this.selectedIndex] = value;
    }
}
