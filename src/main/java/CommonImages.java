/*
 * Holds shared images as static fields. loadCommonImages fills them from the packed file "ComImg"
 * at fixed offsets. Each field is null until that runs, or if ResourceLoader.loadImage fails for
 * it.
 */
import javax.microedition.lcdui.Image;

public class CommonImages {
	public static Image imgFrame = null;
	public static Image imgCursor = null;
	public static Image imgBar = null;
	public static Image imgIcon = null;
	public static Image imgLogo = null;
	public static Image imgButton = null;
	public static Image imgEmpty = null;

	public static void loadCommonImages() {
		imgFrame = ResourceLoader.loadImage("ComImg", 1337);
		imgCursor = ResourceLoader.loadImage("ComImg", 1192);
		imgBar = ResourceLoader.loadImage("ComImg", 518);
		imgIcon = ResourceLoader.loadImage("ComImg", 365);
		imgLogo = ResourceLoader.loadImage("ComImg", 1623);
		imgButton = ResourceLoader.loadImage("ComImg", 1495);
		imgEmpty = ResourceLoader.loadImage("ComImg", 0);
	}
}
