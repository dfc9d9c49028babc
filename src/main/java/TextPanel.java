import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPanel extends ImagePanel
{
	// Text to display
	String text = null;
	Font font = Font.getDefaultFont();
	int lineCount;
	
	public TextPanel (String file, int delay, String text)
	{
		super (file, delay);
		this.text = text;
		
		// Calculate number of lines
		lineCount = 1;
		// A trailing newline adds no line, so "a\nb\n" counts 2. text must not be null.
		for (int at = text.indexOf('\n'); at != -1 && at + 1 < text.length(); at = text.indexOf('\n', at+1))
			lineCount++;
	}

	// Paint the panel
	public void paint (Graphics g)
	{
		// Paint panel
		super.paint(g);
		
		// Calculate size
		int textWidth = font.stringWidth(text);
		// imageWidth and imageHeight are only set by super.paint, so it has to run before this.
		int textHeight = font.getHeight() * lineCount;
		
		// Set font
		g.setFont(font);
		
		// Set shadow color
		g.setColor(0x0033ff);
		
		// Draw text
		g.drawString(text, (imageWidth - textWidth)/2+1, (imageHeight - textHeight)/2+1,
				Graphics.LEFT | Graphics.TOP);

		// Set highlight color
		g.setColor(0xffcc00);

		// Draw text
		g.drawString(text, (imageWidth - textWidth)/2, (imageHeight - textHeight)/2,
				Graphics.LEFT | Graphics.TOP);
	}
}
