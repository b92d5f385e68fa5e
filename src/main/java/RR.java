import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public class RR
extends BaseCanvas {
	private RaceCanvas gameCanvas;

	static {
		// Runs once when the class loads, so the value is already set before the constructor below
		// calls the BaseCanvas constructor.
		BaseCanvas.listType = List.IMPLICIT;
	}

	public RR() {
		super(new RaceCanvas(), true, true, new int[]{16777215, 0});
		this.textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// 16777215 is 0xFFFFFF, white in the 0xRRGGBB form Graphics uses.
		this.textColor = 16777215;
	}

	public final void commandAction(Command command, Displayable displayable) {
		super.commandAction(command, displayable);
	}

    public final void drawProgress(Graphics graphics, int percent) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        // The splash image width is taken off the bar so that the image, centred on the fill's
        // end, stays on screen; for width 240 and a 40-pixel image the bar is 200 long with a
        // 20-pixel left margin.
        int barLength = this.canvas.getWidth() - (((RaceCanvas)this.canvas).splashImage != null ? ((RaceCanvas)this.canvas).splashImage.getWidth() : 0);
        // Progress is turned into a fraction with 8 fractional bits, then scaled to the bar
        // length. For percent=50 and barLength=200: 50<<8/100 = 128, and 200*128>>8 = 100.
        // Truncation makes percent=33 give 65, not 66.
        int filled = (percent << 8) / 100;
        filled = barLength * filled >> 8;
        graphics.setColor(0xC23D09);
        graphics.drawLine((this.canvas.getWidth() - barLength) / 2, this.canvas.getHeight() / 2, (this.canvas.getWidth() - barLength) / 2 + filled, this.canvas.getHeight() / 2);
        graphics.setColor(13455116);
        // The 2-pixel-high frame starts one row above the fill line, so it encloses that line.
        graphics.drawRect((this.canvas.getWidth() - barLength) / 2, this.canvas.getHeight() / 2 - 1, barLength, 2);
        if (((RaceCanvas)this.canvas).splashImage != null) {
            // Anchor 3 is HCENTER|VCENTER, centring the image on the fill's end.
            graphics.drawImage(((RaceCanvas)this.canvas).splashImage, filled + (this.canvas.getWidth() - barLength) / 2, this.canvas.getHeight() / 2, 3);
    }
	}

	public final void scaleToWidth(Gauge gauge) {
		this.gameCanvas = (RaceCanvas)this.canvas;
		try {
			// The record holds two booleans in this order; destroyApp must write them in the same
			// order.
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.readRecord("RRS")));
			this.gameCanvas.showHud = dataInputStream.readBoolean();
			this.gameCanvas.wideLayout = dataInputStream.readBoolean();
		}
		catch (Exception exception) {
			// no settings saved yet
		}
		// Set whether or not the settings were read.
		this.gameCanvas.resetLayout = true;
		for (int i = 0; i < this.gameCanvas.points.length; ++i) {
			// These four indices are left unscaled.
			if (i == 11 || i == 12 || i == 32 || i == 33) continue;
			this.gameCanvas.points[i] = this.gameCanvas.scalePoint(this.gameCanvas.points[i], this.gameCanvas.getWidth() - 2);
		}
	}

	public final void destroyApp(boolean unconditional) {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			// If scaleToWidth has not run, gameCanvas is null; the throw is caught, nothing is
			// saved, and super.destroyApp still runs.
			dataOutputStream.writeBoolean(this.gameCanvas.showHud);
			dataOutputStream.writeBoolean(this.gameCanvas.wideLayout);
			// DataOutputStream writes straight through, so the bytes are complete before close.
			this.writeRecord("RRS", byteArrayOutputStream.toByteArray());
			dataOutputStream.close();
		}
		catch (Exception exception) {
		}
		super.destroyApp(unconditional);
	}
}
