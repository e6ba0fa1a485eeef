/*
 * Wraps a SnsrStream as a provider that passes reads through unchanged and reports a peak level
 * for each read buffer to registered listeners. onOpen, onRead and onClose delegate to the wrapped
 * stream and turn IOExceptions into negative codes, while onWrite always refuses.
 */
package com.veldenia.reference.enrollfragment;

import android.util.Log;

import com.veldenia.speech.snsr.SnsrStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

class EnergyStream implements SnsrStream.Provider
{

    private SnsrStream                           stream;
    interface EnergyEventListener
    {
        public void onEnergyValue(int energyValue);
    }

    private ArrayList<EnergyEventListener> energyEventListeners = new ArrayList<>();

    public EnergyStream(SnsrStream stream_)
    {
        stream = stream_;
    }

    /** Sends the energy value to the registered energy listeners */
    private void informEnergyEventListeners(int energyValue)
    {

        for (EnergyEventListener l : energyEventListeners)
            l.onEnergyValue(energyValue);
    }

    /**
     * Returns the peak absolute sample value of the audioSample, checking
     * every fourth 16-bit sample.
     * 
     * @param audioSample
     *            little-endian 16-bit audio data
     * @return double
     */
    private double normalizedvalue(byte[] audioSample)
    {
        // Scans every fourth 16-bit sample across the whole buffer; for example, samples 100,
        // -300, 5, 7, -900 check only indices 0 and 4 and give 900.
        ShortBuffer shortBuffer = ByteBuffer.wrap(audioSample).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int peak = 0;

        
        for (int x = 0; x < shortBuffer.capacity(); x = x + 4)
        {
            int s = Math.abs(shortBuffer.get(x));
            if (s > peak)
            {
                peak = s;
            }
        }

        return peak;
    }

    /**
     * Closes the data stream
     * 
     * @return 0
     */
    @Override
    public long onClose()
    {
        stream.close();
        return 0L;
    }

    /**
     * Opens the data stream
     * 
     * @return 0 success
     * @return other error
     */
    @Override
    public long onOpen()
    {
        try
        {
            stream.open();
            return 0L;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // -6 tells the caller that opening failed.
            return -6L;
        }
    }

    /**
     * Requests data from the stream
     * 
     * @param b
     *            byte array to be filled with audio data
     * @return Number of bytes read into b
     * @return -2 if there was an interrupted exit
     * @return other failure
     */
    @Override
    public long onRead(byte[] b)
    {

        // Thread.interrupted also clears the flag, so one interrupt stops only this read.
        if (Thread.interrupted())
        {
            Log.e("", "INTERRUPTED");
            return -2L;
        }

        long result;

        try
        {
            result = stream.read(b);
            // Listeners run synchronously on the reading thread before the byte count is returned,
            // and receive the peak taken from all of b.
            informEnergyEventListeners( (int)normalizedvalue(b) );
            return result;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // -5 tells the caller that the read failed.
            return -5L;
        }
    }

    /** Releases the wrapped stream. */
    @Override
    public void onRelease()
    {
        // Drops the reference to the wrapped stream without closing it.
        stream = null;
    }

    /** Not Implemented. Fails with error */
    @Override
    public long onWrite(byte[] b)
    {
        return -4L;
    }


    public void setEnergyEventListener(EnergyEventListener listener)
    {
        // Listeners accumulate, so adding the same one twice makes it get called twice per read.
        energyEventListeners.add(listener);
    }

}
