package unnamed;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;

/**
 *  This class implements a <code>JPopupMenu</code> for the host 
 *  <code>JApplet</code>.
 *
 */
public class ContextMenu extends JPopupMenu implements MouseListener {
    /**
     *  the host applet
     */
    private HyperlinkHandler applet;

    /** 
     *  creates the popup menu for the given applet
     *
     *  @param  applet  <code>JApplet</code> referrer
     */
    public ContextMenu(HyperlinkHandler applet) {
        super();
        // The applet is kept for its browseEnabled and clickPending fields.
        this.applet = applet;
    }

    /**
     *  registers mouse clicks to either display the pop-up menu if the 
     *  right mouse button was clicked or to display a file browse window 
     *  if the left mouse button was clicked
     *
     *  @param evt  a MouseEvent
     */
    public void mouseClicked(MouseEvent evt) {
        // Button masks are read from the modifier bits.
        int mask = evt.getModifiers();
        /* 
         *  we check the bitmask modifier and if it's the mouse button #3/right
         *  button then draw the popup menu if its not already visible at 
         *  the position given by the mouse click
         */
        if ((mask & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
            // pack before show so the popup is sized to its items; a second right click while it
            // is open does nothing.
            if (isVisible() == false) {
                pack();
                show((Component)evt.getSource(), evt.getX(), evt.getY());
            }
        /* 
         *  if browsing by click is enabled and it's mouse button #1/left 
         *  button we can call the browse functionality
         */
        } else {
            // A left click opens the chooser only when setupBrowse enabled click browsing, i.e.
            // "browse" is set without "browse_button".
            if (applet.browseEnabled == true && (mask & InputEvent.BUTTON1_MASK) 
                    == InputEvent.BUTTON1_MASK) {
                applet.uploadChosenFiles();
            }
            /* 
             *  the click has been handled, so reset the pending click flag
             */
            applet.clickPending = false;
        }
    }

    /**
     *  register mouse actions, unused but still implemented for the sake of
     *  completion
     *
     *  @param evt  the mouse pressed event
     */
    public void mousePressed(MouseEvent evt) {}

    /**
     *  register mouse actions, unused but still implemented for the sake of
     *  completion
     *
     *  @param evt  the mouse release event
     */
    public void mouseReleased(MouseEvent evt) {}

    /**
     *  register mouse actions, unused but still implemented for the sake of
     *  completion
     *
     *  @param evt  the mouse enter event
     */
    public void mouseEntered(MouseEvent evt) {}

    /**
     *  register mouse actions, unused but still implemented for the sake of
     *  completion
     *
     *  @param evt  the mouse exit event
     */
    public void mouseExited(MouseEvent evt) {}
}
