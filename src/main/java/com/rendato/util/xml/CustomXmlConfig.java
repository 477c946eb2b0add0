/*
 * Paths are built as a directory plus a file name: the original file is always read from webPath,
 * while the custom file and every save use customPath when it is given, else webPath. After
 * construction the root element is cached, and the accessors read and edit its direct children in
 * memory. Nothing reaches disk until saveDocument is called.
 */
package com.rendato.util.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Configuration backed by an XML file, optionally overlaid by a custom
 * file into which the elements missing from it are merged from the
 * original file.  The custom file, if given, is the one that is saved.
 * 
 */
public class CustomXmlConfig 
    {
    private String   saveFile   = null;
    private Document doc        = null;
    private Element  root       = null;
    
    private static SAXBuilder   builder    = new SAXBuilder();

    static
        {
        // external entities are not resolved when reading config files
        builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        }

    /**
     * Base directory for the original file, and for the custom file and saves while customPath is
     * null.
     */
    private String webPath = null;
    private String customPath = null;
    
    public CustomXmlConfig( String        filename,
                            String        webPath )
        throws Throwable
        {
        this( null, filename, webPath );
        }

    public CustomXmlConfig( String        customFile,
                            String        origFile,
                            String        webPath )
        throws Throwable
        {
        this( customFile, origFile, webPath, null );
        }
    
    /**
     * Example with customFile "site.xml" and origFile "app.xml": if site.xml exists, elements of
     * app.xml missing from it are added and site.xml becomes the document; if it is absent,
     * app.xml is used, but saving still writes site.xml.
     */
    public CustomXmlConfig( String        customFile,
                            String        origFile,
                            String        webPath,
                            String        customPath )
        throws Throwable
        {
        this.webPath = webPath;
        this.customPath = customPath;
        // merge the two documents
        Document orig_doc = this.getDocument( origFile, false );
        if ( customFile != null )
            {
            Document custom_doc = this.getDocument( customFile, true );
            if ( custom_doc != null ) 
                {
                if ( orig_doc != null )
                    {
                    Element orig = orig_doc.getRootElement();
                    Element custom = custom_doc.getRootElement();
                    List children = orig.getChildren();
                    // Custom values win: the merge only adds what the custom tree lacks and never
                    // changes text it already has.
                    this.merge( children, custom );
                    }
                this.doc = custom_doc;
                }
            this.saveFile = customFile;
            }

        if ( this.doc == null ) 
            {
            if ( this.saveFile == null )
                {
                this.saveFile = origFile;
                }
            this.doc = orig_doc;
            }

        // With neither file present, root stays null; the accessors below need a document to have
        // been read.
        if ( this.doc == null ) 
            {
            System.out.println( "Unable to open " + origFile );
            }
        else 
            {
            this.root = this.doc.getRootElement();
            }
        }

    /**
     * Walks the original tree depth first, matching each element by name against the first
     * same-named child of parent; a missing element is cloned in whole, then recursion fills gaps
     * at deeper levels. Example: orig db with host and port, custom db with only host "x", gives
     * custom db holding host "x" and an added port.
     */
    private void merge( List children, Element parent )
        {
        for (int i=0; i < children.size(); i++)
            {
            Element item = (Element)children.get(i);
            String name = item.getName();
            if ( parent.getChild( name ) == null ) 
                {
                parent.addContent( (Element)item.clone() );
                }
            List more = item.getChildren();
            merge( more, parent.getChild(name) );
            }
        }

    private Document getDocument( String filename, boolean useCustomPath )
        throws Throwable
        {
        Document doc = null;
        // A custom path applies only when reading the custom file; the original is always read
        // from webPath.
        File file = new File( ((useCustomPath && this.customPath != null) ? this.customPath : this.webPath ) + "/" + filename );

        if ( file.exists() ) 
            {
            // The builder is static and shared by every instance, so parses are serialised on it.
            synchronized ( this.builder )
                {
                doc = this.builder.build( file );
                }
            }
        return doc;
        }
    
    public void saveDocument() 
        throws Throwable
        {
        if ( this.saveFile != null ) 
            {
            XMLOutputter op = new XMLOutputter();
            Format f = op.getFormat();
            f.setIndent( "  " );
            f.setTextMode( Format.TextMode.TRIM );
            
            op.setFormat( f );
            
            // Uses customPath whenever it is set, whichever file saveFile names, so with no custom
            // file the original's name is written under customPath.
            File file = new File( ( this.customPath != null ? this.customPath : this.webPath ) + "/" + this.saveFile );
            if ( !file.exists() ) 
                {
                File parentDir = file.getParentFile();
                if ( !parentDir.exists() ) 
                    {
                    parentDir.mkdirs();
                    }
                file.createNewFile();
                }
            // Opening the stream truncates an existing file, so its contents are replaced.
            FileOutputStream out = new FileOutputStream(file);
            try
                {
                op.output( this.doc, 
                           out );
                }
            finally
                {
                out.close();
                }
            }
        }
    
    /**
     * Returns the trimmed text of the first direct child with that tag, or "" when absent, so a
     * missing element reads the same as an empty one.
     */
    public String getChildValue( String tagName ) 
        {
        String value = null;

        Element item = this.root.getChild( tagName );
        if ( item != null )
            {
            value = item.getTextTrim();
            }
        if ( value == null ) 
            {
            value = "";
            }
        return( value );
        }
    
    public Element getChild( String tagName ) 
        {
        return this.root.getChild( tagName );
        }

    /**
     * Removes the first child with that tag and appends the new one at the end, so the element
     * moves to the last position among its siblings.
     */
    public void setChild( String tagName, Element child )
        {
        Element elem = this.getChild( tagName );
        this.root.removeContent( elem );
        this.root.addContent( child );
        }

    /**
     * Only edits an existing element; an absent tag is ignored, not created.
     */
    public void setChildValue( String tagName, String value ) 
        {
        Element item = this.root.getChild( tagName );
        if ( item != null )
            {
            item.setText( value );
            }
        }

    /**
     * Covers only direct children of the root with that tag, in document order.
     */
    public Iterator getElementIterator( String elemTag )
    {
        List children = this.root.getChildren(elemTag);
        return children.iterator();
    }
    
    /**
     * Appended at the end of the root; the change stays in memory until saveDocument.
     */
    public void addElement( Element elem )
    {
        this.root.addContent( elem );
    }
    
    public void removeElement( Element elem )
        {
        this.root.removeContent(elem);
        }
}
