// Stand-in for the Nokia device API (com.nokia.mid.ui.FullCanvas): the host has no Nokia classes and none are
// served. Only what GameCanvas uses: a full-screen Canvas.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{

    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
