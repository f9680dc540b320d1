// Stands in for the Nokia UI API (com.nokia.mid.ui), written from the game's callers only:
// a Canvas that fills the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }

    // The game removes commands it never added (null among them); as MIDP has it, removing a
    // command that is not there has no effect. MicroEmulator's Canvas throws for null.
    public void removeCommand(Command cmd)
    {
        if (cmd != null)
            super.removeCommand(cmd);
    }
}
