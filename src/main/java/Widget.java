/**
 * Base for centred panels: layout, run from the constructor, sizes each panel to 177 by 179 and
 * centres it on the screen. draw, drawAt and update translate the graphics to that box, clip, call
 * a hook, then translate back. Screen changes go straight to parent, which must be set first.
 */
public abstract class Widget {
	public GameCanvas parent;
	public Widget child;
	public int x;
	public int y;
	public int width;
	public int height;
	public int centerX;
	public int centerY;
	public int tick;
	public int index;
	public boolean visible = true;
	public boolean dirty;
	public boolean enabled = true;

	public Widget() {
		// Runs before the subclass field initialisers, so an overriding layout would see those
		// fields unset.
		layout();
	}

	public void draw() {
		GameCanvas.graphics.translate(x, y);
		GameCanvas.setClipRect(0, 0, width - 1, height - 1);
		paintContent();
		GameCanvas.graphics.translate(-x, -y);
	}

	public void drawAt(int p_x) {
		GameCanvas.graphics.translate(x, y);
		GameCanvas.setClipRect(0, 0, width - 1, height - 1);
		onAction(p_x);
		GameCanvas.graphics.translate(-x, -y);
	}

	public void layout() {
		width = 177;
		height = 179;
		centerX = width / 2;
		centerY = height / 2;
		// On a 240-pixel-wide screen, x is (240 - 177) / 2 = 31.
		x = (GameCanvas.screenWidth - width) / 2;
		y = (GameCanvas.screenHeight - height) / 2;
	}

	public void setScreen(Widget p_next, boolean p_color) {
		parent.setScreen(p_next, p_color);
	}

	public void setScreenId(int p_sceneId, boolean p_color) {
		parent.setScreenId(p_sceneId, p_color);
	}

	public void setActive(boolean p_disable) {
		parent.setActive(p_disable);
	}

	public void update() {
		// Only a disabled widget passes update to its child, which then draws before this widget.
		if (!enabled && child != null) {
			child.update();
		}
		if (visible) {
			GameCanvas.graphics.translate(x, y);
			GameCanvas.setClipRect(0, 0, width - 1, height - 1);
			onTick();
			GameCanvas.graphics.translate(-x, -y);
		}
	}

	/**
	 * onHide runs on this widget first and then down the child chain.
	 */
	public void refresh() {
		onHide();
		if (child != null) {
			child.refresh();
		}
	}

	public void onEnter() {
	}

	public void onShow() {
	}

	public void onTick() {
	}

	public void onKey(int p_keyCode) {
	}

	public void onHide() {
	}

	public void onExit() {
	}

	public void onAction(int p_x) {
	}

	public void paintContent() {
	}
}
