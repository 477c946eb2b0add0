/*
 * Concatenates XML config files into one: a fresh app-config root receives copies of every
 * top-level element of each listed file, in list order, and the result is written to the output
 * path. All of the work, the write included, happens in the constructor. main supplies the .xml
 * files found in a directory.
 */
package com.rendato.util.xml;

import com.rendato.util.SuffixFilenameFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class AppConfigFileMerger
    {
    private String   saveFile   = null;
    private Document doc        = null;

    /**
     * Shared by all instances and set up once in the static block before any parse.
     */
    private static SAXBuilder builder = new SAXBuilder();

    static
        {
        // external entities are not resolved when reading config files
        builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        }

    public AppConfigFileMerger( String dir,
                           String[] files,
                           String output ) 
        throws Throwable
        {
        this.saveFile     = output;

        // create the initial document
        Element root_elem = new Element( "app-config" );
        this.doc = new Document( root_elem );

        // merge the other files with this one
        for (int i=0; (files != null) && (i < files.length); i++)
            {
            String file = files[i];
            Document add_file = getDocument( dir + "/" + file );
            // A file that does not exist comes back null and is reported and skipped; parse errors
            // propagate out of the constructor.
            if ( add_file != null ) 
                {
                Element add = add_file.getRootElement();
                List children = add.getChildren();
                merge( children, root_elem );
                }
            else
                {
                System.out.println( "Unable to read file." );
                }
            }
        this.saveDocument();
        }
    
    /**
     * Appends clones, because a JDOM element still attached to its source document can't be given
     * a second parent. Duplicates are kept: two files that each have a db element yield two db
     * elements.
     */
    private void merge(List children, Element root )
        {
        for (int i=0; i < children.size(); i++)
            {
            Element item = (Element)children.get(i);
            root.addContent( (Element)item.clone() );
            }
        }

    private Document getDocument( String filename ) 
        throws Throwable
        {
        Document doc = null;
        File file = new File( filename );

        if ( file.exists() ) 
            {
            doc = this.builder.build( file );
            }
        return doc;
        }
  
    private void saveDocument() 
        throws Throwable
        {
        // With a null output path nothing is written.
        if ( this.saveFile != null ) 
            {
            XMLOutputter op = new XMLOutputter();
            Format f = op.getFormat();
            f.setIndent( "  " );
            f.setTextMode( Format.TextMode.TRIM );
            
            op.setFormat( f );
            
            File file = new File( this.saveFile );
            if ( !file.exists() ) 
                {
                File parentDir = file.getParentFile();
                if ( parentDir != null && !parentDir.exists() ) 
                    {
                    parentDir.mkdirs();
                    }
                file.createNewFile();
                }
            // Opening the stream truncates an existing file, so the output replaces it rather than
            // being appended.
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

    public static void main( String[] args ) 
        {
        if (args.length < 2) 
            {
            System.out.println( "Usage: merge <directory> < file> \n"+
                                "where:\n"+ 
                                "    directory is the directory containing app-config files\n" +
                                "    file is the new app-config file\n\n" + 
                                "This utility combines all the app-config files into a single app-config file.\n" );
            return;                
            }
    
        String directory = args[0];
        String output    = args[1];
    
        File dir = new File(directory);
        String[] files = null;
        // files stays null if the path isn't a readable directory.
        if ( dir.isDirectory() && dir.canRead() ) 
            {
            files = dir.list( new SuffixFilenameFilter( ".xml" ) );
            }
        
        try 
            {
            new AppConfigFileMerger( directory, files, output );
            } 
        catch (Throwable e) 
            {
            // Any failure is only printed; main itself returns normally.
            e.printStackTrace(); 
            }
        }
    }
