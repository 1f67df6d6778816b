/*
 * Gives access to classpath resources and the record store. A resource opens as a DataInputStream,
 * or null if it is absent. Each record store name holds one record at id 1, which is saved or
 * loaded whole. Packed image files are read as length-prefixed blobs. Failures are printed and
 * reported as null, and the closeQuietly helpers ignore close errors.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ResourceLoader
{
    public static ResourceLoader
        instance = new ResourceLoader();

    public ResourceLoader()
    {
    }

    // open resource
    public DataInputStream openResource(String name)
    {
        DataInputStream result = null;

        // Returns null for a missing resource, and the method then returns null as well.
        InputStream res = getClass().getResourceAsStream(name);
        
        if (res != null) {
            result = new DataInputStream(res);
        }

        return result;
    }

    // whether a resource exists; the stream opened to find out is closed again
    public boolean hasResource(String name)
    {
        DataInputStream stream = openResource(name);
        closeQuietly(stream);
        // The result depends only on whether the open succeeded; closeQuietly accepts null.
        return stream != null;
    }

    // save a record to rms
    public void saveRecord(String name, byte[] record)
    {
        RecordStore rs = null;
        DataOutputStream o = null;
        try {
            // Passing true creates the store if it is missing.
            rs = RecordStore.openRecordStore(name, true);
            
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            o = new DataOutputStream(b);

            // A fresh store gives its first record id 1, so later saves overwrite that same
            // record.
            if (rs.getNumRecords() == 0) {
                // no record yet
                rs.addRecord(record, 0, record.length);
            } else {
                // rewrite existing record
                rs.setRecord(1, record, 0, record.length);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally {
            closeQuietly(rs);
        }
    }

    // load a record from rms
    public DataInputStream loadRecord(String name)
    {
        DataInputStream result = null;
        ByteArrayInputStream stream = null;
        RecordStore rs = null;

        try {
            // Opening with true creates an empty store instead of failing, so missing data yields
            // null.
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0)
            {
                // no record yet
                return null;
            }

            byte[] rec = rs.getRecord(1);
            stream = new ByteArrayInputStream(rec);
            // The stream reads from an in-memory array, so it stays readable after the store is
            // closed in finally.
            result = new DataInputStream(stream);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // finally also runs on the early return above.
            closeQuietly(rs);
        }

        return result;
    }

    // load an image stored at an offset inside a packed image file
    public static Image loadImage(String name, long offset)
    {
        byte[] buf;
        InputStream stream = null;
        
        try {
            stream = instance.getClass()
                .getResourceAsStream("/img/" + name + ".bin");

            stream.skip(offset);
                
            // read image size
            int size = ((stream.read() & 0xFF) << 24)
                | ((stream.read() & 0xFF) << 16)
                | ((stream.read() & 0xFF) << 8)
                | (stream.read() & 0xFF);

            buf = new byte[size];
            // read data; one read may return only part of it
            new DataInputStream(stream).readFully(buf);

            stream.close();

            stream = null;

            System.gc();
        } catch(Exception e) {
            stream = null;
            e.printStackTrace();
            System.gc();
            return null;
        }

        // Decoding runs outside the try, so a buffer that cannot be decoded throws to the caller.
        return Image.createImage(buf, 0, buf.length);
    }

    /**
     * A null stream is ignored, and IOException on close is swallowed.
     */
    public void closeQuietly(InputStream i) {
        if (i == null) {
            return;
        }
        try {
            i.close();
        }
        catch (IOException e) {
        }
    }

    /**
     * Ignores a null store and any error on close.
     */
    public void closeQuietly(RecordStore rs) {
        if (rs == null) {
            return;
        }
        try {
            rs.closeRecordStore();
        }
        catch (Exception e) {
        }
    }
}
