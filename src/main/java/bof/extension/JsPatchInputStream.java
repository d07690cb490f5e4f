package bof.extension;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Helper class for applying js patches
 *
 */
public class JsPatchInputStream extends InputStream
{
    /**
     * Read in list order; the first stream is the base file and the rest are its patches.
     */
    private List<InputStream>   jsStreams;
    private int                 index = 0;

    /**
     * Constructs a JsPatchInputStream and saves its jsStream list that should be read
     * @param jsStreams the list of inputstreams to read
     */
    public JsPatchInputStream(List<InputStream> jsStreams)
    {
        this.jsStreams = jsStreams;
    }

    public int read()
        throws IOException
    {
        while (index < jsStreams.size())
        {
            InputStream is = jsStreams.get(index);
            // One '\n' is returned after each stream except the last, so the streams "a" and "b"
            // read as "a\nb".
            int b = is.read();

            if (b >= 0)
            {
                return b;
            }

            // reached end of stream for current stream
            if (++index < jsStreams.size())
            {
                // add a \n between files
                return '\n';
            }
        }

        return -1;
    }

    /**
     * {@inheritDoc}
     */
    public int available()
        throws IOException
    {
        int result = 0;

        for (int i = index; i < jsStreams.size(); i++)
        {
            result += jsStreams.get(i).available();
        }

        // Adds one separator per gap between streams not yet passed.
        result += Math.max(0, jsStreams.size() - 1 - index);

        return result;
    }

    /**
     * {@inheritDoc}
     */
    public void close()
        throws IOException
    {
        // close all streams
        for (InputStream is : jsStreams)
        {
            // Closes every stream, including those already read to the end.
            is.close();
        }
    }

    /**
     * {@inheritDoc}
     */
    public int read(byte[] b, int off, int len)
        throws IOException
    {
        while (index < jsStreams.size())
        {
            InputStream is = jsStreams.get(index);
            // A request for zero bytes returns 0 without moving to the next stream.
            int readed = is.read(b, off, len);

            if (readed >= 0)
            {
                return readed;
            }

            // reached end of stream for current stream
            if (++index < jsStreams.size())
            {
                // add a \n between files
                b[off] = '\n';
                return 1;
            }
        }

        // end of stream reached
        return -1;
    }
}
