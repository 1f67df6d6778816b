/**
 * A doubly linked list of labelled menu items with one current selection, driven by key codes.
 * addItem appends an item, and the first item added becomes the selection. removeItem unlinks an
 * item by label and moves the selection to a neighbour. onKey moves the selection with wraparound
 * and passes fire and action keys to empty hooks that subclasses override, with acceptsKey as a
 * filter in front.
 */
public abstract class MenuList extends Widget {
    /**
     * List node; value is the id that selectById matches and that the fire and action hooks
     * receive.
     */
    public class MenuItem {
        public String label;
        public int value;
        public int slot;
        public MenuItem prev;
        public MenuItem next;
    }

    public static final int FLAG_SELECTABLE = 1;
    
    public int count;
    public MenuItem first;
    public MenuItem last;
    public MenuItem selected;
    
    public MenuList() {
    }
    
    public void addItem(String label, int slot, int value) {
        MenuItem item = new MenuItem();
        item.label = label;
        item.value = value;
        item.slot = slot;
        item.prev = null;
        item.next = null;
        if(last != null) {
            item.prev = last;
            last.next = item;
            last = item;
        } else {
            last = item;
            first = item;
        }
        // Only an empty selection is filled, so later additions never move it.
        if(selected == null) {
            selected = item;
        }
        count++;
    }
    
    public void removeItem(String label) {
        for(MenuItem item = first; item != null; item = item.next) {
            // Labels are compared by reference, so only the very String object stored in the item
            // matches.
            if(item.label == label) {
                if(item.next != null) {
                    item.next.prev = item.prev;
                }
                if(item.prev != null) {
                    item.prev.next = item.next;
                }
                if(first == item) {
                    first = item.next;
                }
                if(last == item) {
                    last = item.prev;
                }
                // The selection moves to the following item, or to the previous one when the last
                // item was removed; it becomes null once the list is empty.
                if(selected == item) {
                    selected = item.next;
                    if(selected == null) {
                        selected = item.prev;
                    }
                }
                count--;
                // Only the first matching item is removed.
                break;
            }
        }
    }
    
    public void removeAll() {
        // Each pass removes the head, because the search starts at first and matches its own label
        // object; the loop ends with first null.
        for(; first != null; removeItem(first.label));
    }
    
    public void selectById(int id) {
        for(MenuItem item = first; item != null; item = item.next) {
            // There is no break, so with duplicate values the last match wins; an unknown id
            // leaves the selection unchanged.
            if(item.value == id) {
                selected = item;
            }
        }
    }
    
    public void onItemSelected(MenuItem item) {
    }
    
    public void onItemAction(MenuItem item, int action) {
    }
    
    public void onItemFire(MenuItem item, int fire) {
    }
    
    public void onKey(int key) {
        if(!acceptsKey(key)) {
            return;
        }
        // Each pair of codes below takes the same path; nothing moves and no hook runs while
        // nothing is selected.
        switch(key) {
            case 268435456:
            case 1073741824:
                if(selected != null) {
                    // Stepping back from the first item wraps to the last.
                    if(selected.prev != null) {
                        selected = selected.prev;
                    } else {
                        selected = last;
                    }
                    onItemSelected(selected);
                }
                break;
                
            case 536870912:
            case -2147483648:
                if(selected != null) {
                    // Stepping forward from the last item wraps to the first.
                    if(selected.next != null) {
                        selected = selected.next;
                    } else {
                        selected = first;
                    }
                    onItemSelected(selected);
                }
                break;
                
            case 2048:
                if(selected != null) {
                    onItemFire(selected, selected.value);
                }
                break;
                
            case 16777216:
                if(selected != null) {
                    onItemAction(selected, selected.value);
                }
                break;
                
            case -7:
                onBack();
                break;
                
            // Any other key returns without calling a hook.
            default:
                return;
        }
    }
    
    public void onBack() {
    }
    
    /**
     * The default accepts every key; a subclass can return false to make onKey ignore a key.
     */
    public boolean acceptsKey(int key) {
        return true;
    }

}
