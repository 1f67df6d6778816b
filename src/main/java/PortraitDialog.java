/*
 * Displays a portrait image standing on a three-line text panel at the bottom of the screen.
 * loadPortrait reads a portrait id and then the text from a resource, chooses the image by id and
 * plays a sound. onTick draws the image, the panel frame and the text. onKey scrolls or advances
 * the text and requests CMD_CLOSE or CMD_NEXT through setScreenId.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class PortraitDialog extends Widget {
	public static final int PORTRAIT_NONE = 0;
	public static final int PORTRAIT_1 = 1;
	public static final int PORTRAIT_2 = 2;
	public static final int PORTRAIT_3 = 3;
	public static final int CMD_CLOSE = 20000;
	public static final int CMD_NEXT = 20001;
	public Label portraitPanel;
	public TextBox detailPanel;
	public int portraitId;
	public Image portraitImage;
	public int panelHeight;

	/** 构造函数.设置框体的位置，高度，详细内容等信息 */
	public PortraitDialog() {
		Font font = GameCanvas.graphics.getFont();
		this.portraitPanel = new Label(this.width, this.height);
		this.portraitPanel.arrows = 12;
		this.detailPanel = new TextBox(this.width - 10, this.height - 20, font,
				true);
		// The panel is three text lines plus 20 pixels. With a line height of 14 it is 62 high,
		// and the text area is 42.
		this.panelHeight = 20 + this.detailPanel.lineHeight() * 3;
		this.portraitPanel.y = this.panelHeight;
		this.detailPanel.textHeight = this.panelHeight - 20;
		this.detailPanel.setColor(100, 50, 0);
	}

	/** 加载信息框所需要的信息：位置，内容 */
	public void loadPortrait(String path) {
		DataInputStream reader = ResourceLoader.instance.openResource(path);
		if (reader != null) {
			try {
				int session = reader.readInt();
				System.out.println("portrait = " + session);
				this.detailPanel.load(reader);
				int portraitX = 0;
				this.portraitId = session;
				// Ids 1 to 3 pick image offsets 0, 846 and 1542. Any other id keeps 0 and so loads
				// the same image as id 1.
				if (session == PORTRAIT_1) {
					portraitX = 0;
				} else if (session == PORTRAIT_2) {
					portraitX = 846;
				} else if (session == PORTRAIT_3) {
					portraitX = 1542;
				}
				this.portraitImage = ResourceLoader.loadImage("Portrait",
						portraitX);
			} catch (IOException e1) {
			}
			ResourceLoader.instance.closeQuietly(reader);
		}
		// The sound plays even when the resource is missing or a read fails.
		MidiPlayer.INSTANCE.playSound(10, true, true);
	}

	/** 绘制信息框和背景图片 */
	public void onTick() {
		int sX = 0;
		int panelY = this.height - this.panelHeight;
		// Portraits 2 and 3 are right-aligned, so with width 176 and a 60-pixel image sX is 116.
		// Others sit at the left edge, and every portrait's bottom rests on the panel's top.
		if (this.portraitImage != null
				&& (this.portraitId == PORTRAIT_2 || this.portraitId == PORTRAIT_3)) {
			sX = this.width - this.portraitImage.getWidth();
		}
		if (this.portraitImage != null) {
			GameCanvas.graphics
					.drawImage(this.portraitImage, sX, panelY
							- this.portraitImage.getHeight(), 20);
		}
		this.portraitPanel.draw(GameCanvas.graphics, 0, panelY);
		this.detailPanel.draw(GameCanvas.graphics, 5, panelY + 5);
	}

	/** 处理用户按键输入 ,根据不同按键执行不同操作 */
	public void onKey(int key) {
		switch (key) {
		default:
			break;
		case -2147483648:
		case 536870912:
			this.detailPanel.onKey(1);
			break;
		case 16777216:
			// Closes only when detailPanel.onKey(1) returns 0; otherwise the key just advances the
			// text.
			if (this.detailPanel.onKey(1) == 0) {
				setScreenId(CMD_CLOSE, true);
			}
			break;
		case 1024:
			setScreenId(CMD_NEXT, true);
			break;
		/** 关闭信息框 */
		case -7:
			setScreenId(CMD_CLOSE, true);
			break;
		case 268435456:
		case 1073741824:
			this.detailPanel.scroll(1);
			break;
		}
	}
}
