package mc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class FileWorker extends MidcBase {

    private static String cacheRoot;

    private static String selectedRoot;
    
    protected final InputStream openStream( String file ) {
        FileConnection con = null;
        if ( !file.startsWith( "file://" ) ) {
            // We have to use our cache.
            if ( findCacheRoot() ) {
                // There must be something wrong.
                return null;
            }
            file = cacheRoot + file;
        } else {
            // resolveConnection returns an opened connection that already passed the exists and
            // not-directory checks, so the condition below skips it.
            con = resolveConnection( file );
            if ( con == null ) {
                return null;
            }
        }

        try {
        // For cache paths only, the connection is opened here and must name an existing regular
        // file.
        if ( con != null || ( con = (FileConnection) Connector.open(
                file, Connector.READ ) ).exists() && !con.isDirectory() ) {
            InputStream fis = con.openInputStream();
            // The connection is closed as soon as the stream is open. Setting con to null keeps
            // the finally block from closing it a second time.
            con.close();
            con = null;
            return fis;            
        }
        // Missing files and directories yield null, and so do SecurityExceptions. Other IO errors
        // are wrapped with code 2.
        return null;
        } catch ( SecurityException e ) {
            return null;
        } catch ( IOException e ) {
            throw new MidcBase( 2, e );
        } finally {
            Main0.closeQuietly( con );
        }
    }

    /**
     * Same lookup as openStream, but returns the whole content read in 1024-byte steps.
     */
    protected final byte[] readBytes( String file ) {
        FileConnection con = null;
        if ( !file.startsWith( "file://" ) ) {
            // We have to use our cache.
            if ( findCacheRoot() ) {
                // There must be something wrong.
                return null;
            }
            file = cacheRoot + file;
        } else {
            con = resolveConnection( file );
            if ( con == null ) {
                return null;
            }
        }

        try {
        if ( con != null || ( con = (FileConnection) Connector.open(
                file, Connector.READ ) ).exists() && !con.isDirectory() ) {
            InputStream fis = con.openInputStream();
            con.close();
            con = null;
            return Main0.readAll( fis, 1024 );
        }
        return null;
        } catch ( SecurityException e ) {
            return null;
        } catch ( IOException e ) {
            throw new MidcBase( 2, e );
        } finally {
            Main0.closeQuietly( con );
        }
    }
    
    /** Save OS-resident data stream into the cache.
     * @param location Specifies file name (relative to cache).
     * @param is Specifies the stream to read data from.
     */
    protected final void writeStream(  String location, InputStream is ) {
        // Without a cache root, the write is silently skipped.
        if ( findCacheRoot() ) {
            return;
        }

        FileConnection con = null;
        OutputStream os = null;
        try {
            // We have to use our cache.
            con = (FileConnection) Connector.open(
                    cacheRoot + location );

            // An existing file is truncated and overwritten. An existing directory of that name is
            // left alone.
            if ( !con.exists() ) {
                con.create();
            } else if ( con.isDirectory() ) {
                return;
            } else {
                con.truncate( 0 );
            }
            os = con.openOutputStream();
            copyStream( is, os );
            // Closing each stream here lets a close failure reach the IOException handler. The
            // finally block only cleans up after earlier failures.
            is.close();
            is = null;
            os.close();
            os = null;
            con.close();
            con = null;
        } catch ( SecurityException sex ) {
        } catch ( IOException ioex ) {
            throw new MidcBase( 2, ioex );
        } finally {
            Main0.closeQuietly( is );
            Main0.closeQuietly( os );
            Main0.closeQuietly( con );
        }
    }

    /** Save OS-resident entry into the cache.
     * @param location Specifies file name (relative to cache).
     * @param resName Specifies the resource to copy.
     */
    protected final void copyResource(  String location, String resName ) {
        if ( findCacheRoot() ) {
            return;
        }

        FileConnection con = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            // We have to use our cache.
            con = (FileConnection) Connector.open(
                    cacheRoot + location );

            // A missing resource throws here, before an empty file is created.
            is = Main0.openResource( resName );
            if ( !con.exists() ) {
                con.create();
            } else {
                return;
            }
            os = con.openOutputStream();
            copyStream( is, os );
            is.close();
            is = null;
            os.close();
            os = null;
            con.close();
            con = null;
        } catch ( SecurityException sex ) {
        } catch ( IOException ioe ) {
            throw new MidcBase( 2, ioe );
        } finally {
            Main0.closeQuietly( is );
            Main0.closeQuietly( os );
            Main0.closeQuietly( con );
        }
    }

    /** Delete cache entry, or whole cache contents.
     * @param location Specifies file name relative to cache, or null to delete
     * whole cache.
     */
    protected final void deleteEntry( String location ) {
        if ( findCacheRoot() ) {
            return;
        }
        
        if ( location == null ) {
            deleteAll();
        } else {
            deleteFile( location );
        }
    }
        
    /**
     * Deletes every entry listed in the cache folder. Because list() does not descend,
     * subdirectories are passed to deleteFile as they stand.
     */
    private void deleteAll() {
        Connection con = null;
        try {

            FileConnection dir = (FileConnection) Connector.open( cacheRoot + "/" );
            con = dir;
            Enumeration e = dir.list();
            while ( e.hasMoreElements() ) {
                String name = (String) e.nextElement();
                // cacheRoot has no trailing slash; single deletes pass "/a.txt" too.
                deleteFile( "/" + name );
            }
            con.close();
            con = null;
            
        } catch ( SecurityException ex ) {
        } catch ( IOException ioex ) {
            throw new MidcBase( 2, ioex );
        } finally {
            Main0.closeQuietly( con );
        }
    }
    
    private static void deleteFile( String name ) {
        FileConnection con = null;
        try {
            
            con = (FileConnection)
                    Connector.open( cacheRoot + name );
            con.delete();
            con.close();
            con = null;
            
        } catch ( SecurityException ex ) {
        } catch ( IOException ioex ) {
            throw new MidcBase( 2, ioex );
        } finally {
            Main0.closeQuietly( con );
        }
    }

    /** Copy one stream to another.
     * @param is Input stream.
     * @param os Output stream.
     * @exception IOException as it will be thrown by the stream's operations.
     */
    private static void copyStream( InputStream is, OutputStream os )
            throws IOException {
        byte[] buf = new byte[ 1024 ];
        int nread;
        while ( ( nread = is.read( buf ) ) != -1 ) {
            os.write( buf, 0, nread );
        }
    }

    /** Open a file for reading. A "file://*" prefix means the path is
     * searched on every file system root, trying the last matching root first.
     */
    private static FileConnection resolveConnection( String asking ) {
        if ( asking.startsWith( "file://*" ) ) {
            asking = asking.substring( 8 );
        } else if ( asking.startsWith( "file://" ) ) {
            try {
                FileConnection con = (FileConnection)
                Connector.open( asking, Connector.READ );
                if ( con.exists() && !con.isDirectory() ) {
                    return con;
                }
                Main0.closeQuietly( con );
                return null;
            } catch ( SecurityException e ) {
                return null;
            } catch ( IOException e ) {
                return null;
            }
        }
        // Strips leading slashes, because each root name from listRoots already ends with "/".
        while ( asking.startsWith( "/" ) ) {
            asking = asking.substring( 1 );
        }
        if ( selectedRoot != null ) {
            try {
                FileConnection con = (FileConnection)
                Connector.open( "file:///" +
                    selectedRoot + asking, Connector.READ );
                if ( con.exists() && !con.isDirectory() ) {
                    return con;
                }
                Main0.closeQuietly( con );
            } catch ( SecurityException e ) {
            } catch ( IOException e ) {
            }
        }
        Enumeration en = FileSystemRegistry.listRoots();
        FileConnection con;
        while ( en.hasMoreElements() ) {
            String root = (String) en.nextElement();
            // The remembered root was already tried above.
            if ( root.equals( selectedRoot ) ) {
                continue;
            }
            try {
                con = (FileConnection)
                    Connector.open( "file:///" + root + asking,
                        Connector.READ );
                if ( con.exists() && !con.isDirectory() ) {
                    selectedRoot = root;
                    return con;
                }
                Main0.closeQuietly( con );
            } catch ( SecurityException e ) {
            } catch ( IOException e ) {
            }
        }
        return null;
    }
    
    /**
     * Returns true when no cache root can be found or created, and false once cacheRoot is set.
     * The result is cached for the rest of the process.
     */
    private boolean findCacheRoot() {
        if ( cacheRoot != null ) {
            return false;
        }
        
        Enumeration en = FileSystemRegistry.listRoots();
        while ( en.hasMoreElements() ) {
            String root = (String) en.nextElement();
            probeRoot( root );
            if ( cacheRoot != null ) {
                return false;
            }
        }
        // This shouldn't happen.
        return true;
    }

    private static void probeRoot( String root ) {
        FileConnection con = null;
        try {
            String cachePath = "file:///" + root + "midccache";
            con = (FileConnection)
                    Connector.open( cachePath + '/' );
            // File posing as a folder?
            if ( con.exists() && !con.isDirectory() ) {
                con.close();
                con = null;
                return;
            }
            if ( !con.exists() ) {
                con.mkdir();
            }
            // At this point, dir should exist and be a folder.
            if ( con.exists() && con.isDirectory() ) {
                cacheRoot = cachePath;
            }
            return;
        } catch ( SecurityException e ) {
        } catch ( IOException e ) {
        } finally {
            Main0.closeQuietly( con );
        }
    }

}
