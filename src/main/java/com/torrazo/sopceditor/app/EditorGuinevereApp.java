package com.torrazo.sopceditor.app;

import com.torrazo.sopceditor.doc.EditorDocument;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.SwingUtilities;

import jptf.jptf_2;

/**
 * Starts an editor: loads the frame PTF, creates the frame it names, opens the document given as
 * the first argument (a class.ptf or its component folder) or a new one with defaults, and shows
 * the window.
 */
public abstract class EditorGuinevereApp
{
    /** The class-path resource of the frame PTF. */
    protected abstract String getFramePtfPath();

    public void runApplication(final String[] args)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                try
                {
                    EditorFrame frame = createFrame();
                    setUpFrame(frame, args);
                    frame.show_window();
                }
                catch (Exception e)
                {
                    System.err.println("Cannot start: " + e.getMessage());
                    System.exit(1);
                }
            }
        });
    }

    private jptf_2 framePtf;

    /** The frame PTF, read from the class path once. */
    public jptf_2 loadFramePtf() throws IOException
    {
        if (framePtf != null) return framePtf;
        InputStream in = getClass().getClassLoader().getResourceAsStream(getFramePtfPath());
        if (in == null) throw new IOException("Missing resource " + getFramePtfPath());
        try
        {
            framePtf = jptf_2.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), null);
            return framePtf;
        }
        finally
        {
            in.close();
        }
    }

    /** The frame named by the main WIZARD_UI's java assignment. */
    public EditorFrame createFrame() throws Exception
    {
        String name = loadFramePtf().get_data("WIZARD_UI main/java");
        return (EditorFrame) Class.forName(name).getDeclaredConstructor().newInstance();
    }

    /** Builds the frame's widgets and opens the document that args name, or a new one. */
    public void setUpFrame(EditorFrame frame, String[] args) throws IOException
    {
        jptf_2 ptf = loadFramePtf();
        frame.setEditorPtf(ptf);
        frame.build_ui(ptf.get_section_by_path("WIZARD_UI main"));
        boolean isNew = args == null || args.length == 0;
        EditorDocument doc = frame.getNewDocument(isNew);
        if (!isNew) doc.load(args[0]);
        frame.setEditorDocument(doc);
        frame.post_event();
    }
}
