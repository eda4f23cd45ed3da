/*
 * Sends a snapshot of every root component and its whole child hierarchy, optionally with a
 * painted image of each visible root. All the work happens in writeReply. References is packed
 * first; then, for each root, a flag and an optional image come before a depth-first record of its
 * subtree. Each record holds the component's reference ID, class name, visibility, bounds and
 * child count, followed by the records of its children.
 */
package oracle.jdevimpl.runner.uidebug.debuggee.request;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;

import oracle.jdevimpl.runner.uidebug.Constants;
import oracle.jdevimpl.runner.uidebug.comm.DebugStream;
import oracle.jdevimpl.runner.uidebug.debuggee.Debuggee;
import oracle.jdevimpl.runner.uidebug.debuggee.References;
import oracle.jdevimpl.runner.uidebug.debuggee.Request;

public class ReqFullTree extends Request {

	/**
	 * Images are plain RGB with no alpha channel.
	 */
	private static final int TX_IMAGE_TYPE = BufferedImage.TYPE_INT_RGB;

	public static final int REQUEST_TYPE = Constants.REQ_TYPE_FULL_TREE;

  private boolean _includeImage;
	
  public ReqFullTree(int nReqID) {
    super(nReqID, REQUEST_TYPE);
  }

  public void readParam(DebugStream stream) throws IOException {
		_includeImage = stream.readBoolean();
  }

  /**
   * Nothing is computed ahead; the tree is read from the live components while the reply is
   * written.
   */
  public void doIt() {
  }

  public void writeReply(DebugStream stream) throws IOException {
    References.getInstance().pack();

    stream.writeInt(getReqID());
    stream.writeInt(REQUEST_TYPE);
		
    Component[] roots = Debuggee.getInstance().getRoots().getRoots();
		stream.writeInt(roots.length);
    for (int i = 0; i < roots.length; i++) {
			Component root = roots[i];
			// An image is sent only when one was asked for and the root is visible. The boolean
			// tells the reader whether image data follows.
			boolean sendImage = _includeImage && root.isVisible();
	    stream.writeBoolean(sendImage);
			if (sendImage) {
				BufferedImage image = getImage(root);
		    stream.writeImage(image);
			}
			writeComponent(stream, roots[i]);
    }
  }

	private static BufferedImage getImage(Component component) {
		int width = component.getWidth();
		int height = component.getHeight();
		BufferedImage image;
		// A BufferedImage cannot have a zero width or height, so a component with no size yields a
		// 1x1 image instead.
		if ((width > 0) && (height > 0)) {
			image = new BufferedImage(width, height, TX_IMAGE_TYPE);
			Graphics2D imageGraphics = image.createGraphics();
			// Exceptions thrown while painting are swallowed. The image, possibly only partly
			// drawn, is still returned and the tree is still sent.
			try {
				component.paintAll(imageGraphics);
			}
			catch (Exception e) {
			}
		}
		else {
			image = new BufferedImage(1, 1, TX_IMAGE_TYPE);
		}
		return image;
	}

  private void writeComponent(DebugStream stream, Component c) throws IOException {
    int nID = References.getInstance().getReference(c);
    Class cls = c.getClass();
    boolean bVisible = c.isVisible();
    Rectangle rBounds = c.getBounds();

    stream.writeInt(nID);
    stream.writeClass(cls.getName());
    stream.writeBoolean(bVisible);

    stream.writeInt(rBounds.x);
    stream.writeInt(rBounds.y);

    stream.writeInt(rBounds.width);
    stream.writeInt(rBounds.height);

    if (c instanceof Container) {
      Container ctnr = (Container)c;
      int n = ctnr.getComponentCount();
      stream.writeInt(n);
      for (int i = 0; i < n; i++) {
        Component child = ctnr.getComponent(i);
        writeComponent(stream, child);
      }
    } else {
      // Non-containers write a child count of zero, so the reader can parse every record the same
      // way.
      stream.writeInt(0);
    }
  }


}
