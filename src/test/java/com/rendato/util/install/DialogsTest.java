/*
 * Drives two AWT demos headlessly but with a real display. Each demo is started on a thread of its
 * own, since both block. The `showing` method polls the open windows for one of a given class and
 * title. `find` and `texts` then read its labels so the test can compare them. Buttons are pressed
 * by dispatching an ActionEvent on the event thread, and results are read back from a FutureTask
 * or from the frame after the event queue is flushed.
 */
package com.rendato.util.install;

import static org.junit.Assert.assertEquals;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import org.junit.Test;

/** Needs an X display (Xvfb under .ci/run). */
public class DialogsTest
{
    /** Waits (bounded) for a showing window of the given class and title. */
    private static Window showing(Class type, String title) throws Exception
    {
        // Up to 200 polls, 50 ms apart (about ten seconds), before the test fails.
        for (int i = 0; i < 200; i++)
        {
            for (Window w : Window.getWindows())
            {
                // Any window that is not a Frame is read as a Dialog.
                String t = (w instanceof Frame) ? ((Frame) w).getTitle() : ((Dialog) w).getTitle();
                if (type.isInstance(w) && w.isShowing() && title.equals(t))
                {
                    return w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no window " + title);
    }

    /** The components of the given class inside c, in order. */
    private static List find(Container c, Class type)
    {
        // Depth first: a matching container comes before the matches nested inside it.
        List found = new ArrayList();
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child))
            {
                found.add(child);
            }
            if (child instanceof Container)
            {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    private static List texts(Container c)
    {
        List texts = new ArrayList();
        // Only JLabel texts are collected, in component order.
        for (Object label : find(c, JLabel.class))
        {
            texts.add(((JLabel) label).getText());
        }
        return texts;
    }

    @Test
    public void messageDialogReturnsThePressedButton() throws Exception
    {
        // showAndWait blocks until a button is pressed, so it runs in a FutureTask on another
        // thread. The "\n" in the message splits it into two labels, and "Yes,No" gives two
        // buttons.
        FutureTask task = new FutureTask(() -> MessageDialog.showAndWait("Question", "Go on?\nReally", "Yes,No"));
        new Thread(task).start();
        Window dialog = showing(MessageDialog.class, "Question");
        assertEquals(List.of("Go on?", "Really"), texts(dialog));

        // The second button found is "No"; this relies on buttons being in the order they were
        // listed.
        Button no = (Button) find(dialog, Button.class).get(1);
        // The click goes through the event queue, as a real press would.
        EventQueue.invokeLater(() -> no.dispatchEvent(new ActionEvent(no, ActionEvent.ACTION_PERFORMED, no.getActionCommand())));
        // The dialog's result is the label of the pressed button.
        assertEquals("No", task.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void multilineLabelMainShowsItsWindow() throws Exception
    {
        Thread main = new Thread(() -> MultilineLabel.main(new String[0]));
        main.start();
        Frame frame = (Frame) showing(Frame.class, "Test Frame");
        // The third label is the one the demo later replaces.
        assertEquals(List.of("Hello", "World.", " ", "This is line 2! And it's cool, cause it's working the way I want!"), texts(frame));

        main.interrupt();  // ends the demo's pause, after which it sets its second text
        main.join(10000);
        // The empty task runs only after all earlier queued events, so the label change is visible
        // once it returns.
        EventQueue.invokeAndWait(() -> { });
        assertEquals("So, this is the new one.", texts(frame).get(2));
        frame.dispose();
    }
}
