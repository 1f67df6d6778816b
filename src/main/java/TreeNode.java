/**
 * Plain tree node with a position, a width taken from the constructor's size, a height left at 0,
 * and parent and first-child links.
 */
public class TreeNode {
    public static final int TYPE_SMALL = 1;
    public static final int TYPE_MEDIUM = 2;
    public static final int TYPE_LARGE = 3;
    
    public int x;
    public int y;
    public int width;
    public int height;
    public TreeNode parent;
    public TreeNode firstChild;
    
    public TreeNode(int x, int y, int size) {
        this.x = x;
        this.y = y;
        width = size;
    }
}
